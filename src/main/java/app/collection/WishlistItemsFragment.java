package app.collection;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.collection.view.PlayAllSortControls;
import com.mivevex.androix.collection.view.SortOptionsSheet;
import com.mivevex.androix.util.ViewUtils;
import com.mivevex.fanapp.model.ModelController;
import com.mivevex.fanapp.search.data.SearchFilter;
import com.mivevex.fanapp.wishlist.data.WishlistEntry;
import com.mivevex.shared.platform.Platform;

import services.AppServices;
import sort.WishlistSort;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Observable;

/*
* The wishlist page of the collection tab: the fan's wishlisted items in the same grid as the
* collection, sorted by the wishlist sort. Items aren't owned, so a tap opens the item's preview.
* */
public class WishlistItemsFragment extends CollectionItemsFragment {

  public static void onSearchClicked(View view) {
    FanApp.getInstance().openCollectionSearchResults(SearchFilter.WISHLIST, null);
  }

  private void onWishlistSortClicked(View v) {
    new SortOptionsSheet(SortOptionsSheet.CollectionSection.WISHLIST).show(getChildFragmentManager(), "sort");
  }

  @Override
  public void setupListLayout() {
    // The wishlist bar has no shuffle; its button is hidden by the wishlist sort type.
    sortControls.setOnClickListeners(null, WishlistItemsFragment::onSearchClicked, this::onWishlistSortClicked);
  }

  @Override public PlayAllSortControls createSortControls() {
    Context context = getContext();
    if (context == null) { return null; }

    PlayAllSortControls sortControls = new PlayAllSortControls(context);
    sortControls.setSortType(context, SortOptionsSheet.CollectionSection.WISHLIST);
    return sortControls;
  }

  @Override public RecyclerView.Adapter<?> createContentAdapter() {
    return new EmptyStateAdapter(1);
  }

  @Override public boolean hasSortableItems() {
    return !ModelController.getInstance().getWishlistEntries().isEmpty();
  }

  @Override public void onPlayAll(Context context, View view) {
    ViewUtils.ItemTags tags = AppServices.viewUtils().readItemTags(view);
    WishlistEntry entry = tags == null ? null : ModelController.getInstance().getWishlistEntry(tags.getKey());
    if (entry != null) {
      FanApp.getInstance().openTalreviaByKey(tags.getKey(), entry.getBandID());
    }
  }

  /**
   * A long press also opens the item; wishlist items have no more menu.
   */
  @Override public void onSort(Context context, View view) {
    onPlayAll(context, view);
  }

  @Override public void updateHeaderState() {
    contentAdapter.updateItems(getSortedWishlistKeys(ModelController.getInstance().getWishlistSort()));
    // use wishlist entries, not collection entries
    contentAdapter.setUseAlternateSource(true);
  }

  public static List<String> getSortedWishlistKeys(WishlistSort sort) {
    // The model keeps the wishlist newest first, which is the added-date order.
    List<WishlistEntry> entries = new ArrayList<>(ModelController.getInstance().getWishlistEntries().values());
    if (sort == WishlistSort.ALPHABETICAL_TITLE) {
      entries.sort(Comparator.comparing(WishlistItemsFragment::titleOf, String.CASE_INSENSITIVE_ORDER));
    } else if (sort == WishlistSort.ALPHABETICAL_ARTIST) {
      entries.sort(Comparator.comparing(WishlistItemsFragment::artistOf, String.CASE_INSENSITIVE_ORDER));
    }
    List<String> keys = new ArrayList<>(entries.size());
    for (WishlistEntry entry : entries) {
      keys.add(entry.getTalreviaKey());
    }
    return keys;
  }

  public static String titleOf(WishlistEntry entry) {
    return entry.getTitle() == null ? "" : entry.getTitle();
  }

  public static String artistOf(WishlistEntry entry) {
    return entry.getArtist() == null ? "" : entry.getArtist();
  }

  @Override public void update(Observable observable, Object arg) {
    if (arg instanceof ModelController.WishlistEvent) {
      Platform.getDispatcher().post(this::configureRecycler);
    }
  }

  @Override public void registerObservers() {
    ModelController.getInstance().getWishlistChanged().addObserver(this);
  }

  @Override public void unregisterObservers() {
    ModelController.getInstance().getWishlistChanged().deleteObserver(this);
  }
}
