/*
 * Shows an address form fragment for entering a shipping address, switches to an offline panel
 * when the network is down, and returns the submitted address to the caller as a result. Launch
 * extras are copied into fragment arguments in onCreate. The fragment then reports back through
 * the listener callbacks. Those callbacks and the reload prompt keep the online and formShown
 * flags and the visibility of the two containers in step. A submitted address ends the activity
 * with RESULT_FIRST_USER.
 */
package com.mivevex.androix.purchasing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import app.stats.StatsController;
import app.ui.BaseActivity;
import com.mivevex.androix.R;
import com.mivevex.androix.widget.OfflineMessageView;
import com.mivevex.shared.checkout.data.ShippingAddress;
import com.mivevex.shared.platform.Platform;
import services.AppServices;

public class ShippingAddressFormActivity
        extends BaseActivity
        implements AddressFormFragment.AddressFormListener {

    private FragmentManager fragmentManager;

    private View addressContainer;
    private AddressFormFragment addressFragment;

    private View offlineMessageHolder;
    private TextView offlineReloadPrompt;

    private boolean online = true;
    private boolean formShown = false;
    private boolean offlineShown = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shipping_address_activity);

        setupToolbar(R.id.toolbar, true);

        // These defaults apply when the launch intent has no extras at all. Individual missing
        // keys fall back to the same defaults, except the signature, which becomes an empty string
        // rather than null.
        long seedAddressId = 0;
        String seedAddressSig = null;
        boolean showSaveAddress = false;
        boolean alwaysSaveAddress = false;
        boolean addressFromSettings = false;
        Bundle args = getIntent().getExtras();
        if (args != null) {
            seedAddressId = args.getLong("com.mivevex.androix.purchasing.seedAddressID", 0);
            seedAddressSig = args.getString("com.mivevex.androix.purchasing.seedAddressSig", "");
            showSaveAddress = args.getBoolean("com.mivevex.androix.purchasing.showSaveAddress", false);
            alwaysSaveAddress = args.getBoolean("com.mivevex.androix.purchasing.alwaysSaveAddress", false);
            addressFromSettings = args.getBoolean("com.mivevex.androix.purchasing.addressFromSettings", false);
        }

        fragmentManager = getSupportFragmentManager();
        addressContainer = findViewById(R.id.shipping_address_container);

        Bundle fragmentArgs = new Bundle();
        fragmentArgs.putLong(AddressFormFragment.SEED_ADDRESS_ID, seedAddressId);
        fragmentArgs.putString(AddressFormFragment.SEED_ADDRESS_SIG, seedAddressSig);
        fragmentArgs.putBoolean(AddressFormFragment.SHOW_SAVE_ADDRESS, showSaveAddress);
        fragmentArgs.putBoolean(AddressFormFragment.ALWAYS_SAVE_ADDRESS, alwaysSaveAddress);
        fragmentArgs.putBoolean(AddressFormFragment.ADDRESS_FROM_SETTINGS, addressFromSettings);

        // After recreation the fragment manager has already restored the fragment, so a new one is
        // added only on first creation; otherwise a second form would be stacked in the container.
        // A restored fragment does not receive the freshly built arguments.
        addressFragment = (AddressFormFragment) fragmentManager.findFragmentById(R.id.shipping_address_container);
        if (addressFragment == null) {
            addressFragment = new AddressFormFragment();
            addressFragment.setArguments(fragmentArgs);

            // commitAllowingStateLoss lets the add go through even if the activity state has
            // already been saved.
            fragmentManager.beginTransaction().add(R.id.shipping_address_container, addressFragment).commitAllowingStateLoss();
        }

        offlineMessageHolder = findViewById(R.id.offline_message_holder);
        offlineReloadPrompt = (TextView) findViewById(R.id.offline_message_reload_prompt);
        offlineReloadPrompt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the reload prompt brings the form back and reloads it, then shows the
                // offline dialog.
                showAddressForm();
                OfflineMessageView.showOfflineDialog();
            }
        });

        // The initial network check decides which of the two panels is visible, and exactly one of
        // them is shown.
        online = Platform.getNetwork().isOnline();
        offlineMessageHolder.setVisibility(online ? View.GONE : View.VISIBLE);
        addressContainer.setVisibility(online ? View.VISIBLE : View.GONE);

        // The stats event name records whether the form was opened from settings or from the
        // purchase flow.
        StatsController.getInstance().recordEvent(addressFromSettings ? "settings_open_address_form" : "purchase_flow_open_address_form");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The exit animation replaces the default transition, and the keyboard is hidden as the
        // screen closes.
        overridePendingTransition(0, R.anim.fullscreen_dialog_out);
        AppServices.getUiController().hideKeyboard(this);
    }

    @Override
    public void showOfflineMessage() {
        online = false;
        offlineMessageHolder.setVisibility(View.VISIBLE);
        addressContainer.setVisibility(View.GONE);
        // The offline alert is raised only when the form had been on screen, so going offline
        // before the form appeared shows just the panel.
        if (formShown) {
            AppServices.getUiController().showOfflineAlert(this);
        }
        formShown = false;
        offlineShown = true;
    }

    @Override
    public void onFormLoaded(AddressFormFragment addressForm) {
        // Clearing formShown once loading completes lets a later tap on the reload prompt call
        // showAddressForm again.
        formShown = false;
        online = true;
    }

    @Override
    public void onAddressSubmitted(AddressFormFragment form, ShippingAddress address, boolean saveAddress) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("com.mivevex.androix.purchasing.shippingAddress", address);
        resultIntent.putExtra("com.mivevex.androix.purchasing.savedAddress", saveAddress);
        // RESULT_FIRST_USER, not RESULT_OK, marks a submitted address. The caller reads the
        // address and the save flag from the result extras.
        setResult(Activity.RESULT_FIRST_USER, resultIntent);
        finish();
        overridePendingTransition(0, R.anim.fullscreen_dialog_out);
    }

    private void showAddressForm() {
        // The formShown guard skips a second reload while the form is already being shown and
        // reloaded.
        if (!formShown) {
            formShown = true;
            online = true;
            offlineShown = false;
            addressContainer.setVisibility(View.VISIBLE);
            addressFragment.reload();
            offlineMessageHolder.setVisibility(View.GONE);
        }
    }
}
