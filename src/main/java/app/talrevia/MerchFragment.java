/*
 * Shows one merch package for a band, reading band_id and merch_id from the fragment arguments on
 * each start. It requests the package from the merch package loader and the band info from
 * FollowManager at the same time. A loaded package fills the list through a new MerchAdapter. An
 * IOException switches to the offline message, and any other error shows a toast and leaves the
 * screen. Band info may arrive before or after the package, so it is stored and pushed into the
 * adapter whenever both exist. The share item appears only once a package with a URL has loaded.
 */
package app.talrevia;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.androix.R;
import com.mivevex.androix.cast.CastMenuFragment;
import com.mivevex.androix.monkey.widget.MonkeyLinearLayoutManager;
import com.mivevex.androix.talrevia.model.PackageDetails;
import com.mivevex.androix.util.Promise;
import com.mivevex.androix.widget.OfflineMessageView;
import com.mivevex.fanapp.band.data.BandInfo;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;
import com.google.android.material.appbar.AppBarLayout;

import java.io.IOException;
import java.util.Observable;

import app.band.FollowManager;
import app.ui.BaseActivity;
import app.navigation.AppPlatform.NetworkMonitor;
import services.AppServices;
import app.util.DeviceUtils;

public class MerchFragment extends CastMenuFragment implements FollowManager.FollowListener {

    public static final BCLog LOG = BCLog.uiLog;

    /**
     * Null until the first package loads; while null, the share item is hidden and menu selections
     * are swallowed.
     */
    public PackageDetails packageDetails;
    public MerchAdapter adapter;
    public View offlineMessageHolder;
    /**
     * Can still be null when showMerch first builds the adapter; onBandInfoLoaded fills it in
     * later.
     */
    public BandInfo bandInfo;
    /**
     * Sampled when the view is created, refreshed on connectivity events, and forced to false by
     * an IOException from the loader.
     */
    public boolean online = true;

    public long merchId;
    public long bandId;

