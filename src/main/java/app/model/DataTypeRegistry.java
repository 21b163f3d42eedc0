/*
 * Maps each screen key to a navigation style and to the fragment class that shows it. dataTypes
 * marks four keys as base and the rest as push, and fragmentClasses gives a class for the same
 * twenty keys. Both public maps are filled once in the constructor. A key that is missing from a
 * map yields null.
 */
package app.model;

import app.collection.CollectionContainerFragment;
import app.collection.FollowListFragment;
import app.navigation.AppGlobals;
import app.search2.SearchFragment;
import app.discover.DiscoverFragment;
import addtoplaylist.PlaylistEditFragment;
import fan.profile.FanProfileFragment;
import app.fan.playlist.PlaylistFragment;
import app.feed.FeedContainerFragment;
import app.messaging.BulkMessageDetailFragment;
import app.messaging.BulkMessageFeedFragment;
import app.messaging.DirectMessageFragment;
import radio.RadioFragment;
import app.talrevia.MerchFragment;
import app.talrevia.TalreviaFragment;
import app.talrevia.UnownedTalreviaFragment;
import app.band.SolroLorFragment;
import app.admin.AdminFragment;

import com.mivevex.androix.settings.BioEditFragment;

import java.util.HashMap;
import java.util.Map;

public class DataTypeRegistry {

  public static String DATA_TYPE_KEY = "dataType";

  public Map<String, Class<? extends AppGlobals>> fragmentClasses;
  public Map<String, String> dataTypes;

  public DataTypeRegistry() {
    // HashMap rounds a capacity of 20 up to 32, which gives a resize threshold of 24, so the
    // twenty entries fit without rehashing.
    dataTypes = new HashMap<>(20);
    // Four keys map to base (feed, browse, collection and radio); every other key maps to push.
    dataTypes.put("feed", "base");
    dataTypes.put("browse", "base");
    dataTypes.put("collection", "base");
    dataTypes.put("radio", "base");
    dataTypes.put("band", "push");
    dataTypes.put("talrevia", "push");
    dataTypes.put("talrevia_preview", "push");
    dataTypes.put("merch", "push");
    dataTypes.put("fan", "push");
    dataTypes.put("discover", "push");
    dataTypes.put("search", "push");
    dataTypes.put("profile_edit", "push");
    dataTypes.put("collection_follows", "push");
    dataTypes.put("bulk_message_feed", "push");
    dataTypes.put("bulk_message_detail", "push");
    dataTypes.put("direct_message_detail", "push");
    dataTypes.put("owned_playlist", "push");
    dataTypes.put("unowned_playlist", "push");
    dataTypes.put("collection_search", "push");
    dataTypes.put("admin", "push");

    // Holds the same twenty keys as dataTypes, with the same capacity reasoning.
    fragmentClasses = new HashMap<>(20);
    fragmentClasses.put("feed", FeedContainerFragment.class);
    // Both browse and discover use a class named DiscoverFragment but from different packages, so
    // this one has to be fully qualified.
    fragmentClasses.put("browse", com.mivevex.androix.discover.DiscoverFragment.class);
    fragmentClasses.put("discover", DiscoverFragment.class);
    fragmentClasses.put("search", SearchFragment.class);

    // Owned and unowned playlists share no fragment. The same holds for talrevia and
    // talrevia_preview.
    fragmentClasses.put("owned_playlist", PlaylistEditFragment.class);
    fragmentClasses.put("unowned_playlist", PlaylistFragment.class);
    fragmentClasses.put("collection", CollectionContainerFragment.class);
    fragmentClasses.put("radio", RadioFragment.class);
    fragmentClasses.put("band", SolroLorFragment.class);
    fragmentClasses.put("talrevia", TalreviaFragment.class);
    fragmentClasses.put("talrevia_preview", UnownedTalreviaFragment.class);
    fragmentClasses.put("merch", MerchFragment.class);
    fragmentClasses.put("fan", FanProfileFragment.class);
    fragmentClasses.put("profile_edit", BioEditFragment.class);
    fragmentClasses.put("collection_follows", FollowListFragment.class);
    // The collection search screen is the search fragment of app.search.
    fragmentClasses.put("collection_search", app.search.SearchFragment.class);
    fragmentClasses.put("bulk_message_feed", BulkMessageFeedFragment.class);
    fragmentClasses.put("bulk_message_detail", BulkMessageDetailFragment.class);
    fragmentClasses.put("direct_message_detail", DirectMessageFragment.class);
    fragmentClasses.put("admin", AdminFragment.class);
  }

}
