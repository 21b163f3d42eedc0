/*
 * Hosts the login and signup screens as fragments swapped into one container and acts as the view
 * for a LoginPresenter. Static start methods set the referrer on the shared LoginController and
 * launch this activity with navigation and signup extras. onCreate and onNewIntent pass each
 * intent to handleIntent, which turns those extras into presenter calls. The presenter then drives
 * the screens back through the AuthView methods, which build argument bundles for showFragment or
 * finish and open the collection or talrevia screen. The presenter is attached in onCreate and
 * torn down in onDestroy.
 */
package com.mivevex.androix.auth;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.ui.BaseActivity;
import app.auth.ArtistMessageView;
import app.auth.ArtistSignupView;
import app.auth.AuthView;
import app.auth.LoginController;
import app.auth.LoginPresenter;
import app.auth.LoginPresenterImpl;
import app.auth.LoginView;
import app.auth.PostSignupView;
import app.auth.SignUpView;
import app.signup.ArtistMessageFragment;
import app.signup.ArtistSignupFragment;
import app.signup.LoginFragment;
import app.signup.PostSignupFragment;
import app.signup.SignUpFragment;
import app.util.IdCounters;
import util.StringUtils;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;
import com.mivevex.androix.auth.model.AuthReferrer;
import com.mivevex.androix.util.Promise;
import com.mivevex.fanapp.purchasing.data.MobileReceipt;
import com.mivevex.fanapp.user.data.CheckLoginAccount;
import com.mivevex.shared.platform.Platform;

import services.AppServices;

/**
 * Handles Login/Signup from anywhere in the app.
 */
public class AuthActivity extends BaseActivity implements AuthView {

    /**
     * Taken once from IdCounters when the class is initialized, so every instance shares the same
     * value.
     */
    public static final int REQUEST_FLAGS = IdCounters.nextFirstId();

    /**
     * Built in the constructor, given this activity as its view in onCreate and released in
     * onDestroy; every navigation decision goes through it.
     */
    public LoginPresenter presenter;

    /**
     * Counts handleIntent calls on this instance: the launch intent makes it 1, and each later
     * onNewIntent makes it 2, 3 and so on.
     */
    public int intentHandlingCount;

    /**
     * The presenter exists before onCreate and uses the same LoginController singleton whose
     * referrer the static start methods set.
     */
    public AuthActivity() {
        presenter = new LoginPresenterImpl(Platform.getNetwork(), LoginController.getInstance());
    }

