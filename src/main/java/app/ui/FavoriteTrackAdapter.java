/*
 * Backs a spinner whose first row is a "no favorite track" placeholder, followed by one row per
 * track of a collection item. Position 0 maps to null and position n maps to track n-1, so
 * getItem, getItemId, the enabled check and the row numbers all shift by one. Each call from
 * getView and getDropDownView goes to getTrackView, which inflates or reuses a row and hands it to
 * a ViewHolder. When the item is a preorder, tracks that are not downloadable are disabled and
 * drawn in a lighter color.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.mivevex.androix.R;
import com.mivevex.fanapp.collection.data.CollectionItem;
import com.mivevex.fanapp.collection.data.CollectionTrack;

import java.lang.ref.WeakReference;
import androidx.core.content.ContextCompat;

/**
 * Spinner adapter listing an item's tracks for picking a favorite track.
 */
public class FavoriteTrackAdapter extends BaseAdapter implements SpinnerAdapter {


  /**
   * Held weakly so the adapter does not keep the context alive. Once it is collected, getTrackView
   * returns null.
   */
  public final WeakReference<Context> contextRef;
  public final CollectionItem collectionItem;
  public final int layoutResId;
  public final int inlineLayoutResId;

  public FavoriteTrackAdapter(Context context, CollectionItem collectionItem) {
    this(context, collectionItem, R.layout.favorite_track_item, R.layout.favorite_track_item_inline);
  }

  public FavoriteTrackAdapter(Context context, CollectionItem collectionItem, int layoutResId, int inlineLayoutResId) {
    this.contextRef = new WeakReference<>(context);
    this.collectionItem = collectionItem;
    this.layoutResId = layoutResId;
    this.inlineLayoutResId = inlineLayoutResId;
  }

  @Override
  public boolean hasStableIds() {
    return true;
  }

  public View getTrackView(final int position, View view, final ViewGroup parent, final boolean isDropDown) {
    Context context = contextRef.get();
    if (context == null) {
      return null;
    }

    final ViewHolder holder;
    if (view == null) {
      // Open drop-down rows use layoutResId, while the closed spinner uses the inline layout.
      int resId = isDropDown ? layoutResId : inlineLayoutResId;
      view = LayoutInflater.from(context).inflate(resId, parent, false);
      holder = new ViewHolder(view);
      view.setTag(holder);
    } else {
      holder = (ViewHolder) view.getTag();
    }

    // Position 0 gives null, which binds as the placeholder row.
    CollectionTrack track = (CollectionTrack) getItem(position);
    holder.bind(context, position, track, collectionItem.isPreorder(), isDropDown);
    return view;
  }

  @Override
  public View getView(final int position, View view, final ViewGroup parent) {
    return getTrackView(position, view, parent, false);
  }

  @Override
  public View getDropDownView(final int position, View view, final ViewGroup parent) {
    return getTrackView(position, view, parent, true);
  }


  @Override
  public boolean isEnabled(int position) {
    CollectionTrack track = (CollectionTrack) getItem(position);
    // The placeholder is always enabled, and so is every track when the item is not a preorder.
    return !collectionItem.isPreorder() || track == null || track.isDownloadable();
  }

  @Override
  public int getViewTypeCount() {
    return 1;
  }

  @Override
  public int getItemViewType(int i) {
    return 0;
  }

  @Override
  public int getCount() {
    // One extra row for the placeholder. An item with 5 tracks gives 6 rows.
    return collectionItem.getTracks().size() + 1;
  }

  @Override
  public Object getItem(int position) {
    return position == 0 ? null : collectionItem.getTracks().get(position - 1);
  }

  @Override
  public long getItemId(int position) {
    // -1 is the id of the placeholder; the others use track ids, which hasStableIds relies on.
    return position == 0 ? -1 : collectionItem.getTracks().get(position - 1).getID();
  }

  @Override
  public boolean isEmpty() {
    // Never empty, because the placeholder row is always present even when there are no tracks.
    return false;
  }

  @Override
  public boolean areAllItemsEnabled() {
    return false;
  }

  public static class ViewHolder {
    public final View noValueView;
    public final TextView nameView;
    public final TextView numberView;
    public final View hasValueView;
    /**
     * Tracks the enabled look last applied by setSelected.
     */
    public boolean selected = true;

    public ViewHolder(View view) {
      noValueView = view.findViewById(R.id.favorite_track_no_value);
      hasValueView = view.findViewById(R.id.favorite_track_has_value);
      nameView = (TextView) view.findViewById(R.id.favorite_track_name);
      numberView = (TextView) view.findViewById(R.id.favorite_track_number);
    }

    public void setSelected(boolean b) {
      selected = b;
      // The number view is optional in the row layouts, so its absence skips recoloring entirely.
      if (numberView == null || numberView.getContext() == null) {
        return;
      }
      Context context = numberView.getContext();
      numberView.setTextColor(ContextCompat.getColor(context, b ? R.color.bcText : R.color.bcTextVeryLight));
      nameView.setTextColor(ContextCompat.getColor(context, b ? R.color.bcText : R.color.bcTextVeryLight));
    }

    public void bind(Context context, int position, CollectionTrack track, boolean isPreorder, boolean isDropDown) {
      // The value and no-value views are switched only inline, where the closed spinner shows
      // either the placeholder or a chosen track.
      if (!isDropDown) {
        if (track == null) {
          noValueView.setVisibility(View.VISIBLE);
          hasValueView.setVisibility(View.GONE);
        } else {
          noValueView.setVisibility(View.GONE);
          hasValueView.setVisibility(View.VISIBLE);
        }
      }

      if (numberView != null) {
        if (track != null) {
          // The adapter position doubles as the 1-based track number, since position 0 is the
          // placeholder. Position 3 is the third track and shows number 3.
          numberView.setText(numberView.getContext().getString(R.string.favorite_track_spinner_number, position));
        } else {
          numberView.setText("");
        }
      }

      String name = track == null ? context.getString(R.string.no_favorite_track) : track.getTitle();
      nameView.setText(name);

      // This repeats the adapter's isEnabled rule, so disabled rows also look disabled.
      boolean enabled = !isPreorder || track == null || track.isDownloadable();
      setSelected(enabled);
    }
  }


}
