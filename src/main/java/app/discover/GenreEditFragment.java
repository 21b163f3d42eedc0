/*
 * Edits the custom genre list from the discover data and returns it as JSON text in the
 * updated_genres extra.
 */
package app.discover;

import android.content.Intent;

import services.AppServices;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.discover.model.DiscoverCustomItem;

import java.util.List;

public class GenreEditFragment extends EditItemsFragment {

  public GenreItemsAdapter genreAdapter;

  public GenreEditFragment() {
  }

  @Override
  public EditItemsAdapter createAdapter() {
    // The adapter is cached so that buildResultIntent, which calls createAdapter again, reads the
    // edited items and not a freshly loaded list.
    if (genreAdapter == null) {
      genreAdapter = new GenreItemsAdapter(getApp());
    }
    return genreAdapter;
  }

  @Override
  public Intent buildResultIntent() {
    Intent result = new Intent();
    // Every item is serialized, including those marked deleted.
    String genresStr = DiscoverCustomItem.toJSON(createAdapter().getItems()).toString();
    result.putExtra("updated_genres", genresStr);
    return result;
  }

  public static class GenreItemsAdapter extends EditItemsAdapter {
    public GenreItemsAdapter(FanApp app) {
      super(app);
    }

    @Override
    public List<DiscoverCustomItem> loadItems() {
      return AppServices.getDiscoverData().getCustomGenres();
    }

  }

}
