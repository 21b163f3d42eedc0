/*
 * Edits the custom location list from the discover data and returns it as JSON text in the
 * updated_locations extra.
 */
package app.discover;

import android.content.Intent;

import services.AppServices;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.discover.model.DiscoverCustomItem;

import java.util.List;

public class LocationEditFragment extends EditItemsFragment {

  public LocationItemsAdapter locationAdapter;

  public LocationEditFragment() {
  }

  @Override
  public EditItemsAdapter createAdapter() {
    // The adapter is cached so that buildResultIntent, which calls createAdapter again, reads the
    // edited items and not a freshly loaded list.
    if (locationAdapter == null) {
      locationAdapter = new LocationItemsAdapter(getApp());
    }
    return locationAdapter;
  }

  @Override
  public Intent buildResultIntent() {
    Intent result = new Intent();
    // Every item is serialized, including those marked deleted.
    String locationsStr = DiscoverCustomItem.toJSON(createAdapter().getItems()).toString();
    result.putExtra("updated_locations", locationsStr);
    return result;
  }

  public static class LocationItemsAdapter extends EditItemsAdapter {
    public LocationItemsAdapter(FanApp app) {
      super(app);
    }

    @Override
    public List<DiscoverCustomItem> loadItems() {
      return AppServices.getDiscoverData().getCustomLocations();
    }
  }

}
