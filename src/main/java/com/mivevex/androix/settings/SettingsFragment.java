/*
 * Builds the settings screen from one of two preference layouts, chosen by login state, then
 * attaches click and change listeners to whichever keyed preferences that layout contains. For a
 * logged-in user, saved purchase preferences are requested from the checkout controller. The card
 * and shipping categories start removed and come back through onPurchasePrefsLoaded, while the
 * address and card forms report back through onActivityResult under request codes 100 and 200.
 * Account deletion chains three dialogs built once in onCreate and held in fields. Code redemption
 * hands its outcomes to separate callback objects, which call back into showRedeemError and
 * showRedeemSuccess.
 */
package com.mivevex.androix.settings;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.mivevex.shared.network.data.EmptyResponse;

import app.auth.AuthAction;

import app.checkout.CheckoutController;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;
import com.mivevex.androix.auth.model.AuthReferrer;
import com.mivevex.androix.model.YumResponse;
import com.mivevex.androix.purchasing.CreditCardFormActivity;
import com.mivevex.androix.purchasing.ShippingAddressFormActivity;
import com.mivevex.androix.push.preference.NotificationOptsPreference;
import com.mivevex.androix.settings.preference.CreditCardPreference;
import com.mivevex.androix.settings.preference.EmailOptsPreference;
import com.mivevex.androix.settings.preference.LoginPreference;
import com.mivevex.androix.settings.preference.ShippingAddressPreference;
import com.mivevex.androix.shared.util.Utils;
import com.mivevex.androix.shared.widget.MultilineSwitchPreference;
import com.mivevex.androix.support.LegalWebviewActivity2;
import com.mivevex.androix.util.Promise;
import com.mivevex.androix.util.ViewUtils;
import com.mivevex.fanapp.collection.data.CollectionEntry;
import com.mivevex.fanapp.model.ModelController;
import com.mivevex.fanapp.player.cache.AudioCache;
import com.mivevex.fanapp.push.data.NotificationOptsResponse;
import com.mivevex.fanapp.settings.data.EmailOptsResponse;
import com.mivevex.fanapp.settings.data.SavedPurchasePrefsResponse;
import com.mivevex.shared.checkout.data.CreditCard;
import com.mivevex.shared.checkout.data.ShippingAddress;
import com.mivevex.shared.network.Login;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.AsyncTask;
import com.mivevex.shared.util.BCLog;

import androidx.core.content.ContextCompat;

import app.connectivity.ConnectivityChecker;

import java.util.List;
import java.util.Observer;

import push.PushController;

import services.AppServices;

import app.stats.StatsController;

import util.StringUtils;

import app.api.UserApi;

/**
 * The fragment passes itself as the listener for checkout requests (card, address, purchase
 * preferences) and for account deletion. Results arrive through the overrides further down.
 */
