/*
 * Lets the user pick a location, either by typing a place name or by using the device's current
 * position, and hands the choice back to the hosting activity. Text typed into the search box is
 * sent to ApiClient.searchPlaces once it has three or more characters, and the results replace the
 * adapter's list. With no results, the list shows a single current-location row instead. Tapping
 * that row runs onUseCurrentLocation, which may first ask for fine location permission, then reads
 * a cached or fresh fix, reverse-geocodes it and stores the name as the adapter's current
 * location. Selecting a row sets RESULT_OK with a "location" extra and finishes the activity.
 */
package com.mivevex.androix.settings;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.recycler.DividerDecoration;
import app.ui.BaseScreen;
import app.util.IdCounters;
import com.mivevex.androix.R;
import com.mivevex.androix.settings.model.LocationItem;
import com.mivevex.androix.util.Promise;
import com.mivevex.shared.util.BCLog;
import location.holders.CurrentLocationViewHolder;
import location.holders.LocationNameViewHolder;
import location.holders.LocationViewHolder;
import app.api.ApiClient;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class BioLocationSearchFragment extends BaseScreen implements CurrentLocationViewHolder.UseCurrentLocationListener, LocationViewHolder.SelectionListener {

    // *** STATICS ***

    public static final BCLog LOG = BCLog.uiLog;

    /**
     * Request code taken from IdCounters when the class loads. onRequestPermissionsResult compares
     * against it to recognise the answer to the fine-location request made in
     * onUseCurrentLocation.
     */
    public static final int PERMISSION_REQUEST_CODE = IdCounters.nextFirstId();

    // *** INNER TYPES ***

    public static class CurrentLocationListener implements LocationListener {

        /**
         * Held weakly so a pending location update kept by LocationManager does not keep a
         * finished fragment alive.
         */
        public final WeakReference<BioLocationSearchFragment> fragmentRef;

        public CurrentLocationListener(BioLocationSearchFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onLocationChanged(Location location) {
            BioLocationSearchFragment fragment = this.fragmentRef.get();
            // Once the fragment has been collected, the fix is dropped.
            if (fragment == null) return;

            // Registered through requestSingleUpdate, so this forwards one fix per request to
            // reverse geocoding.
            fragment.lookupLocationName(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }

    /**
     * Has two display modes, chosen by whether locations is empty. When it is empty there is
     * exactly one row, using the current-location layout and bound to currentLocation. Otherwise
     * there is one name row per search result. getItemCount, getItemViewType and onBindViewHolder
     * all test the same emptiness, so they must stay in step.
     */
    public static class LocationAdapter extends RecyclerView.Adapter<LocationViewHolder> {

        /**
         * Both listeners are weak, and get() may return null after the fragment is collected. That
         * value is passed straight to the view holders.
         */
        public final WeakReference<LocationViewHolder.SelectionListener> locationListenerRef;
        public final WeakReference<CurrentLocationViewHolder.UseCurrentLocationListener> currentLocationListenerRef;
        public LocationItem currentLocation;
        public List<LocationItem> locations = new ArrayList<>();

        public LocationAdapter(CurrentLocationViewHolder.UseCurrentLocationListener currentLocationListener,
                               LocationViewHolder.SelectionListener locationListener) {
            this.currentLocationListenerRef = new WeakReference<>(currentLocationListener);
            this.locationListenerRef = new WeakReference<>(locationListener);
        }

        @Override
        public LocationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // The layout resource id doubles as the view type returned by getItemViewType, so the
            // same value is switched on and passed to inflate.
            switch (viewType) {
                case R.layout.bio_location_holder:
                    return new LocationNameViewHolder(
                            inflater.inflate(viewType, parent, false),
                            this.locationListenerRef.get());
                case R.layout.bio_location_holder_current:
                    return new CurrentLocationViewHolder(
                            inflater.inflate(viewType, parent, false),
                            this.locationListenerRef.get(),
                            this.currentLocationListenerRef.get());
                default:
                    return null;
            }
        }

        @Override
        public void onBindViewHolder(LocationViewHolder holder, int position) {
            // In current-location mode the only position is 0. The holder gets currentLocation,
            // which is null until a lookup or selection sets it, and no list item.
            if (locations.isEmpty()) {
                holder.bind(currentLocation, null);
            } else {
                holder.bind(null, locations.get(position));
            }
        }

        public void setCurrentLocation(LocationItem location) {
            this.currentLocation = location;
            notifyDataSetChanged();
        }

        public void setLocations(List<LocationItem> locations) {
            // Null is turned into an empty list so the isEmpty checks never see null. Passing null
            // therefore switches back to the single current-location row: a two-letter query makes
            // getItemCount return 1.
            this.locations = locations != null ? locations : new ArrayList<>();
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // Never returns 0, because with no results the current-location row is still shown.
            if (locations.isEmpty()) {
                return 1;
            }
            return locations.size();
        }

        @Override
        public int getItemViewType(int position) {
            if (locations.isEmpty()) {
                return R.layout.bio_location_holder_current;
            } else {
                return R.layout.bio_location_holder;
            }
        }
    }

    // *** FIELDS ***

    public LocationAdapter adapter;
    public TextWatcher searchWatcher;
    /**
     * Raised on every searchLocations call. Each request captures its own value, and its callback
     * discards the response if a newer search has started. For example, typing "abc" then "abcd"
     * gives generations 1 and 2, and a late reply for generation 1 is ignored.
     */
    private int searchGeneration;

    // *** BUILT-INS ***

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bio_location_search_fragment, container, false);

        RecyclerView recyclerView = view.findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.addItemDecoration(new DividerDecoration(inflater.getContext(), R.drawable.shared_divider));

        // The fragment serves as both the current-location listener and the selection listener.
        // The adapter keeps only weak references to it.
        this.adapter = new LocationAdapter(this, this);
        recyclerView.setAdapter(this.adapter);

        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first entry is checked, which matches the single-permission array built in
        // onUseCurrentLocation. If permission is granted, the whole current-location flow runs
        // again from its start.
        if (requestCode == PERMISSION_REQUEST_CODE
                && permissions.length >= 1 && permissions[0].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getContext(), R.string.location_permission_not_granted, Toast.LENGTH_LONG).show();
            } else {
                onUseCurrentLocation();
            }
        }
    }

    /**
     * Wires the toolbar, the search watcher and the clear button. onPause removes the watcher and the
     * click listener, so the two must stay paired.
     */
    @Override
    public void onResume() {
        super.onResume();
        final View rootView = getView();
        // Without a view there is nothing to wire; onPause makes the same check.
        if (rootView == null) return;

        // Use the toolbar as the activity's action bar
        final Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        getAppCompatActivity().setSupportActionBar(toolbar);

        // Get views
        final EditText searchText = rootView.findViewById(R.id.search_text);
        final View searchClear = rootView.findViewById(R.id.search_clear);

        // Watch the search text for changes
        this.searchWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, so each keystroke starts a new search generation.
                searchLocations(s.toString());
            }
        };
        searchText.addTextChangedListener(this.searchWatcher);

        // When the user presses the clear button, clear the search text
        searchClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires the watcher with an empty string, which empties the
                // results. Resetting currentLocation then leaves the current-location row with
                // nothing bound.
                searchText.setText("");
                adapter.setCurrentLocation(null);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        final View rootView = getView();
        if (rootView == null) return;

        // Clear out listeners
        final EditText searchText = rootView.findViewById(R.id.search_text);
        // Must be the same watcher instance added in onResume, so that repeated onResume/onPause cycles don't stack
        // watchers on the EditText.
        searchText.removeTextChangedListener(this.searchWatcher);

        final View searchClear = rootView.findViewById(R.id.search_clear);
        // Drops the click listener set in onResume; a new one is created on each resume.
        searchClear.setOnClickListener(null);
    }

    // *** PRIVATE API ***

    public void searchLocations(String query) {
        // The counter is raised before the length check, so even a short query makes any in-flight
        // search stale.
        final int generation = ++this.searchGeneration;
        // Queries shorter than three characters never reach the API. They clear the list, which
        // brings back the current-location row.
        if (query == null || query.length() < 3) {
            this.adapter.setLocations(null);
            return;
        }

        // Make the location lookup request
        ApiClient.getInstance().searchPlaces(query, true)
                .onValue(new Promise.MainThreadValueCallback<JSONObject>() {
                    @Override
                    public void acceptOnMain(JSONObject response) {
                        View rootView = getView();
                        // The callback runs on the main thread and can arrive after the view is
                        // destroyed, in which case the result is dropped.
                        if (rootView == null) return;
                        // The response belongs to an older query that was superseded while it was
                        // in flight.
                        if (generation != searchGeneration) return;

                        JSONArray results = response.optJSONArray("results");
                        // A response without a "results" array is logged, and the current list is
                        // left unchanged.
                        if (results == null) {
                            LOG.warn("SearchLocations: tag lookup got null results");
                            return;
                        }

                        LOG.debug("SearchLocations: location lookup results,", response.toString());
                        List<LocationItem> locations = new ArrayList<>(results.length());
                        for (int i = 0, length = results.length(); i < length; i++) {
                            final JSONObject location = results.optJSONObject(i);
                            // optString and optLong return defaults for missing keys ("" and 0)
                            // rather than throwing.
                            locations.add(new LocationItem(
                                    location.optString("fullname"),
                                    location.optString("name"),
                                    location.optLong("id")
                            ));
                        }
                        adapter.setLocations(locations);
                    }
                })
                .onError(new Promise.MainThreadErrorCallback() {
                    @Override
                    public void rejectOnMain(String value, Throwable error) {
                        View rootView = getView();
                        if (rootView == null) return;

                        // Every failure of the search request shows the same toast; the error
                        // value and throwable are not used.
                        Toast.makeText(rootView.getContext(), R.string.location_search_error, Toast.LENGTH_LONG).show();
                    }
                });
    }

    @Override
    public void onUseCurrentLocation() {
        Context context = getContext();
        // Without fine location permission, this asks for it and returns.
        // onRequestPermissionsResult calls this method again once permission is granted.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{ Manifest.permission.ACCESS_FINE_LOCATION }, PERMISSION_REQUEST_CODE);
            return;
        }

        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // Use either network or gps to get a location for the user
        String locationProvider = null;
        boolean networkEnabled = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean gpsEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        // The network provider is preferred when both are enabled. If neither is enabled, a toast
        // is shown and nothing is looked up.
        if (networkEnabled) {
            locationProvider = LocationManager.NETWORK_PROVIDER;
        } else if (gpsEnabled) {
            locationProvider = LocationManager.GPS_PROVIDER;
        } else {
            Toast.makeText(context, R.string.location_lookup_gps_disabled, Toast.LENGTH_LONG).show();
            return;
        }

        // Get the location for the user
        Location location = manager.getLastKnownLocation(locationProvider);
        // A cached fix is used directly. Only when there is none is a single fresh update
        // requested, delivered on the main looper to CurrentLocationListener.
        if (location == null) {
            manager.requestSingleUpdate(locationProvider, new CurrentLocationListener(this), Looper.getMainLooper());
        } else {
            lookupLocationName(location);
        }
    }

    public final void lookupLocationName(Location location) {
        // Locale.US keeps the decimal separator a dot, and "%f" gives six decimals. For example,
        // 12.5 and -3.25 become "12.500000, -3.250000".
        ApiClient.getInstance().reverseGeocode(String.format(Locale.US, "%f, %f", location.getLatitude(), location.getLongitude()))
                .onValue(new Promise.MainThreadValueCallback<String>() {
                    @Override
                    public void acceptOnMain(String name) {
                        // The resolved name fills both name fields, with id -1 in place of a
                        // search-result id. It only becomes the current-location row; the user
                        // still has to select it to return it.
                        selectLocation(new LocationItem(name, name, -1));
                    }
                })
                .onError(new Promise.MainThreadErrorCallback() {
                    @Override
                    public void rejectOnMain(String value, Throwable error) {
                        showLookupError(error, value);
                    }
                });
    }

    @Override
    public void onLocationSelected(LocationItem locationItem) {
        Activity activity = getAppCompatActivity();
        if (activity == null) return;  // We can be detached while processing
        Intent results = new Intent();
        // The chosen item travels back to the caller in the result Intent under the key
        // "location".
        results.putExtra("location", locationItem);
        activity.setResult(Activity.RESULT_OK, results);  // send back the result
        activity.finish();
    }

    public void showLookupError(Throwable t, String errorCode) {
        Context context = getContext();
        if (context == null) return; // We can be detached while processing

        // The throwable and the error code are both ignored; every lookup failure shows the same
        // toast.
        Toast.makeText(context, R.string.could_not_resolve_location_error, Toast.LENGTH_LONG).show();
    }

    public void selectLocation(LocationItem location) {
        // Only updates the adapter's current-location row. Returning a result to the caller
        // happens later, in onLocationSelected.
        adapter.setCurrentLocation(location);
   }
}