    /**
     * Set only by retryLoad and cleared by the loader callbacks, so a load started from onStart
     * runs with it false.
     */
    public boolean loading = false;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.talrevia_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @SuppressLint("MissingInflatedId")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.merch_fragment, container, false);

        RecyclerView list = view.findViewById(R.id.merch_view);
        list.setLayoutManager(new MonkeyLinearLayoutManager(inflater.getContext(), LinearLayoutManager.VERTICAL, false));

        // The offline message is shown at creation only when the device is already offline; the
        // list's visibility is left untouched here.
        online = Platform.getNetwork().isOnline();
        offlineMessageHolder = view.findViewById(R.id.offline_message_holder);
        offlineMessageHolder.setVisibility(online ? View.GONE : View.VISIBLE);
        TextView reloadPrompt = view.findViewById(R.id.offline_message_reload_prompt);
        reloadPrompt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The retry starts first, and the offline dialog is shown whether or not a retry
                // was actually started.
                retryLoad();
                OfflineMessageView.showOfflineDialog();
            }
        });

        // apply notch size to appbar
        AppBarLayout appBarLayout = view.findViewById(R.id.appbar);
        // Only the top padding is replaced with the cutout height; the other three sides keep
        // their layout values.
        int cutoutPadding = DeviceUtils.getCutoutPadding(getContext());
        appBarLayout.setPadding(appBarLayout.getPaddingLeft(), cutoutPadding, appBarLayout.getPaddingRight(), appBarLayout.getPaddingBottom());

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // onStart runs on every return to the foreground, so the package is fetched again each
        // time; with no arguments nothing loads and the progress view stays.
        Bundle args = getArguments();
        if (args != null) {
            // A missing argument becomes -1 and is passed to the loader as is.
            bandId = args.getLong("band_id", -1);
            merchId = args.getLong("merch_id", -1);
            loadMerch();
        }
    }

    public void loadMerch() {
        // A single id is requested, and both callbacks run on the main thread, so the views can be
        // touched directly.
        AppServices.getMerchPackageLoader().fetchPackages(bandId, new long[] {merchId}).onValue(new Promise.MainThreadValueCallback<PackageDetails[]>() {
            @Override
            public void acceptOnMain(final PackageDetails[] value) {
                // Only the first element is read because exactly one id was requested.
                packageDetails = value[0];  // there is only one
                // bandInfo may still be null at this point; onBandInfoLoaded supplies it to the
                // adapter later.
                showMerch(packageDetails, bandInfo);
                loading = false;
            }
        }).onError(new Promise.MainThreadErrorCallback() {
            @Override
            public void rejectOnMain(final String errorMessage, final Throwable throwable) {
                // A detached fragment has no activity to show errors on, so the failure is
                // dropped.
                BaseActivity activity = getBaseActivity();
                if (activity == null) {
                    return;
                }

                // An IOException counts as being offline; any other throwable, including null,
                // takes the error-toast path.
                if (throwable instanceof IOException) {
                    online = false;
                    showOffline();
                    
                    // The snackbar appears only for a load started by retryLoad, not for the first
                    // load from onStart.
                    if (loading) {
                        AppServices.getUiHelper().showOfflineSnackbar(getBaseActivity());
                    }
                } else {
                    Toast.makeText(activity, R.string.merch_activity_load_error, Toast.LENGTH_LONG).show();
                    // The toast is shown first, and then the screen is left with a back press.
                    activity.onBackPressed();
                    
                    LOG.error(throwable, "Failure to load merch activity information:", errorMessage);
                }
                loading = false;
            }

        });

        // Band info is requested alongside the package, so the two results can arrive in either
        // order.
        FollowManager.getInstance().requestBandInfo(bandId, this);
    }

    public void retryLoad() {
        // Taps on the reload prompt are ignored while a retry is still in flight.
        if (loading) {
            return;
        }
        loading = true;
        loadMerch();
    }

    public void showMerch(PackageDetails details, BandInfo bandInfo) {
        View root = getView();
        if (root == null) {
            return;
        }

        root.findViewById(R.id.progress).setVisibility(View.GONE);
        offlineMessageHolder.setVisibility(View.GONE);
        // The options menu is enabled only here, so the share item can first appear once a package
        // is shown.
        setHasOptionsMenu(true);

        RecyclerView list = root.findViewById(R.id.merch_view);
        list.setVisibility(View.VISIBLE);

        // A new adapter is built on every call, using whatever bandInfo exists at that moment.
        adapter = new MerchAdapter(details, bandInfo);
        list.setAdapter(adapter);
    }

    public void showOffline() {
        View root = getView();
        if (root == null) {
            return;
        }

        root.findViewById(R.id.progress).setVisibility(View.GONE);
        RecyclerView list = root.findViewById(R.id.merch_view);
        list.setVisibility(View.GONE);
        offlineMessageHolder.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBandInfoLoaded(final BandInfo info, Throwable error) {
        if (error != null) {
            LOG.error("MerchRecyclerAdapter - error requesting band info for " + bandId + ": " + error.getLocalizedMessage());
        } else if (info != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    bandInfo = info;
                    if (adapter != null) {
                        adapter.setBandInfo(bandInfo);
                    }
                }
            });
        }
    }

    /**
     * Handle toolbar menu item selection.
     *
     * @param item the menu item selected
     *
     * @return <code>true</code> if the menu selection is handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Until the package loads, every item is reported as handled and super never sees it.
        if (packageDetails == null) {
            return true;
        }
        if (item.getItemId() == R.id.action_share) {
            // Sharing needs both a package URL and a band name; if either is missing, the tap is
            // consumed silently.
            if (packageDetails.getUrl() != null && bandInfo != null) {
                String message = getString(R.string.merch_share_description, packageDetails.getTitle(), bandInfo.getName());
                AppServices.getUiHelper().shareViaChooser(getContext(), packageDetails.getUrl(), message, "share_talrevia");
            }
            return true;
        }
        return super.onOptionsItemSelected(item);        
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem shareItem = menu.findItem(R.id.action_share);
        if (packageDetails == null) {
            shareItem.setVisible(false);
        } else {
            shareItem.setVisible(packageDetails.getUrl() != null);
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // Only the flag is refreshed here; the visible views do not change until the next load.
        if (data instanceof NetworkMonitor.ConnectivityEvent) {
            online = Platform.getNetwork().isOnline();
        } else {
            super.update(observable, data);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The observer is added on each resume and removed only in onDestroy.
        Platform.getNetwork().getObservable().addObserver(this);

        // Fix the toolbar.
        View root = getView();
        Toolbar toolbar = root.findViewById(R.id.toolbar);
        getBaseActivity().setSupportActionBar(toolbar);
    }

    @Override
    public void onDestroy() {
        Platform.getNetwork().getObservable().deleteObserver(this);
        super.onDestroy();
    }
}
