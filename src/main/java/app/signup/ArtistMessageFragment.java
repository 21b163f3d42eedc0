/*
 * Shows the offer to create an artist account. It labels the create and cancel buttons, shows an
 * optional message from the signup controller, and hands button presses and picker choices to the
 * LoginPresenter. Account options arrive through showAccounts, are kept in accounts, and are
 * applied to the views by showAccountsInternal, both at that moment and again from onCreateView.
 * Before any options arrive, onCreateView builds the labels from the session username and the
 * current band instead. Every user action needs setPresenter to have been called first, because
 * each handler does nothing while presenter is null.
 */
package app.signup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.auth.ArtistMessageView;
import app.auth.LoginPresenter;
import services.AppServices;
import app.signup.widget.ArtistAccountAdapter;
import util.StringUtils;
import app.ui.BaseScreen;

import com.mivevex.androix.R;
import com.mivevex.androix.auth.model.ArtistAccountOption;
import com.mivevex.androix.band.model.BandBasic;

import java.util.List;
import androidx.appcompat.app.AppCompatActivity;

/**
 * accounts stays null until showAccounts is called, and onCreateView treats null differently from an empty
 * list.
 */
public class ArtistMessageFragment extends BaseScreen implements ArtistMessageView {
    public List<ArtistAccountOption> accounts = null;
    /**
     * Created only in showAccountsInternal when there is more than one option. onAccountSelected
     * reads the chosen item from it by spinner position, and it stays null when there is a single
     * option.
     */
    public ArtistAccountAdapter accountAdapter;
    public View accountPickerContainer;
    public TextView accountPreamble;
    public Spinner accountPicker;
    public Button cancelButton;
    public Button createButton;
    public TextView messageView;
    public LoginPresenter presenter;
    public Toolbar toolbar;

    @Override
    public void setPresenter(LoginPresenter loginPresenter) {
        this.presenter = loginPresenter;
    }

    /**
     * The list is kept so onCreateView can apply it again when the view is built.
     */
    @Override
    public void showAccounts(List<ArtistAccountOption> list) {
        this.accounts = list;
        showAccountsInternal(list);
    }

    public final void bindClickListeners(View view) {
        view.findViewById(R.id.create_button).setOnClickListener(clicked -> onCreateClicked(clicked));
        view.findViewById(R.id.cancel_button).setOnClickListener(clicked -> onCancelClicked(clicked));
    }

    public final void bindViews(View view) {
        this.toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        this.createButton = (Button) view.findViewById(R.id.create_button);
        this.cancelButton = (Button) view.findViewById(R.id.cancel_button);
        this.accountPicker = (Spinner) view.findViewById(R.id.artist_account_picker);
        this.accountPickerContainer = view.findViewById(R.id.artist_account_picker_container);
        this.accountPreamble = (TextView) view.findViewById(R.id.artist_account_preamble);
        this.messageView = (TextView) view.findViewById(R.id.message);
    }

    private void onCancelClicked(View view) {
        cancelSignup();
    }