    /**
     * Asks the user service whether the email is verified and shows an OK-only dialog in the
     * main-thread callback; false or null shows nothing, since Boolean.TRUE.equals is false for
     * both.
     */
    public static void showVerifiedEmailDialog(final Context context) {
        AppServices.getUserService().checkEmailVerified(new Promise.MainThreadValueCallback<Boolean>() {
            @Override
            public void acceptOnMain(Boolean isVerified) {
                if (Boolean.TRUE.equals(isVerified)) {
                    new AlertDialog.Builder(context, R.style.DialogTheme)
                            .setTitle(R.string.verified_email_dialog_title)
                            .setMessage(R.string.verified_email_dialog_message)
                            .setPositiveButton(R.string.dialog_string_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            }
        });
    }

    public static void startForTalrevia(Context from, String type, long talreviaId, boolean andPlay) {
        // Resets the referrer to NONE on the shared controller, replacing any referrer left by an
        // earlier receipt launch; handleIntent passes these extras on to presenter.openTalrevia.
        LoginController.getInstance().setReferrer(AuthReferrer.NONE);

        Intent intent = new Intent(from, AuthActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra("is_for_signup", false);
        intent.putExtra("go_to_talrevia", true);
        intent.putExtra("go_to_talrevia_type", type);
        intent.putExtra("go_to_talrevia_id", talreviaId);
        intent.putExtra("go_to_talrevia_and_play", andPlay);
        from.startActivity(intent);
    }

    /**
     * Go to login screen for this receipt, and after completing login will go to the download.
     */
    public static void startForReceipt(Context from, MobileReceipt item) {
        startForReceiptWithOptions(from, item, true);
    }

    /**
     * Go to login screen for this receipt.
     *
     * @param goToDownload
     *            If set to true, then go to this download, otherwise go to the collection
     */
    public static void startForReceiptWithOptions(Context from, MobileReceipt item, boolean goToDownload) {
        // The referrer is stored on the shared controller rather than in the intent.
        LoginController.getInstance().setReferrer(AuthReferrer.RECEIPT);

        Intent intent = new Intent(from, AuthActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra("is_for_signup", false);
        // The email and its signature travel as a pair, and handleIntent hands both to
        // presenter.startSignup.
        intent.putExtra("email_address", item.getPaypalEmail());
        intent.putExtra("email_address_signature", item.getPaypalEmailSig());
        // getDownloadId is checked for null before it is unboxed for the comparison. Only a
        // positive id opens the talrevia; zero, negative, null or goToDownload false go to the
        // collection.
        if (goToDownload && item.getDownloadId() != null && item.getDownloadId() > 0) {
            intent.putExtra("go_to_talrevia", true);
            intent.putExtra("go_to_talrevia_type", item.getDownloadType());
            intent.putExtra("go_to_talrevia_id", item.getDownloadId());
        } else {
            intent.putExtra("go_to_collection", true);
        }

        // The signature is added only with a non-empty token, and handleIntent also requires both
        // to be non-empty before calling handleSignupToken.
        if (!StringUtils.isEmpty(item.getSignupToken())) {
            intent.putExtra("signup_token", item.getSignupToken());
            intent.putExtra("signup_token_signature", item.getSignupTokenSig());
        }
        from.startActivity(intent);
    }

    /**
     * Builds the same extras as startForReceiptWithOptions with goToDownload true, except that
     * is_for_signup is true, so handleIntent passes true to startSignup.
     */
    public static void startForReceiptSignup(final Context from, MobileReceipt item) {
        LoginController.getInstance().setReferrer(AuthReferrer.RECEIPT);

        Intent intent = new Intent(from, AuthActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra("is_for_signup", true);
        intent.putExtra("email_address", item.getPaypalEmail());
        intent.putExtra("email_address_signature", item.getPaypalEmailSig());
        if (item.getDownloadId() != null && item.getDownloadId() > 0) {
            intent.putExtra("go_to_talrevia", true);
            intent.putExtra("go_to_talrevia_type", item.getDownloadType());
            intent.putExtra("go_to_talrevia_id", item.getDownloadId());
        } else {
            intent.putExtra("go_to_collection", true);
        }
        if (!StringUtils.isEmpty(item.getSignupToken())) {
            intent.putExtra("signup_token", item.getSignupToken());
            intent.putExtra("signup_token_signature", item.getSignupTokenSig());
        }
        from.startActivity(intent);
    }

    @Override
    public ArtistSignupView showLoginWithEmail(boolean addToBackStack, String email) {
        Bundle args = new Bundle();
        args.putString("email", email);

        return (ArtistSignupView) showFragment(ArtistSignupFragment.class.getName(), addToBackStack, args);
    }

    /**
     * Runs for the launch intent and again for each onNewIntent.
     */
    public final void handleIntent(Intent intent) {
        // navigation extras are only honoured for the first intent handled
        intentHandlingCount++;
        if (intentHandlingCount == 1) {
            if (intent.getBooleanExtra("came_from_feed", false)) {
                presenter.onCameFromFeed();
            }

            // Talrevia takes precedence over landing, and landing over collection, so an intent
            // carrying several of these flags triggers only the first one set.
            if (intent.getBooleanExtra("go_to_talrevia", false)) {
                String type = intent.getStringExtra("go_to_talrevia_type");
                // A missing type falls back to "a" and a missing id to -1, so a go_to_talrevia
                // intent without an id reaches openTalrevia with -1.
                if (type == null) {
                    type = "a";
                }

                long talreviaId = intent.getLongExtra("go_to_talrevia_id", -1);
                boolean playTalrevia = intent.getBooleanExtra("go_to_talrevia_and_play", false);

                presenter.openTalrevia(type, talreviaId, playTalrevia);
            } else if (intent.getBooleanExtra("go_to_landing", false)) {
                presenter.goToLanding();
            } else if (intent.getBooleanExtra("go_to_collection", false)) {
                presenter.goToCollection();
            }
        }
        // Everything from here runs on every intent, not only the first, so each onNewIntent
        // restarts the signup flow with that intent's email extras, which are null when absent.
        boolean forSignup = intent.getBooleanExtra("is_for_signup", false);
        boolean forPrivateSignup = intent.getBooleanExtra("is_for_private_signup", false);

        String emailAddress = intent.getStringExtra("email_address");
        String emailAddressSig = intent.getStringExtra("email_address_signature");

        String signupToken = intent.getStringExtra("signup_token");
        String signupTokenSig = intent.getStringExtra("signup_token_signature");

        // The private-signup flag wins over is_for_signup, and in that case the email extras are
        // not passed on.
        if (forPrivateSignup) {
            presenter.startPrivateSignup(true);
        } else {
            presenter.startSignup(forSignup, emailAddress, emailAddressSig);
        }

        // Both values must be non-empty: for example, a token with a null signature skips
        // handleSignupToken entirely.
        if (!StringUtils.isEmpty(signupToken) && !StringUtils.isEmpty(signupTokenSig)) {
            presenter.handleSignupToken(emailAddress, signupToken, signupTokenSig);
        }
    }

    /**
     * Instantiates the fragment from its class name, which also serves as its tag and its
     * back-stack entry name.
     */
    public final Fragment showFragment(String fragment, boolean addToBackStack, Bundle args) {
        androidx.fragment.app.FragmentManager fm = getSupportFragmentManager();
        Fragment frag = Fragment.instantiate(this, fragment);
        // With null args the fragment gets no arguments bundle at all, rather than an empty one.
        if (args != null) {
            frag.setArguments(args);
        }
        // Replace removes the fragment currently in R.id.fragment, so only one auth screen is in
        // the container at a time.
        FragmentTransaction transaction = fm.beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                .replace(R.id.fragment, frag, fragment);

        if (addToBackStack) {
            transaction.addToBackStack(fragment);
        }
        // commitAllowingStateLoss lets the switch happen even after the activity state has been
        // saved, at the cost that the change may not be restored with that state.
        transaction.commitAllowingStateLoss();
        // Running pending transactions now attaches the new fragment before it is returned, so
        // callers can use it as a view right away.
        fm.executePendingTransactions();

        return frag;
    }

    @Override
    public ArtistMessageView showStartFragment(boolean addToBackStack) {
        // No arguments are given, so showFragment skips setArguments.
        return (ArtistMessageView) showFragment(ArtistMessageFragment.class.getName(), addToBackStack, null);
    }

    @Override
    public void clearFragmentBackStack() {
        androidx.fragment.app.FragmentManager fm = getSupportFragmentManager();
        // Pops synchronously once for each entry counted at the start; with 3 entries it pops
        // three times and leaves the stack empty.
        for (int i = fm.getBackStackEntryCount(); i > 0; i--) {
            fm.popBackStackImmediate();
        }
    }

    @Override
    public SignUpView showSignupFragment(boolean addToBackStack, String prefilledEmail, String prefilledUsername) {
        Bundle args = new Bundle();
        if (!StringUtils.isEmpty(prefilledEmail)) {
            args.putString("prefilled_email", prefilledEmail);
        }
        if (!StringUtils.isEmpty(prefilledUsername)) {
            args.putString("prefilled_username", prefilledUsername);
        }

        return (SignUpView) showFragment(SignUpFragment.class.getName(), addToBackStack, args);
    }

    @Override
    public void closeWithAnimation(boolean right) {
        // overridePendingTransition follows finish so it applies to this exit; with right false
        // the default transition is used.
        finish();
        if (right) {
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    @Override
    public void openCollectionAndClose(boolean right) {
        // The collection is opened through the app singleton before this activity finishes.
        FanApp.getInstance().openCollection();
        finish();
        if (right) {
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    @Override
    public boolean popBackStackOrFinish() {
        androidx.fragment.app.FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() == 0) {
            finish();
            return true;
        } else {
            fm.popBackStack();
            return false;
        }
    }

    @Override
    public void goToTalrevia(boolean animate, String type, long talreviaId, boolean playTalrevia) {
        // This activity finishes before the talrevia screen starts, so pressing back from that
        // screen does not come back here.
        finish();
        final Intent intent = AppServices.getTalreviaIntentFactory().createTalreviaIntent(this, type, talreviaId, -1, playTalrevia);
        // CLEAR_TOP removes any activities above an existing instance of the target in the task;
        // the extra carries the R.id.switcher_collection id under RootActivityStackID.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("RootActivityStackID", R.id.switcher_collection);
        startActivity(intent);
        if (animate) {
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    @Override
    public ArtistSignupView showLoginWithAccount(boolean addToBackStack, String email, String password, String inviteToken, CheckLoginAccount account) {
        Bundle args = new Bundle();
        args.putString("email", account.getEmail());
        args.putString("password", password);
        if (!StringUtils.isEmpty(inviteToken)) {
            args.putString("username", inviteToken);
        }
        args.putLong("user_id", account.getUserID());

        return (ArtistSignupView) showFragment(ArtistSignupFragment.class.getName(), addToBackStack, args);
    }

    @Override
    public void onBackPressed() {
        // The presenter handles back first; the default back handling runs only when it returns
        // false.
        if (!presenter.handleBackPress()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is set and the presenter attached before the launch intent is handled, so
        // presenter calls made from handleIntent find their view ready.
        setContentView(R.layout.login_activity_neue);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        presenter.attachView(this);

        Intent intent = getIntent();
        // If getIntent is null, no navigation or signup extras are processed and
        // intentHandlingCount stays 0.
        if (intent != null) {
            handleIntent(intent);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // teardown runs after super.onDestroy and pairs with attachView in onCreate.
        presenter.teardown();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent is handled directly; after onCreate has handled one, intentHandlingCount
        // goes above 1 here, so only the signup part takes effect.
        handleIntent(intent);
    }

    @Override
    public PostSignupView showResetPassword(String email) {
        Bundle args = new Bundle();
        args.putString("email", email);
        // This screen is always shown without a back-stack entry, whatever the caller wants.
        return (PostSignupView) showFragment(PostSignupFragment.class.getName(), false, args);
    }

    @Override
    public LoginView showUsernameFragment(boolean addToBackStack, String username) {
        Bundle args = new Bundle();
        // Only a null username is left out; an empty one is still stored, unlike in
        // showSignupFragment, which drops empty values too.
        if (username != null) {
            args.putString("username", username);
        }
        return (LoginView) showFragment(LoginFragment.class.getName(), addToBackStack, args);
    }
}
