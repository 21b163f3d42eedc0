/*
 * Connects the shared search-tags base fragment to this app's layouts, API client and result
 * format. Tag and location lookups call ApiClient, turn the JSON reply into a list of SearchItem
 * on the main thread and hand it to the given SearchCallback, while API errors go to the
 * callback's onError. A chosen result becomes an Intent that carries the item as a JSON string
 * under "tag" or "location". onSearchFailed shows an IOException as an offline message, either
 * inside the list or as an alert, and any other failure as a toast. The retry listener puts a
 * loading adapter back into the list and re-applies the current search mode.
 */
package com.mivevex.androix.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import app.api.ApiClient;
import services.AppServices;
import app.ui.status.LoadingAdapter;
import app.ui.status.OfflineMessageAdapter;
import app.ui3.SearchTagsBaseFragment;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;
import com.mivevex.androix.discover.model.DiscoverCustomGenre;
import com.mivevex.androix.discover.model.DiscoverCustomLocation;
import com.mivevex.androix.util.Promise;
import com.mivevex.androix.widget.OfflineMessageView;
import com.mivevex.shared.util.BCLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchTagsFragment extends SearchTagsBaseFragment {
    public FanApp app;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Held as FanApp and used later as the Toast context in onSearchFailed, so the toast does
        // not depend on the activity.
        app = (FanApp) requireActivity().getApplication();
    }

    @Override
    public int getContentLayoutResId() {
        return R.layout.searchtags_fragment;
    }

    @Override
    public int getHintResId(int searchMode) {
        // search mode 2 looks up locations, every other mode looks up tags
        if (searchMode != 2) {
            return R.string.discover_tags_hint;
        }
        return R.string.discover_locations_hint;
    }

    @Override
    public int getSearchBarLayoutResId() {
        return R.layout.action_bar_search;
    }

    @Override
    public int getItemLayoutResId() {
        return R.layout.searchtags_item;
    }

    @Override
    public int getListViewId() {
        return R.id.searchtags_view;
    }

    @Override
    public int getSearchViewId() {
        return R.id.search_search_view;
    }

    @Override
    public Intent toLocationIntent(SearchItem result) {
        DiscoverCustomLocation location = new DiscoverCustomLocation(result.getId().longValue(),
                result.getDisplayName(), result.getDisplayName());

        Intent intent = new Intent();
        // The intent has no action or component; it only holds the serialized location as a string
        // extra.
        intent.putExtra("location", location.toJSON().toString());

        return intent;
    }

    @Override
    public Intent toTagIntent(SearchItem result) {
        // Unlike locations, tags pass the normalized name and the display name as two separate
        // name arguments.
        DiscoverCustomGenre tag = new DiscoverCustomGenre(result.getId().longValue(),
                result.getNormalizedName(), result.getDisplayName());

        Intent intent = new Intent();
        intent.putExtra("tag", tag.toJSON().toString());

        return intent;
    }

    @Override
    public void lookupLocations(final String text, final SearchCallback callback) {
        ApiClient.getInstance()
                .searchPlaces(text, false)
                .onValue(new Promise.MainThreadValueCallback<JSONObject>() {
                    @Override
                    public void acceptOnMain(JSONObject json) {
                        // Location replies list entries under "results". When that key is missing,
                        // only a warning is logged, and the callback gets neither results nor an
                        // error.
                        JSONArray results = json.optJSONArray("results");
                        if (results == null) {
                            BCLog.rootLog.warn("SearchLocations: tag lookup got null results");
                        } else {
                            BCLog.rootLog.debug("SearchTags: location lookup results " +
                                    json.toString());
                            ArrayList<SearchItem> list = new ArrayList<>(results.length());
                            // Each entry's "fullname", "name" and "id" fill the SearchItem
                            // arguments in that order. optLong yields 0 when "id" is absent.
                            for (int i = 0, len = results.length(); i < len; i++) {
                                JSONObject res = results.optJSONObject(i);
                                list.add(new SearchItem(
                                        res.optString("fullname"),
                                        res.optString("name"),
                                        Long.valueOf(res.optLong("id"))
                                ));
                            }
                            // An empty "results" array still reaches the callback, as an empty
                            // list.
                            callback.onResults(list);
                        }
                    }
                })
                .onError(new Promise.MainThreadErrorCallback() {
                    @Override
                    public void rejectOnMain(String message, Throwable t) {
                        callback.onError(message, t);
                    }
                });
    }

    @Override
    public void onSearchFailed(String message, Throwable t) {
        // An IOException is shown as an offline state. Which kind depends on whether the list
        // already shows results.
        if (t instanceof IOException) {
            if (hasVisibleResults()) {
                View contentView = getView();
                // The fragment's view can be gone by the time the error arrives. Nothing is shown
                // then.
                if (contentView == null) {
                    return;
                }
                RecyclerView recyclerView = (RecyclerView)
                        contentView.findViewById(R.id.searchtags_view);
                // Swapping the adapter replaces the visible results with a white offline message.
                // Its retry button uses retryClickListener.
                recyclerView.setAdapter(new OfflineMessageAdapter(contentView.getContext(),
                        R.color.shared_white, retryClickListener));
            } else {
                // With nothing on screen to replace, the offline state is shown as an app-level
                // alert instead.
                AppServices.getServices().showOfflineAlert(getActivity());
            }
        } else {
            // Other failures show the message as a short toast at the top of the screen, centered
            // and pushed 50dp down (converted to pixels).
            Toast toast = Toast.makeText(app, message, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0,
                    (int) AppServices.getServices().dpToPx(50));
            toast.show();
        }
    }

    @Override
    public void lookupTags(final String prefix, final SearchCallback callback) {
        ApiClient.getInstance().searchTags(prefix).onValue(new Promise.MainThreadValueCallback<JSONObject>() {
            @Override
            public void acceptOnMain(JSONObject json) {
                // Tag replies use the key "matches" rather than "results".
                JSONArray results = json.optJSONArray("matches");
                if (results == null) {
                    BCLog.rootLog.warn("SearchLocations: tag lookup got null results");
                } else {
                    BCLog.rootLog.debug("SearchTags: tag lookup results " + json.toString());
                    ArrayList<SearchItem> list = new ArrayList<>(results.length());
                    for (int i = 0, len = results.length(); i < len; i++) {
                        JSONObject res = results.optJSONObject(i);

                        // isNull is true for a missing key or a JSON null, and either case gives
                        // null here. Both names are lowercased with Locale.US, so the result is
                        // the same on any device locale.
                        String normName = res.isNull("norm_name") ? null :
                                res.optString("norm_name").toLowerCase(Locale.US);
                        String displayName = res.isNull("display_name") ? null :
                                res.optString("display_name").toLowerCase(Locale.US);
                        // The tag ID is read from "display_tag_id", with 0 when it is missing.
                        long id = res.optLong("display_tag_id");

                        // Entries missing either name are dropped. For example, three matches
                        // where one has a null display_name give a list of two. The display name
                        // goes first, matching the order used for locations.
                        if (normName != null && displayName != null) {
                            list.add(new SearchItem(displayName, normName, id));
                        }
                    }

                    callback.onResults(list);
                }
            }
        }).onError(new Promise.MainThreadErrorCallback() {
            @Override
            public void rejectOnMain(String error, Throwable t) {
                callback.onError(error, t);
            }
        });
    }

    /**
     * Click handler for the offline message's retry button, set up in onSearchFailed.
     */
    public View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            View contentView = getView();
            if (contentView != null) {
                RecyclerView recyclerView = (RecyclerView)
                        contentView.findViewById(getListViewId());
                if (recyclerView != null) {
                    // The loading adapter replaces the offline message before the current search
                    // mode is passed back to setSearchMode.
                    recyclerView.setAdapter(new LoadingAdapter());
                    setSearchMode(getSearchMode());
                }
            }
            // The offline dialog is shown on every click, even when the view or list is absent.
            OfflineMessageView.showOfflineDialog();
        }
    };
}
