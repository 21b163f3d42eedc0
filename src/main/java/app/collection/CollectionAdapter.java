/*
 * Feeds a RecyclerView grid from a list of string keys, resolving each key at bind time through
 * ModelController to a wishlist entry or a collection entry, depending on useAlternateSource. The
 * constructor fixes the item width and art size once. Every holder it creates copies those sizes,
 * the creation time, the selection and source flags, and the two listeners. updateItems swaps the
 * key list and lets DiffUtil dispatch only the positions that changed, while setUseAlternateSource
 * forces a full rebind. The nested holder fills the title, artist, view tags, art and badges from
 * one entry, and forwards taps to the listeners through weak references.
 */
package app.collection;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.DiffUtil;

import com.mivevex.androix.R;
import com.mivevex.androix.collection.view.DownloadStateBadge;
import com.mivevex.androix.widget.BadgeView;
import com.mivevex.androix.widget.SmartArtView;
import com.mivevex.fanapp.collection.data.CollectionEntry;
import com.mivevex.fanapp.model.ModelController;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import androidx.core.content.res.ResourcesCompat;
import services.AppServices;
import app.events.ItemHolder;
import app.events.EventBus;

/**
 * Adapter for the grid of collection items.
 */

public class CollectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
  /**
   * Shared by every adapter in the process and only ever raised, so a new adapter given a smaller
   * width still lays items out at the largest width seen before.
   */
  public static int maxItemWidth; // largest item width seen so far
  public final ItemClickListener clickListener;
  public final ItemLongClickListener longClickListener;
  public final List<String> items;
  public int itemWidth;
  /**
   * Square badge size, 55% of itemWidth rounded; for example, an itemWidth of 300 gives 165.
   */
  public final int artSize;
  /**
   * Holders compare against this to decide whether a preorder, new or gift badge goes through
   * showBadge (within 10 seconds of adapter creation) or is simply made visible.
   */
  public final long createdNanos;
  public boolean selectable;
  /**
   * When true, keys resolve to wishlist entries, and holders built in this mode neither register
   * long clicks nor show the new or gift badge.
   */
  public boolean useAlternateSource;

  public CollectionAdapter(ItemClickListener clickListener,
                           ItemLongClickListener longClickListener,
                           int maxWidth, boolean selectable, boolean alternateSource) {
    super();
    this.clickListener = clickListener;
    this.longClickListener = longClickListener;
    this.selectable = selectable;
    this.useAlternateSource = alternateSource;

    // 8dp of padding is taken off the given width; if 8dp converts to 16 px, a maxWidth of 400
    // gives 384.
    int extraPadding = Math.round(AppServices.viewUtils().dpToPx(8.0F));
    int width = maxWidth - extraPadding;
    // itemWidth becomes the larger of the stored maximum and the new width, and the static is
    // updated in the same assignment when the new width wins.
    itemWidth = maxItemWidth;
    if (width > maxItemWidth) {
      itemWidth = maxItemWidth = width;
    }
    artSize = Math.round(itemWidth * 0.55F);

    items = new ArrayList<>();
    createdNanos = System.nanoTime();
  }

  @Override // RecyclerView.Adapter
  public int getItemCount() { return items.size(); }

  @Override  // RecyclerView.Adapter
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    // The cast holds because onCreateViewHolder only creates this holder type.
    CollectionItemViewHolder cavh = (CollectionItemViewHolder)holder;
    // Pushed on every bind because recycled holders may have been created under an older
    // selectable value.
    cavh.setSelectable(selectable);

    ModelController mc = ModelController.getInstance();
    // Only keys are stored, so each bind looks the entry up again; a null lookup makes populate
    // return early, leaving the holder's views as they were.
    if (useAlternateSource) {
      CollectionItemViewHolder.bindEntry(cavh, mc.getWishlistEntry(items.get(position)));
    } else {
      CollectionItemViewHolder.bindEntry(cavh, mc.getCollectionEntryByKey(items.get(position)));
    }
  }

  @Override // RecyclerView.Adapter
  public CollectionItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    LayoutInflater inflater = LayoutInflater.from(parent.getContext());

    View rootView = inflater.inflate(R.layout.collection_item_view, parent, false);
    // The holder keeps its own copy of useAlternateSource, which decides once, here, whether long
    // click is wired; later rebinds only refresh the selectable flag.
    CollectionItemViewHolder holder = new CollectionItemViewHolder(rootView, itemWidth, artSize,
                                                                   createdNanos,
                                                                   selectable, useAlternateSource,
                                                                   clickListener, longClickListener);
    return holder;
  }

  /**
   * Keys are compared by string equality for both identity and contents, so a key that keeps its
   * place is not rebound even if its entry's data changed.
   */
  public void updateItems(final List<String> newItems) {
    // oldItems is the same list object as items, not a copy, so the diff must finish before items
    // is cleared; calculateDiff runs synchronously, which makes this order hold.
    final List<String> oldItems = items;
    DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new DiffUtil.Callback() {
      @Override
      public int getOldListSize() { return oldItems.size(); }

      @Override
      public int getNewListSize() { return newItems.size(); }

      @Override
      public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        return oldItems.get(oldItemPosition).equals(newItems.get(newItemPosition));
      }

      @Override
      public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        // Identity is the key, as for contents above. An entry whose key stays the
        // same but whose data changes is not reported as changed.
        return oldItems.get(oldItemPosition).equals(newItems.get(newItemPosition));
      }
    });

    // The contents are replaced after diffing but before dispatch, so rebinds triggered by
    // dispatchUpdatesTo already see the new keys and count.
    items.clear();
    items.addAll(newItems);
    diffResult.dispatchUpdatesTo(this);
  }

  /**
   * A full rebind is needed on a real change because every position keeps its key but now resolves
   * through the other lookup.
   */
  public void setUseAlternateSource(boolean alternateSource) {
    if (useAlternateSource != alternateSource) {
      useAlternateSource = alternateSource;
      notifyDataSetChanged();
    }
  }

  public interface ItemClickListener {
    void onItemClick(View itemView);
  }

  public interface ItemLongClickListener {
    void onItemLongClick(View itemView);
  }


  public static final class CollectionItemViewHolder extends RecyclerView.ViewHolder
      implements View.OnClickListener, View.OnLongClickListener, ItemHolder {

    public final TextView titleView;
    public final TextView artistView;
    public final SmartArtView artView;
    public final BadgeView badgeView;
    public final View bowView;
    public final DownloadStateBadge downloadBadge;
    /**
     * Weak references mean a holder does not by itself keep the listeners alive; once they are
     * collected, taps are ignored.
     */
    public final WeakReference<ItemClickListener> clickListenerRef;
    public final WeakReference<ItemLongClickListener> longClickListenerRef;
    public final int width;
    public final int artSize;
    public final long createdNanos;
    /**
     * Key of the last entry passed to populate; it keeps its old value when populate receives
     * null.
     */
    public String talreviaKey;
    public boolean selectable;
    public boolean alternateSource;

    public CollectionItemViewHolder(View rootView, int width, int artSize,
                                    long createdNanos, boolean selectable, boolean alternateSource,
                                    ItemClickListener clickListener,
                                    ItemLongClickListener longClickListener) {
      super(rootView);

      this.width = width;
      this.artSize = artSize;
      this.createdNanos = createdNanos;
      this.clickListenerRef = new WeakReference<>(clickListener);
      this.longClickListenerRef = new WeakReference<>(longClickListener);
      this.selectable = selectable;
      this.alternateSource = alternateSource;

      titleView = rootView.findViewById(R.id.item_title);
      artistView = rootView.findViewById(R.id.item_artist);
      artView = rootView.findViewById(R.id.art);
      badgeView = rootView.findViewById(R.id.item_badge);
      bowView = rootView.findViewById(R.id.item_bow);
      downloadBadge = rootView.findViewById(R.id.download);

      rootView.setOnClickListener(this);
      // Only holders created for collection entries respond to long press, so onLongClick never
      // fires in wishlist mode.
      if (!alternateSource) {
        rootView.setOnLongClickListener(this);
      }
    }

    public static void bindEntry(CollectionItemViewHolder cavh, CollectionEntry entry) {
      cavh.populate(entry);
    }

    /**
     * A null entry changes nothing, so whatever the holder last showed stays on screen.
     */
    public final void populate(CollectionEntry entry) {
      if (entry == null) { return; }

      talreviaKey = entry.getTalreviaKey();

      titleView.setText(entry.getTitle());
      artistView.setText(entry.getArtist());

      // The download badge gets setContentAlpha as its callback, so it can fade the art, texts,
      // badge and bow together.
      downloadBadge.bind(entry, CollectionItemViewHolder.this::setContentAlpha);
      updateBadge(entry, artSize, createdNanos);

      // Type and ID are joined with no separator; type "a" with ID 123 gives "a123".
      String itemKey = String.format(Locale.US, "%s%s", entry.getTalreviaType(), entry.getTalreviaID());
      // These tags put the entry's data on the view itself, so handlers that receive only the
      // tapped View can read it back.
      itemView.setTag(R.id.item_tag_talrevia_id, itemKey);
      itemView.setTag(R.id.item_tag_band_id, entry.getBandID());
      itemView.setTag(R.id.item_tag_talrevia_title, entry.getTitle());
      itemView.setTag(R.id.item_tag_talrevia_artist, entry.getArtist());
      itemView.setTag(R.id.item_tag_talrevia_art_id, entry.getArtID());
      itemView.setTag(R.id.item_tag_talrevia_is_preorder, entry.isPreorder());

      artView.setEntry(entry);
    }

    public final void setContentAlpha(float alpha) {
      artView.setAlpha(alpha);
      titleView.setAlpha(alpha);
      artistView.setAlpha(alpha);
      badgeView.setAlpha(alpha);
      bowView.setAlpha(alpha);
    }

    public void setSelectable(boolean selectable) {
      this.selectable = selectable;
    }

    /**
     * Chooses one of three outcomes: a preorder badge with no bow; a new or gift badge for
     * collection entries bought in the last three days, with the bow only for gifts; or both
     * hidden.
     */
    public void updateBadge(final CollectionEntry entry, int artSize, long createdNanos) {
      Resources res = itemView.getResources();
      Resources.Theme theme = itemView.getContext().getTheme();
      Context appContext = itemView.getContext().getApplicationContext();

      if (entry.isPreorder()) {
        badgeView.configure(artSize, artSize,
            ResourcesCompat.getColor(res, R.color.badgePreorderBG, theme),
            appContext.getString(R.string.util_badge_preorder));

        // 10000 × 1000 × 1000 nanoseconds is 10 seconds since the adapter was created.
        if ((System.nanoTime() - createdNanos) < 10000L * 1000L * 1000L) {
          showBadge(badgeView, artSize);
        } else {
          badgeView.setVisibility(View.VISIBLE);
        }

        bowView.setVisibility(View.GONE);
      } else {
        // determine if we should show a badge at all
        boolean showBadge =
            !alternateSource
                && entry.getPurchaseDate() != null
                && entry.getPurchaseDate() > (System.currentTimeMillis() / 1000L) - (86400L * 3L);

        // Purchase dates are in seconds; 86400 × 3 = 259200, so with the clock at 1,000,000 s the
        // cutoff is 740,800 s. A null date or wishlist mode yields no badge.
        if (showBadge) {
          int strId = R.string.util_badge_new;
          if (entry.isGift()) {
            strId = R.string.util_badge_gift;
          }

          badgeView.configure(artSize, artSize,
              ResourcesCompat.getColor(res, R.color.badgeNewBG, theme),
              appContext.getString(strId));

          if ((System.nanoTime() - createdNanos) < 10000L * 1000L * 1000L) {
            showBadge(badgeView, artSize);
          } else {
            badgeView.setVisibility(View.VISIBLE);
          }

          bowView.setVisibility(entry.isGift() ? View.VISIBLE : View.GONE);
        } else {
          // Both are hidden explicitly because a recycled holder may still show a badge or bow
          // from a previous entry.
          badgeView.setVisibility(View.GONE);
          bowView.setVisibility(View.GONE);
        }
      }
    }

    @Override // ItemHolder
    public void onEvent(EventBus eventBus) {
      // An event delivered through the event bus follows the same path as a real tap, including
      // onClick.
      itemView.performClick();
    }

    @Override
    public void onClick(View v) {
      ItemClickListener listener = clickListenerRef.get();
      if (listener != null) {
        listener.onItemClick(v);
      }
    }

    @Override
    public boolean onLongClick(View v) {
      ItemLongClickListener listener = longClickListenerRef.get();
      if (listener != null) {
        listener.onItemLongClick(v);
        // The press counts as handled only when a listener received it; returning false lets the
        // view treat it as unhandled.
        return true;
      }
      return false;
    }

    /**
     * Sets the view visible; the artSize argument does not change the result.
     */
    public void showBadge(final View view, final int artSize) {
      view.setVisibility(View.VISIBLE);
    }
  }
}