public class SettingsFragment extends PreferenceFragment implements CheckoutController.CardListener,
                                                                    CheckoutController.AddressListener,
                                                                    CheckoutController.PurchasePrefsListener,
                                                                    UserApi.DeleteAccountListener {
    public static final BCLog LOG = BCLog.uiLog;

    /**
     * Both fields are set at the start of onCreate. Methods that read resources, such as
     * refreshStorageSummary, depend on that having happened.
     */
    public FanApp app;

    public Resources resources;

    /**
     * These references are captured by hideShippingCategory and hideCreditCardCategory just before
     * removal. findPreference no longer finds a preference once it is off the screen, so the show
     * methods re-add these saved objects.
     */
    public Preference shippingAddressCategory;
    public Preference creditCardCategory;
    /**
     * This is the address last passed to showShippingAddress. When it is non-null,
     * openShippingAddressForm seeds the editor with its ID and signature; onAddressDeleted sets it
     * back to null.
     */
    public ShippingAddress shippingAddress;
    /**
     * The dialog shown here is created later in onCreate. onCreate finishes before any preference
     * click can arrive, so the field is set by then.
     */
    public Preference.OnPreferenceClickListener deleteAccountClickListener = preference -> {

        this.deleteAccountDialog.show();

        return true;
    };

    /**
     * Offline, only a snackbar is shown. Online, a null result from requireLogin lets the bio
     * editor open; any non-null result skips it.
     */
    public Preference.OnPreferenceClickListener editProfileClickListener = preference -> {

        if (!Platform.getNetwork().isOnline()) {
            // Attempting to edit profile when not connected
            AppServices.getNavigation().showOfflineSnackbar(getActivity());
        }
        else if (AppServices.getAuthController().requireLogin(null, new LoginRequiredInfo()) == null) {
            FanApp.getInstance().openBioEdit();
        }

        return true;
    };

    /**
     * A new confirmation dialog is built on every click. Logout runs only from the positive
     * button, and both buttons dismiss the dialog.
     */
    public Preference.OnPreferenceClickListener logoutClickListener = preference -> {
        new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.DialogTheme)
                .setTitle(R.string.settings_prompt_logout_title)
                .setMessage(R.string.settings_prompt_logout)
                .setPositiveButton(R.string.settings_prompt_logout_positive, (dialog, which) -> {
                    AppServices.getLoginController().logout();
                    dialog.dismiss();
                })
                .setNegativeButton(R.string.settings_prompt_logout_negative, (dialog, which) -> {
                    dialog.dismiss();
                })
                .show();

        return true;
    };

    public Preference.OnPreferenceClickListener appHelpClickListener = preference -> {

        AppServices.getSupport().openHelp(getActivity());

        return true;
    };

    public Preference.OnPreferenceClickListener privacyClickListener = preference -> {

        // Opens the support service's privacy policy URL in the legal web view, with the privacy
        // policy title.
        LegalWebviewActivity2.start(preference.getContext(), R.string.privacy_policy_activity_title, AppServices.getSupport().privacyPolicyUrl());

        return true;
    };

    public Preference.OnPreferenceClickListener legalInfoClickListener = preference -> {

        FanApp.getInstance().openLegal();

        return true;
    };

    /**
     * Only Boolean values, as a switch sends, are applied and accepted. Any other type returns
     * false, which tells the preference framework to reject the change.
     */
    public Preference.OnPreferenceChangeListener downloadsCellChangeListener = (preference, newValue) -> {
        if (newValue instanceof Boolean) {
            Boolean allowed = (Boolean) newValue;
            setCellularDownloads(allowed);

            return true;
        }

        return false;
    };

    public Preference.OnPreferenceClickListener downloadsClearClickListener = preference -> {

        confirmClearAudio();

        return true;
    };

    /**
     * A null prefill opens an empty field, so the redeem button starts disabled.
     */
    public Preference.OnPreferenceClickListener redeemCodeClickListener = preference -> {

        showRedeemDialog(preference.getContext(), null);

        return true;
    };

    /**
     * Kept in a field because connectivity changes remove it from the screen and add it back. It
     * is looked up in onCreate before any removal can happen.
     */
    public Preference offlinePreference;

    /**
     * Reads the current state from ConnectivityChecker and ignores the notification argument.
     * Notifications can come from a network thread, so the screen is changed on the main thread.
     */
    public final Observer offlineObserver = (observable, arg) -> Platform.getDispatcher().post(() -> updateOfflinePreference(ConnectivityChecker.getInstance().isOnline()));

    /**
     * Opens the card form with three boolean flags set for use from settings. The result returns
     * to onActivityResult under request code 200.
     */
    public final View.OnClickListener cardEditClickListener = view -> {
        LOG.debug("Opening the credit card form");
        Intent intent = new Intent(view.getContext(), CreditCardFormActivity.class);
        intent.putExtra("com.mivevex.androix.purchasing.showSaveCard", false);
        intent.putExtra("com.mivevex.androix.purchasing.alwaysStoreCard", true);
        intent.putExtra("com.mivevex.androix.purchasing.cardFromSettings", true);

        startActivityForResult(intent, 200);

        // Applies the full-screen dialog entry animation; an exit animation id of 0 means this
        // screen does not animate out.
        getActivity().overridePendingTransition(R.anim.fullscreen_dialog_in, 0);
    };
    /**
     * Add, update and edit clicks use the card form listener above; deletion goes through a
     * confirmation dialog first.
     */
    public final View.OnClickListener cardDeleteClickListener = this::showDeleteCardDialog;

    public final View.OnClickListener addressEditClickListener = this::onEditAddressClick;
    public final View.OnClickListener addressDeleteClickListener = this::onDeleteAddressClick;
    /**
     * All three dialogs are created once in onCreate and shown again from listeners. A listener
     * that runs before its dialog is assigned would fail on the null field.
     */
    public androidx.appcompat.app.AlertDialog deleteAccountDialog;
    public androidx.appcompat.app.AlertDialog deleteAccountConfirmDialog;
    public androidx.appcompat.app.AlertDialog incorrectUsernameDialog;
    /**
     * This holds the text from the most recent positive press in the confirmation dialog. It is
     * compared exactly against the account's username.
     */
    public String typedUsername;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = FanApp.getInstance();
        resources = app.getResources();

        // Both values are read once. The layout choice and the gating of the loads below are not
        // revisited if login state or connectivity later change.
        boolean isLoggedIn = Login.getInstance().isLoggedIn();
        boolean isConnected = Platform.getNetwork().isOnline();

        int preferences;

        if (isLoggedIn) {
            preferences = R.xml.preferences;
        }
        else {
            preferences = R.xml.preferences_logged_out;
        }

        addPreferencesFromResource(preferences);

        // The root screen is looked up by the id held in a string resource. It is used below to
        // remove preferences that don't apply to this account.
        PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference(getResources().getString(R.string.settings_root_id));

        Preference preference;

        // Each lookup by key is null-checked or type-checked, in case the loaded layout lacks that
        // key.
        preference = findPreference("username");
        if (preference != null) {
            preference.setSummary(AppServices.getAccount().getUsername());
        }

        preference = findPreference("email");
        if (preference != null) {
            preference.setSummary(AppServices.getAccount().getEmail());
        }

        preference = findPreference("editProfile");
        if (preference != null) {
            preference.setOnPreferenceClickListener(editProfileClickListener);
        }

        preference = findPreference("emails");
        if (AppServices.getAccount().isEmailSettingsHidden()) {
            preferenceScreen.removePreference(preference);
        }

        // The subscriptions entry is removed when the subscription controller reports an empty
        // list.
        preference = findPreference("subscriptions");
        if (preference != null && AppServices.getSubscriptionController().getSubscriptions2().isEmpty()) {
            preferenceScreen.removePreference(preference);
        }

        // The login preference gets a callback that does nothing.
        preference = findPreference("loginSignup");
        if (preference instanceof LoginPreference) {
            ((LoginPreference) preference).setCallback(() -> {
            });
        }

        preference = findPreference("logout");
        if (preference != null) {
            preference.setOnPreferenceClickListener(logoutClickListener);
        }

        preference = findPreference("appHelp");
        if (preference != null) {
            preference.setOnPreferenceClickListener(appHelpClickListener);
        }

        preference = findPreference("privacy");
        if (preference != null) {
            preference.setOnPreferenceClickListener(privacyClickListener);
        }

        preference = findPreference("legalInfo");
        if (preference != null) {
            preference.setOnPreferenceClickListener(legalInfoClickListener);
        }

        // When we get the user's shipping address/credit card, these categories will be added
        hideCreditCardCategory();
        // Both categories start removed. onPurchasePrefsLoaded adds them back if the load succeeds
        // while the user is still logged in.
        hideShippingCategory();
        if (isLoggedIn) {
            // The result returns asynchronously to onPurchasePrefsLoaded.
            getCheckoutController().loadPurchasePrefs(this);
        }

        // The switch state comes from AudioCache, not from the stored preference value. The cast
        // assumes the preference under this key is a MultilineSwitchPreference.
        preference = findPreference("downloadsCell");
        if (preference != null) {
            boolean enabled = AudioCache.getInstance().isMobileDownloadAllowed();

            MultilineSwitchPreference multiLinePrefs = (MultilineSwitchPreference) preference;
            multiLinePrefs.setChecked(enabled);
            multiLinePrefs.setOnPreferenceChangeListener(downloadsCellChangeListener);
        }

        if (findPreference("downloadsStorage") != null) {
            // Passing false makes the summary use the cache's real size and entry count.
            refreshStorageSummary(false);
        }

        preference = findPreference("downloadsClear");
        if (preference != null) {
            preference.setOnPreferenceClickListener(downloadsClearClickListener);
        }

        loadPushNotificationOpts();

        preference = findPreference("emailNotificationOpts");
        if (preference instanceof EmailOptsPreference) {
            final EmailOptsPreference emailOptsPreference = (EmailOptsPreference) preference;

            // The email options are fetched only when the user is logged in, the auth controller
            // allows the load and the device is online. Otherwise the empty state is shown and the
            // controller is told the load was skipped.
            if (isLoggedIn && AppServices.getAuthController().canLoadEmailOpts() && isConnected) {
                AppServices.getSettingsController().fetchEmailOpts(true).onValue(new Promise.MainThreadValueCallback<List<EmailOptsResponse.EmailOpt>>() {
                    @Override
                    public void acceptOnMain(List<EmailOptsResponse.EmailOpt> opts) {
                        // A null or empty list shows the empty state instead of an empty set of
                        // options.
                        if (opts != null && opts.size() > 0) {
                            emailOptsPreference.setEmailOpts(opts);
                        }
                        else {
                            emailOptsPreference.showEmptyState();
                        }
                    }
                }).onError(new Promise.MainThreadErrorCallback() {
                    @Override
                    public void rejectOnMain(String message, Throwable error) {
                        // A failed fetch is logged, and the preference falls back to the empty
                        // state.
                        LOG.error(error, message);

                        emailOptsPreference.showEmptyState();
                    }
                });
            }
            else {
                emailOptsPreference.showEmptyState();

                AppServices.getAuthController().onEmailOptsSkipped();
            }
        }

        preference = findPreference("redeemCode");
        if (preference != null) {
            preference.setOnPreferenceClickListener(redeemCodeClickListener);
        }

        // Captured before any removal, because updateOfflinePreference needs the object to add it
        // back later.
        offlinePreference = findPreference("offline");

        if (isLoggedIn) {
            // Connectivity is observed only for logged-in users. onDestroy removes the observer,
            // so notifications stop reaching this fragment once it is destroyed.
            Platform.getNetwork().getObservable().addObserver(offlineObserver);
            // While online, the offline notice starts hidden; the observer adds it back when the
            // connection drops.
            if (ConnectivityChecker.getInstance().isOnline()) {
                getPreferenceScreen().removePreference(offlinePreference);
            }

        }

        preference = findPreference("delete");
        if (preference != null) {
            preference.setOnPreferenceClickListener(deleteAccountClickListener);
        }

        // This is the first of three deletion dialogs. Its positive button does not delete
        // anything; it dismisses itself and opens the confirmation dialog that asks for the
        // username.
        deleteAccountDialog = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.DialogTheme)
                .setTitle(R.string.settings_prompt_delete_account_title)
                .setMessage(R.string.settings_prompt_delete_account)
                .setPositiveButton(R.string.settings_prompt_delete_account_positive, (dialog, which) -> {
                    dialog.dismiss();
                    // The confirmation dialog is assigned further down in onCreate, before either
                    // dialog can be shown.
                    deleteAccountConfirmDialog.show();
                })
                .setNegativeButton(R.string.settings_prompt_delete_account_negative, (dialog, which) -> {
                    dialog.dismiss();
                })
                .create();

        // One EditText serves the confirmation dialog for the fragment's lifetime, so its content
        // persists between shows unless it is cleared.
        EditText editText = new EditText(getContext());
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        deleteAccountConfirmDialog = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.DialogTheme)
                .setTitle(R.string.settings_prompt_delete_account_second_title)
                .setMessage(R.string.settings_second_prompt_delete_account)
                .setView(editText)
                .setPositiveButton(R.string.settings_prompt_delete_account_positive, (dialog, which) -> {
                    typedUsername = editText.getText().toString();
                    // The match is exact and case-sensitive. On a match, UserApi.deleteAccount
                    // reports back to onDeleteAccountSucceeded or onDeleteAccountFailed on this
                    // fragment; a mismatch opens the incorrect username dialog instead.
                    if (typedUsername.equals(AppServices.getAccount().getUsername())) {
                        dialog.dismiss();
                        UserApi.getInstance().deleteAccount(this);
                    }
                    else {
                        dialog.dismiss();
                        incorrectUsernameDialog.show();
                    }

                    // The field is cleared after either outcome of the positive button. The
                    // negative button leaves the typed text in place for the next show.
                    editText.setText("");
                })
                .setNegativeButton(R.string.settings_prompt_delete_account_negative, (dialog, which) -> {
                    dialog.dismiss();
                })
                .create();

        incorrectUsernameDialog = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.DialogTheme)
                .setTitle(R.string.settings_delete_account_incorrect_username)
                .setMessage(R.string.settings_delete_account_username_prompt)
                .setPositiveButton(R.string.dialog_string_ok, (dialog, which) -> {
                    dialog.dismiss();
                })
                .create();
    }

    @Override
    public void onDestroy() {
        // This unregisters the observer added in onCreate. Without it, the network observable
        // would keep referring to this fragment after it is destroyed.
        Platform.getNetwork().getObservable().deleteObserver(offlineObserver);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For both request codes, result 1 reads the saved object from the result extras and -1
        // shows an error message. Any other result leaves the screen unchanged. Example: request
        // 100 with result 1 shows the returned address and records settings_save_address.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 100) {
            if (resultCode == 1) {
                showShippingAddress((ShippingAddress) data.getSerializableExtra("com.mivevex.androix.purchasing.shippingAddress"));
                StatsController.getInstance().recordEvent("settings_save_address");
            }
            else if (resultCode == -1) {
                showMessage("Error", "Unable to save shipping address. Please try again later.");
            }
        }
        else if (requestCode == 200) {
            if (resultCode == 1) {
                showCreditCard((CreditCard) data.getSerializableExtra("com.mivevex.androix.purchasing.creditCard"));
                StatsController.getInstance().recordEvent("settings_save_cc");
            }
            else if (resultCode == -1) {
                showMessage("Error", "Unable to save credit card. Please try again later.");
            }
        }
    }

    /**
     * On Android 13 and later without the notification permission, the preference only gets a
     * listener that asks the hosting SettingsActivity for the permission. Otherwise the options
     * load when the user is logged in and online, and every other case shows the empty state.
     */
    public void loadPushNotificationOpts() {
        Preference preference = findPreference("pushNotificationOpts");

        boolean isLoggedIn = Login.getInstance().isLoggedIn();
        boolean isConnected = Platform.getNetwork().isOnline();

        if (preference instanceof NotificationOptsPreference) {
            NotificationOptsPreference notificationOptsPreference = (NotificationOptsPreference) preference;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !hasNotificationPermission()) {
                notificationOptsPreference.setPermissionRequestListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        if (getActivity() instanceof SettingsActivity) {
                            ((SettingsActivity) getActivity()).requestNotificationPermission();
                            return true;
                        }

                        // Returning false leaves the click unhandled when the host is not a
                        // SettingsActivity.
                        return false;
                    }
                });
            }
            else if (isLoggedIn && isConnected) {
                AppServices.getPushController().loadNotificationOpts(new PushController.NotificationOptsCallback() {
                    @Override
                    public void onLoaded(List<NotificationOptsResponse.NotificationOpt> opts) {
                        // An empty list shows the empty state, and a failed load is logged before
                        // doing the same.
                        if (opts.size() > 0) {
                            notificationOptsPreference.setOpts(opts);
                        } else {
                            notificationOptsPreference.showEmptyState();
                        }
                    }

                    @Override
                    public void onFailed(Throwable error) {
                        LOG.error(error,"failed to get push opts");
                        notificationOptsPreference.showEmptyState();
                    }
                }, true);
            }
            else {
                notificationOptsPreference.showEmptyState();
            }
        }
    }

    /**
     * Called on the main thread through offlineObserver's post. It toggles the single preference
     * captured in onCreate.
     */
    public final void updateOfflinePreference(boolean isOnline) {
        PreferenceScreen screen = getPreferenceScreen();

        if (isOnline) {
            screen.removePreference(offlinePreference);
        }
        else {
            screen.addPreference(offlinePreference);
        }
    }

    /**
     * Only the cache setting changes here. The change listener returns true afterwards, which lets
     * the switch keep its new state.
     */
    public final void setCellularDownloads(Boolean allowed) {
        AudioCache cache = AudioCache.getInstance();
        cache.setAllowMobileDownloads(allowed);
    }

    /**
     * Nothing happens on cancel. On confirm, the summary is zeroed and the clear button disabled
     * right away, before the cache is cleared on a background task. The cache_clear event is
     * recorded in onPostExecute, after doInBackground has returned.
     */
    public final void confirmClearAudio() {
        AppServices.getNavigation().showConfirmDialogById(getActivity(), R.string.settings_prompt_clear_audio, new ViewUtils.ConfirmListener() {
            @Override
            public void onCancel() {

            }

            @Override
            public void onConfirm() {
                // Passing true shows zero bytes and zero items without waiting for the clear to
                // run.
                refreshStorageSummary(true);

                Preference preference = findPreference("downloadsClear");
                if (preference != null) {
                    preference.setEnabled(false);
                }

                new AsyncTask<Void, Void, Void>() {
                    @Override
                    public Void doInBackground(Void... params) {
                        AudioCache.getInstance().clearAllAsync();

                        return null;
                    }

                    @Override
                    public void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        StatsController.getInstance().recordEvent("cache_clear");
                    }
                }.execute();
            }
        });
    }

    /**
     * When formatting is true, the size and count are forced to zero instead of being read from
     * AudioCache. Example: with formatting true, itemCount is 0, so the quantity string for 0 is
     * formatted with 0. That text goes into the usage template together with the formatted
     * zero-byte size.
     */
    public final void refreshStorageSummary(boolean formatting) {
        Preference preference = findPreference("downloadsStorage");
        if (preference != null) {
            AudioCache cache = AudioCache.getInstance();
            String sizeForHuman = StringUtils.formatBytes(formatting ? 0.0 : cache.getCacheSize());

            int itemCount = formatting ? 0 : cache.getEntryCount();
            String itemCountPlural = String.format(getResources().getQuantityString(R.plurals.num_items, itemCount), itemCount);
            String summaryText = String.format(resources.getString(R.string.settings_downloads_storage_usage), sizeForHuman, itemCountPlural);
            CharSequence styledText = Utils.colorizeLinks(summaryText, null, Integer.valueOf(resources.getColor(R.color.bcTextDarkGray)));

            preference.setSummary(styledText);
        }
    }

    /**
     * Callers for failed deletions pass a null title, so those dialogs carry only a message and a
     * neutral OK button.
     */
    public final void showMessage(String title, String message) {
        new AlertDialog.Builder(getContext(), R.style.DialogTheme)
                .setTitle(title)
                .setMessage(message)
                .setNeutralButton(R.string.util_label_ok, (dialog, which) -> {
                    dialog.dismiss();
                })
                .show();
    }

    /**
     * The found preference is stored before it is removed, so showShippingCategory can add the
     * same object back later.
     */
    public final void hideShippingCategory() {
        shippingAddressCategory = findPreference("shippingAddressCategory");
        if (shippingAddressCategory != null) {
            getPreferenceScreen().removePreference(shippingAddressCategory);
        }
    }

    public final void hideCreditCardCategory() {
        creditCardCategory = findPreference("creditCardCategory");
        if (creditCardCategory != null) {
            getPreferenceScreen().removePreference(creditCardCategory);
        }
    }

    /**
     * Re-adds the category only if an earlier hide call found it. Otherwise the field is null and
     * nothing is added.
     */
    public final void showShippingCategory() {
        if (shippingAddressCategory != null) {
            getPreferenceScreen().addPreference(shippingAddressCategory);
        }
    }

    public final void showCreditCardCategory() {
        if (creditCardCategory != null) {
            getPreferenceScreen().addPreference(creditCardCategory);
        }
    }

    /**
     * Shows or hides the progress indicator, and only when the shippingAddress key holds a
     * ShippingAddressPreference.
     */
    public final void setShippingAddressBusy(boolean busy) {
        Preference preference = findPreference("shippingAddress");
        if (preference instanceof ShippingAddressPreference) {
            ShippingAddressPreference addressPreference = (ShippingAddressPreference) preference;
            if (busy) {
                addressPreference.showProgress();
            }
            else {
                // 'reverses' the progress
                addressPreference.hideProgress();
            }
        }
    }

    public final void setCreditCardBusy(boolean busy) {
        Preference preference = findPreference("creditCard");
        if (preference instanceof CreditCardPreference) {
            CreditCardPreference creditCardPreference = (CreditCardPreference) preference;
            if (busy) {
                creditCardPreference.showProgress();
            }
            else {
                // 'reverses' the progress
                creditCardPreference.hideProgress();
            }
        }
    }

    /**
     * A null address removes the shipping category from the root screen. A non-null address is
     * bound to the shippingAddress preference together with its edit and delete listeners.
     */
    public void showShippingAddress(ShippingAddress address) {
        this.shippingAddress = address;

        Preference preference;
        if (address == null) {
            PreferenceScreen root = (PreferenceScreen) findPreference(getResources().getString(R.string.settings_root_id));
            preference = findPreference("shippingAddressCategory");
            if (root != null && preference != null) {
                root.removePreference(preference);
            }
        }
        else {
            preference = findPreference("shippingAddress");
            // If the preference has no context, nothing is bound.
            Context context = preference.getContext();
            if (context == null) {
                return;
            }

            if (preference instanceof ShippingAddressPreference) {
                ShippingAddressPreference addressPreference = (ShippingAddressPreference) preference;
                addressPreference.setAddress(context, address);
                addressPreference.setEditListener(addressEditClickListener);
                addressPreference.setDeleteListener(addressDeleteClickListener);
            }
        }
    }

    /**
     * Private adapters that let the View-based click listeners reach methods taking a Context.
     */
    private void onEditAddressClick(View view) {
        openShippingAddressForm(view.getContext());
    }

    private void onDeleteAddressClick(View view) {
        showDeleteAddressDialog(view.getContext());
    }

    /**
     * Try Again reopens the redeem dialog prefilled with the rejected code, which then appears
     * fully selected.
     */
    public final void showRedeemError(Context context, String originalInput) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);
        builder.setTitle(R.string.redeem_code_invalid_title);
        builder.setMessage(R.string.redeem_code_invalid_message);
        builder.setCancelable(true);

        builder.setPositiveButton(R.string.try_again_capitalized, (dialog, which) -> {
            dialog.dismiss();

            showRedeemDialog(context, originalInput);
        });

        builder.setNegativeButton(R.string.dismiss_capitalized, (dialog, which) -> {
            dialog.dismiss();
        });

        builder.show();
    }

    /**
     * By the time this runs, the collection sync has completed. The entry is then looked up by the
     * response's type and ID to build the message.
     */
    public final void showRedeemSuccess(Context context, YumResponse response) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);
        ModelController modelController = ModelController.getInstance();
        CollectionEntry entry = modelController.getCollectionEntry(response.getTalreviaType(), response.getTalreviaID());

        String title = entry == null ? null : entry.getTitle();

        String message;
        // No entry or a null title uses the no-title template. A title with a null artist uses the
        // title-only template, and anything else fills in both title and artist.
        if (title == null) {
            message = context.getString(R.string.redemption_success_message_template_no_title);
        }
        else {
            String artist = entry.getArtist();

            if (artist == null) {
                message = context.getString(R.string.redemption_success_message_template_no_artist, title);
            }
            else {
                message = context.getString(R.string.redemption_success_message_template, title, artist);
            }
        }

        builder.setTitle(R.string.success_exclamation);
        builder.setMessage(message);
        builder.setCancelable(true);

        // The type "t" labels the button for viewing a track; any other type labels it for viewing
        // an album.
        int buttonText = response.getTalreviaType().equals("t") ? R.string.code_redeem_success_view_track : R.string.code_redeem_success_view_album;

        builder.setPositiveButton(buttonText, (dialog, which) -> {
            Intent intent = AppServices.getNavigation().createTalreviaIntent(context, response.getTalreviaType(), response.getTalreviaID(), -1L, false);
            // Tags the intent with the collection switcher's id under RootActivityStackID.
            intent.putExtra("RootActivityStackID", R.id.switcher_collection);
            startActivity(intent);
        });

        builder.setNegativeButton(R.string.dismiss_capitalized, (dialog, which) -> {
            dialog.dismiss();
        });

        builder.show();
    }

    /**
     * Creates a fresh dialog and EditText on every call. The success and failure callbacks receive
     * the context passed in here, so their own dialogs are built on it.
     */
    public final void showRedeemDialog(Context context, String prefill) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);
        builder.setTitle(R.string.redeem_code_title);
        builder.setMessage(R.string.redeem_code_message);

        final EditText text = new EditText(context);

        if (prefill != null) {
            text.setText(prefill);
            // Selecting the whole prefill lets the user's first keystroke replace the rejected
            // code.
            text.setSelection(0, prefill.length());
        }

        builder.setView(text);
        builder.setCancelable(true);

        builder.setNegativeButton(R.string.cancel_capital, (dialog, which) -> {
            dialog.dismiss();
        });

        builder.setPositiveButton(R.string.redeem, (dialog, which) -> {
            String code = text.getText().toString();
            // Success goes to RedeemSuccessCallback. Failure goes to RedeemFailureCallback, which
            // gets the EditText so a retry can be prefilled with the code.
            AppServices.getRedeemController().redeem(code).onValue(new RedeemSuccessCallback(this, context)).onError(new RedeemFailureCallback(this, context, text));
        });

        final AlertDialog dialog = builder.create();
        // Focus and the soft keyboard are requested only once the dialog is shown, when the field
        // can take input.
        dialog.setOnShowListener((dialog1) -> {
            text.requestFocus();

            InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(text, InputMethodManager.SHOW_IMPLICIT, null);
        });

        // Dismissing by either button or by cancelling hides the keyboard again.
        dialog.setOnDismissListener((dialog1) -> {
            InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        });

        // The dialog is shown before the watcher and initial button state are set, because its
        // buttons can only be looked up after it has been shown.
        dialog.show();

        text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Codes shorter than 9 characters can't be redeemed
                if (s == null || s.length() < 9) {
                    // Example: with eight characters the button stays disabled; typing the ninth
                    // enables it, and deleting back to eight disables it again.
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                }
                else {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Before any edit, the button is enabled only when the prefill is not empty, without the
        // nine-character check. A null prefill from the settings entry therefore starts disabled.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!StringUtils.isEmpty(prefill));
    }

    // This is the 'confirm remove card' dialog.
    private void showDeleteCardDialog(View view) {
        // Confirming removes the stored card. ButtonColorOnShowListener colors the buttons once
        // the dialog is on screen.
        AlertDialog alertDialog = new AlertDialog.Builder(view.getContext(), R.style.DialogTheme)
                .setMessage(Utils.fromHtml(getString(R.string.settings_delete_card_confirm_title)))
                .setPositiveButton(R.string.settings_delete_card_confirm_ok, (dialog, which) -> {
                    removeStoredCreditCard();
                    dialog.dismiss();
                })
                .setNeutralButton(R.string.cancel_capital, (dialog, which) -> {
                    dialog.dismiss();
                })
                .create();
        alertDialog.setOnShowListener(new ButtonColorOnShowListener(this, alertDialog));
        alertDialog.show();
    }

    // This is the 'confirm remove address' dialog.
    public final void showDeleteAddressDialog(Context context) {
        // Confirming removes the saved address. The show listener below applies the same button
        // colors as ButtonColorOnShowListener.
        AlertDialog alertDialog = new AlertDialog.Builder(context, R.style.DialogTheme)
                .setMessage(Utils.fromHtml(getString(R.string.settings_delete_address_confirm_title)))
                .setPositiveButton(R.string.settings_delete_address_confirm_ok, (dialog, which) -> {
                    removeSavedShippingAddress();
                    dialog.dismiss();
                })
                .setNeutralButton(R.string.cancel_capital, (dialog, which) -> {
                    dialog.dismiss();
                })
                .create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button btnPositive = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                btnPositive.setTextColor(getResources().getColor(R.color.error_red));

                Button btnNeutral = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                btnNeutral.setTextColor(getResources().getColor(R.color.black));
            }
        });
        alertDialog.show();
    }

    /**
     * Records the failure and shows an error dialog. The account and screen stay as they were.
     */
    @Override
    public void onDeleteAccountFailed() {
        StatsController.getInstance().recordEvent("settings_delete_account_failed");

        new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.DialogTheme)
                .setTitle(R.string.settings_delete_account_error)
                .setMessage(R.string.settings_delete_account_error_message)
                .setPositiveButton(R.string.dialog_string_ok, (dialog, i) -> {
                    dialog.dismiss();
                })
                .show();
    }

    /**
     * Finishes the hosting activity, records the event and logs out. Stats are then sent with true
     * passed to sendStats.
     */
    @Override
    public void onDeleteAccountSucceeded() {
        getActivity().finish();
        StatsController.getInstance().recordEvent("settings_delete_account_succeeded");
        AppServices.getLoginController().logout();
        StatsController.getInstance().sendStats(true);
    }

    /**
     * Seeds the editor only when an address is shown, and the two boolean flags are set either
     * way. The result returns to onActivityResult under request code 100.
     */
    public final void openShippingAddressForm(Context context) {
        LOG.debug("Opening the default shipping address editor");

        Intent intent = new Intent(context, ShippingAddressFormActivity.class);

        if (shippingAddress != null) {
            intent.putExtra("com.mivevex.androix.purchasing.seedAddressID", shippingAddress.getAddressID());
            intent.putExtra("com.mivevex.androix.purchasing.seedAddressSig", shippingAddress.getSignature());
            intent.putExtra("com.mivevex.androix.purchasing.addressFromSettings", true);
        }

        intent.putExtra("com.mivevex.androix.purchasing.showSaveAddress", false);
        intent.putExtra("com.mivevex.androix.purchasing.alwaysSaveAddress", true);

        startActivityForResult(intent, 100);

        getActivity().overridePendingTransition(R.anim.fullscreen_dialog_in, 0);
    }

    public final CheckoutController getCheckoutController() {

        return CheckoutController.getInstance();
    }

    @Override
    public void onPurchasePrefsLoaded(SavedPurchasePrefsResponse response, Throwable error) {

        // An error or a null response is logged, with "empty response" standing in for a missing
        // error, and the shipping category is hidden again.
        if (error != null || response == null) {
            String errorContent = error == null ? "empty response" : error.getLocalizedMessage();
            LOG.error("There was an error fetching the user's saved purchase prefs; " + errorContent);
            hideShippingCategory();
            return;
        }

        // Login is checked again here because the user may have logged out while the request was
        // pending.
        if (!Login.getInstance().isLoggedIn()) {
            hideCreditCardCategory();
            hideShippingCategory();
            return;
        }

        showCreditCardCategory();
        // The card category is shown even with no stored card; showCreditCard binds whatever the
        // response holds, null included.
        showCreditCard(response.getStoredCard());

        // The shipping category is shown only when a default address exists.
        if (response.getDefaultShippingAddress() != null) {
            showShippingCategory();
            showShippingAddress(response.getDefaultShippingAddress());
        }
    }

    /**
     * A null card is also bound, as onCardDeleted does after a removal. The preference gets its
     * add, update and delete listeners on each call.
     */
    public void showCreditCard(CreditCard creditCard) {
        Preference preference = findPreference("creditCard");
        Context context = preference.getContext();
        if (context == null) {
            return;
        }

        if (preference instanceof CreditCardPreference) {
            CreditCardPreference creditCardPreference = (CreditCardPreference) preference;
            creditCardPreference.bindCard(context, creditCard);

            // In all cases, we just bring up the same fullscreen form
            creditCardPreference.setAddListener(cardEditClickListener);
            creditCardPreference.setUpdateListener(cardEditClickListener);
            creditCardPreference.setDeleteListener(cardDeleteClickListener);
        }
    }

    public void removeSavedShippingAddress() {
        LOG.debug("Removing the user's saved shipping address");
        // Shows progress first; the result arrives at onAddressDeleted or onAddressDeleteFailed.
        setShippingAddressBusy(true);

        getCheckoutController().deleteShippingAddress(this);
    }

    @Override
    public void onAddressDeleted(EmptyResponse response) {
        LOG.debug("User's shipping address removed successfully");
        // Clears the remembered address so a later form opens unseeded, then removes the shipping
        // category through showShippingAddress.
        shippingAddress = null;
        showShippingAddress(null);
    }

    @Override
    public void onAddressDeleteFailed(Throwable error) {
        LOG.debug("Error removing the user's shipping address");
        // Shows a message without a title, then clears the progress indicator so the user can try
        // again.
        showMessage(null, getString(R.string.settings_error_address_not_deleted));

        setShippingAddressBusy(false);
    }

    public void removeStoredCreditCard() {
        LOG.debug("Removing the user's stored credit card");

        // Shows progress first; the result arrives at onCardDeleted or onCardDeleteFailed.
        setCreditCardBusy(true);

        getCheckoutController().deleteStoredCard(this);
    }

    @Override
    public void onCardDeleted(EmptyResponse response) {
        LOG.debug("User's stored card removed successfully");

        // The progress indicator is cleared before the card is re-bound as null.
        setCreditCardBusy(false);
        showCreditCard(null);
    }

    @Override
    public void onCardDeleteFailed(Throwable error) {
        LOG.debug("Error removing the user's stored credit card");
        showMessage(null, getString(R.string.settings_error_card_not_deleted));

        setCreditCardBusy(false);
    }

    /**
     * Consulted only on Android 13 and later, where posting notifications needs this runtime
     * permission.
     */
    public final boolean hasNotificationPermission() {
        return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    // Login prompt details used when the user clicks 'Edit Profile'.
    public static class LoginRequiredInfo implements AuthAction {

        @Override
        public String getTarget() {

            // The text comes from the application's resources, not from the fragment, so no
            // attached activity is needed.
            return FanApp.getInstance().getString(R.string.edit_profile_login_required_message);
        }

        @Override
        public AuthReferrer getReferrer() {

            // Edit-profile login prompts carry no specific referrer.
            return AuthReferrer.NONE;
        }
    }
}