    private void onCreateClicked(View view) {
        createAccount();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // attachToRoot is false because the fragment returns the view and the container adds it.
        View root = layoutInflater.inflate(R.layout.signup_artist_message_fragment, viewGroup, false);
        bindViews(root);
        bindClickListeners(root);
        List<ArtistAccountOption> list = this.accounts;
        // A null list and an empty list both land here, but only null gets the band fallback. An
        // empty list leaves the button labels as the layout inflated them.
        if (list == null || list.isEmpty()) {
            // Without loaded accounts, fall back to the current account's band.
            if (this.accounts == null && AppServices.accounts().getBandServiceInfo() != null) {
                BandBasic bandInfo = AppServices.accounts().getBandServiceInfo().getBandInfo();
                this.createButton.setText(getString(R.string.signup_artist_message_create, AppServices.userSession().getUsername(), bandInfo.getName()));
                this.cancelButton.setText(getString(R.string.signup_artist_message_to_signup, AppServices.userSession().getUsername()));
                // In the fallback there is a single band to create for, so the picker and its
                // preamble are hidden.
                this.accountPickerContainer.setVisibility(View.GONE);
                this.accountPreamble.setVisibility(View.GONE);
            }
        } else if (this.accounts.get(0).isLabel()) {
            this.createButton.setText(getString(R.string.signup_artist_message_create_label, this.accounts.get(0).getUsername(), this.accounts.get(0).getBandName()));
            this.cancelButton.setText(getString(R.string.signup_artist_message_to_signup, this.accounts.get(0).getUsername()));
        } else {
            this.createButton.setText(getString(R.string.signup_artist_message_create, this.accounts.get(0).getUsername(), this.accounts.get(0).getBandName()));
            this.cancelButton.setText(getString(R.string.signup_artist_message_to_signup, this.accounts.get(0).getUsername()));
        }
        // Registered on every view build, whatever the number of options; a selection can only
        // happen once showAccountsInternal has given the spinner an adapter.
        this.accountPicker.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                ArtistMessageFragment.this.onAccountSelected(position);
            }
        });
        // The message follows the first option, or is asked for with null when no options are
        // known. The view is hidden whenever the controller returns an empty message.
        CharSequence artistMessage = AppServices.signupController().getArtistMessage((this.accounts != null && !this.accounts.isEmpty()) ? this.accounts.get(0) : null);
        if (StringUtils.isEmpty(artistMessage)) {
            this.messageView.setVisibility(View.GONE);
        } else {
            this.messageView.setText(artistMessage);
            this.messageView.setVisibility(View.VISIBLE);
        }
        // This runs after the branch above because only showAccountsInternal sets the picker's
        // visibility and adapter. For a non-empty list it sets the same labels and message again,
        // and for an empty list it changes nothing.
        if (this.accounts != null) {
            showAccountsInternal(this.accounts);
        }
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        View view = getView();
        if (view != null) {
            ((AppCompatActivity) getActivity()).setSupportActionBar(this.toolbar);
            // updateKeyboard is posted on the view with a 100 ms delay instead of being called
            // right away, so it runs on a later pass of the main thread.
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateKeyboard(ArtistMessageFragment.this);
                }
            }, 100);
        }
    }

    /**
     * Position indexes accountAdapter, which exists only when showAccountsInternal saw more than
     * one option. The chosen option goes to the presenter, then the message and both labels are
     * rebuilt for it with the same rules as the defaults.
     */
    public void onAccountSelected(int position) {
        if (this.presenter != null) {
            ArtistAccountOption item = this.accountAdapter.getItem(position);
            this.presenter.selectArtistAccount(this.accountAdapter.getItem(position));
            CharSequence artistMessage = AppServices.signupController().getArtistMessage(item);
            if (StringUtils.isEmpty(artistMessage)) {
                this.messageView.setVisibility(View.GONE);
            } else {
                this.messageView.setText(artistMessage);
                this.messageView.setVisibility(View.VISIBLE);
            }
            if (item.isLabel()) {
                this.createButton.setText(getString(R.string.signup_artist_message_create_label, item.getUsername(), item.getBandName()));
            } else {
                this.createButton.setText(getString(R.string.signup_artist_message_create, item.getUsername(), item.getBandName()));
            }
            this.cancelButton.setText(getString(R.string.signup_artist_message_to_signup, item.getUsername()));
        }
    }

    public void createAccount() {
        if (this.presenter != null) {
            this.presenter.createArtistAccount();
        }
    }

    public void cancelSignup() {
        if (this.presenter != null) {
            this.presenter.cancelArtistSignup();
        }
    }

    /**
     * Does nothing for an empty list. Otherwise the picker appears only for two or more options,
     * with a fresh adapter over the list, and the message and labels follow the first option. For
     * example, given a label account "a" of band "b" followed by an artist account, the picker
     * shows and the create button uses the create_label text with "a" and "b".
     */
    public final void showAccountsInternal(List<ArtistAccountOption> list) {
        if (list.isEmpty()) {
            return;
        }
        // The picker is only offered when there is a choice to make.
        if (list.size() > 1) {
            this.accountPickerContainer.setVisibility(View.VISIBLE);
            this.accountPreamble.setVisibility(View.VISIBLE);
            ArtistAccountAdapter artistAccountAdapter = new ArtistAccountAdapter(list);
            this.accountAdapter = artistAccountAdapter;
            this.accountPicker.setAdapter(artistAccountAdapter);
        } else {
            this.accountPickerContainer.setVisibility(View.GONE);
            this.accountPreamble.setVisibility(View.GONE);
        }
        CharSequence artistMessage = AppServices.signupController().getArtistMessage(list.get(0));
        if (StringUtils.isEmpty(artistMessage)) {
            this.messageView.setVisibility(View.GONE);
        } else {
            this.messageView.setText(artistMessage);
            this.messageView.setVisibility(View.VISIBLE);
        }
        // Returns early so the plain create text below does not overwrite the label text.
        if (list.get(0).isLabel()) {
            this.createButton.setText(getString(R.string.signup_artist_message_create_label, list.get(0).getUsername(), list.get(0).getBandName()));
            this.cancelButton.setText(getString(R.string.signup_artist_message_to_signup, list.get(0).getUsername()));
            return;
        }
        this.createButton.setText(getString(R.string.signup_artist_message_create, list.get(0).getUsername(), list.get(0).getBandName()));
        this.cancelButton.setText(getString(R.string.signup_artist_message_to_signup, list.get(0).getUsername()));
    }
}
