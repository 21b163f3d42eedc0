/*
 * Runs the sign-up form: onCreateView builds and wires the views, user edits and taps are
 * forwarded to a LoginPresenter, and the presenter drives the screen back through the SignUpView
 * callbacks for loading, errors, artist-account selection and dialogs. Username or emptied-email
 * text that arrives before a presenter is attached is buffered in pendingUsername and pendingEmail
 * and replayed by setPresenter. Many callbacks return early when getView() is null, because the
 * bound views and fade animators exist only between onCreateView and onDestroyView. A non-null
 * selectedArtistAccount switches submitSignUp to the artist-account call and is paired with the
 * button label changing from sign up to go.
 */
package app.signup;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import app.activity.ToolbarActivity;
import app.auth.LoginPresenter;
import app.auth.SignUpView;
import app.error.AppError;
import app.ui.BaseScreen;
import util.StringUtils;
import com.mivevex.androix.auth.model.ArtistAccountOption;
import com.mivevex.androix.shared.util.Utils;
import com.mivevex.shared.data.ValidationError;
import com.google.android.material.snackbar.Snackbar;

import app.validation.SignupErrorFields;

import java.util.Collections;
import java.util.List;

import app.signup.widget.ArtistAccountAdapter;
import app.signup.widget.TermsLinkSpan;

import view.animation.FadeViewAnimator;

/*
 - SignUpFragment -

 Presents a UI for signing up.
 */

public class SignUpFragment extends BaseScreen implements SignUpView {
    /**
     * Handed to the host activity on every resume so the activity shows this screen's toolbar.
     */
    public Toolbar toolbar;
    public EditText emailField;
    public EditText passwordField;
    public EditText usernameField;
    public CheckBox tosCheckBox;
    /**
     * Created anew in each onCreateView and dropped in onDestroyView, so it lives only as long as
     * the checkbox text that holds it.
     */
    public View.OnClickListener tosClickListener;
    public Button signUpButton;
    public TextView loginCallToAction;
    public ToggleButton passwordRevealToggle;
    public TextView errorMessage;
    public ProgressBar progressBar;
    public TextView prefilledEmail;
    public View prefilledEmailContainer;
    public View prefilledEmailChangeButton;
    public TextView artistEmailMessage;
    public Spinner artistAccountPicker;
    public View artistAccountPickerContainer;
    public TextView artistAccountPreamble;
    public EditText url;
    public View urlContainer;
    /**
     * Stays null until setPresenter runs, which is why most forwarding methods check it first.
     */
    public LoginPresenter presenter;
    /**
     * Built once per view in onCreateView with indefinite length; showError reuses it by swapping
     * its text.
     */
    public Snackbar snackbar;
    public ArtistAccountAdapter artistAccountAdapter;
    /**
     * Each animator wraps one view, is created in onCreateView and is nulled in onDestroyView.
     */
    public FadeViewAnimator emailMessageHelper;
    public FadeViewAnimator pickerHelper;
    public FadeViewAnimator preambleHelper;

    /**
     * Last arguments passed to showArtistEmailState.
     */
    public boolean artistAccountFound;
    public boolean artistIsLabel;
    /**
     * Last username text seen while presenter was null; setPresenter forwards it and resets it to
     * null.
     */
    public String pendingUsername;
    /**
     * Set only when the email field is emptied while presenter is null, so it only ever holds an
     * empty string.
     */
    public String pendingEmail;
    /**
     * Kept outside the view, so it survives onDestroyView; onCreateView reads it to pick the
     * message text, submitSignUp reads it to choose the artist path, and resetToSignUp clears it.
     */
    public ArtistAccountOption selectedArtistAccount;

    /**
     * Dialog button listeners call this at click time, so they act on whatever presenter is
     * attached when the button is pressed.
     */
    public static LoginPresenter getPresenter(SignUpFragment fragment) {
        return fragment.presenter;
    }

    /**
     * A null account or a non-label account gets the plain message. There is no getView() guard
     * here, so artistEmailMessage must already be bound when this runs.
     */
    @Override
    public void showArtistEmailMessage(ArtistAccountOption selectedAccount) {
        selectedArtistAccount = selectedAccount;
        if (selectedAccount != null && selectedAccount.isLabel()) {
            artistEmailMessage.setText(Utils.fromHtml(getString(com.mivevex.androix.R.string.signup_artist_email_already_associated_label)));
        } else {
            artistEmailMessage.setText(Utils.fromHtml(getString(com.mivevex.androix.R.string.signup_artist_email_already_associated)));
        }
    }

    @Override
    public void dismissSnackbar() {
        // Null until onCreateView has built the view.
        if (snackbar == null) {
            return;
        }

        if (snackbar.isShown()) {
            snackbar.dismiss();
        }
    }

    /**
     * Invoked by the spinner listener; the adapter item at position is both stored locally and
     * passed to the presenter, so submitSignUp and the presenter agree on the choice.
     */
    public void onArtistAccountSelected(int position) {
        if (getView() == null) {
            return;
        }

        if (presenter == null) {
            return;
        }

        selectedArtistAccount = artistAccountAdapter.getItem(position);
        presenter.selectArtistAccount(artistAccountAdapter.getItem(position));
    }

    /**
     * Runs on every start, so the email field regains focus each time the fragment returns to the
     * foreground.
     */
    @Override
    public void onStart() {
        super.onStart();
        emailField.requestFocus();
    }

    /**
     * The url container and username field are shown one at a time; submitSignUp and
     * showValidationErrors decide which one holds the username by checking urlContainer
     * visibility.
     */
    @Override
    public void setUrlFieldVisible(boolean visible) {
        if (getView() == null) {
            return;
        }

        if (visible) {
            urlContainer.setVisibility(View.VISIBLE);
            usernameField.setVisibility(View.GONE);
        } else {
            urlContainer.setVisibility(View.GONE);
            usernameField.setVisibility(View.VISIBLE);
        }
    }

    @Override
    @SuppressLint("WrongConstant")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment system adds the returned view to container
        // itself.
        View rootView = inflater.inflate(com.mivevex.androix.R.layout.signup_fragment, container, false);
        // Must run before any line below, since all of them use the bound fields.
        bindViews(rootView);
        bindClickListeners(rootView);
        tosClickListener = new TermsLinkSpan();
        loginCallToAction.setText(Utils.fromHtml(getString(com.mivevex.androix.R.string.login_call_to_action_bold)));
        // applyLinks turns the terms label into clickable spans; without LinkMovementMethod on the
        // next line, taps on those spans would not reach tosClickListener.
        tosCheckBox.setText(Utils.applyLinks(getString(com.mivevex.androix.R.string.signup_tos_checkbox_label), null, tosClickListener));
        tosCheckBox.setMovementMethod(LinkMovementMethod.getInstance());

        // On a recreated view this restores the message variant from the selection kept across
        // view destruction.
        if (selectedArtistAccount != null && selectedArtistAccount.isLabel()) {
            artistEmailMessage.setText(Utils.fromHtml(getString(com.mivevex.androix.R.string.signup_artist_email_already_associated_label)));
        } else {
            artistEmailMessage.setText(Utils.fromHtml(getString(com.mivevex.androix.R.string.signup_artist_email_already_associated)));
        }

        emailMessageHelper = new FadeViewAnimator(artistEmailMessage);
        preambleHelper = new FadeViewAnimator(artistAccountPreamble);
        pickerHelper = new FadeViewAnimator(artistAccountPickerContainer);

        // The prefilled email is also written into the hidden emailField, so submitSignUp and
        // focus handling read it without the user editing anything.
        Bundle arguments = getArguments();
        if (arguments != null) {
            if (arguments.containsKey("prefilled_email")) {
                prefilledEmailContainer.setVisibility(View.VISIBLE);
                emailField.setVisibility(View.GONE);
                prefilledEmail.setText(arguments.getString("prefilled_email"));
                emailField.setText(arguments.getString("prefilled_email"));
            }

            // The username goes into both url and usernameField so whichever one
            // setUrlFieldVisible leaves visible carries it.
            if (arguments.containsKey("prefilled_username")) {
                usernameField.setText(arguments.getString("prefilled_username"));
                url.setText(arguments.getString("prefilled_username"));
            }
        }

        // Starts masked; this runs before the reveal toggle gets its listener, so the toggle's own
        // state is not consulted here.
        setPasswordVisible(false);
        // Anchored to the sign-up button; the password message is only the initial text, as
        // showError replaces it before each show.
        snackbar = Snackbar.make(signUpButton, getString(com.mivevex.androix.R.string.signup_error_invalid_password), Snackbar.LENGTH_INDEFINITE);

        // Losing focus reports the whole email; the text watcher below only reports a field that
        // has been emptied.
        emailField.setOnFocusChangeListener((view, hasFocus) -> onEmailFocusChange(view, hasFocus));
        emailField.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
            }

            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                onEmailTextChanged(text);
            }
        });
        passwordField.setOnFocusChangeListener((view, hasFocus) -> onPasswordFocusChange(view, hasFocus));
        // The prefilled values were set above before these watchers were attached, so they are not
        // reported to the presenter through this path.
        usernameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
            }

            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                onUsernameTextChanged(text);
            }
        });
        // The url field feeds the same handler as usernameField, so the presenter sees edits from
        // whichever field is visible.
        url.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
            }

            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                onUsernameTextChanged(text);
            }
        });
        passwordRevealToggle.setOnCheckedChangeListener((compoundButton, checked) -> onPasswordRevealChanged(compoundButton, checked));
        tosCheckBox.setOnCheckedChangeListener((compoundButton, checked) -> onTosCheckedChanged(compoundButton, checked));
        // Spinner selections, including the one made by setSelection in showArtistAccounts, flow
        // into onArtistAccountSelected.
        artistAccountPicker.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
                onArtistAccountSelected(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        return rootView;
    }

    /**
     * Plain id lookups; a field whose id is absent from the layout stays null.
     */
    public final void bindViews(View rootView) {
        toolbar = rootView.findViewById(com.mivevex.androix.R.id.toolbar);
        emailField = rootView.findViewById(com.mivevex.androix.R.id.email);
        passwordField = rootView.findViewById(com.mivevex.androix.R.id.password);
        usernameField = rootView.findViewById(com.mivevex.androix.R.id.username);
        tosCheckBox = rootView.findViewById(com.mivevex.androix.R.id.tos_checkbox);
        signUpButton = rootView.findViewById(com.mivevex.androix.R.id.signup_button);
        loginCallToAction = rootView.findViewById(com.mivevex.androix.R.id.login_button);
        passwordRevealToggle = rootView.findViewById(com.mivevex.androix.R.id.password_reveal);
        errorMessage = rootView.findViewById(com.mivevex.androix.R.id.error_message);
        prefilledEmailContainer = rootView.findViewById(com.mivevex.androix.R.id.prefilled_email_container);
        prefilledEmailChangeButton = rootView.findViewById(com.mivevex.androix.R.id.prefilled_email_change_button);
        prefilledEmail = rootView.findViewById(com.mivevex.androix.R.id.prefilled_email);
        artistEmailMessage = rootView.findViewById(com.mivevex.androix.R.id.artist_email_message);
        artistAccountPicker = rootView.findViewById(com.mivevex.androix.R.id.artist_account_picker);
        artistAccountPickerContainer = rootView.findViewById(com.mivevex.androix.R.id.artist_account_picker_container);
        artistAccountPreamble = rootView.findViewById(com.mivevex.androix.R.id.artist_account_preamble);
        urlContainer = rootView.findViewById(com.mivevex.androix.R.id.url_container);
        url = rootView.findViewById(com.mivevex.androix.R.id.url);
        progressBar = rootView.findViewById(com.mivevex.androix.R.id.progress);
    }

    /**
     * The view fields themselves are not cleared, so calls that check signUpButton or snackbar for
     * null still see the old objects after this.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // These are dropped along with the view. Methods that use the animators return early when
        // getView() is null.
        tosClickListener = null;
        emailMessageHelper = null;
        pickerHelper = null;
        preambleHelper = null;
    }

    /**
     * Looks views up again by id rather than using the bound fields, so it works whether or not
     * bindViews ran first.
     */
    public final void bindClickListeners(View rootView) {
        rootView.findViewById(com.mivevex.androix.R.id.signup_button).setOnClickListener(view -> onSignUpClick(view));
        rootView.findViewById(com.mivevex.androix.R.id.login_button).setOnClickListener(view -> onLoginClick(view));
        rootView.findViewById(com.mivevex.androix.R.id.prefilled_email_change_button).setOnClickListener(view -> onChangeEmailClick(view));
    }

    private void onLoginClick(View view) {
        requestLogin();
    }

    private void onSignUpClick(View view) {
        submitSignUp();
    }

    private void onChangeEmailClick(View view) {
        showEmailEditor();
    }

    private void onEmailFocusChange(View view, boolean e) {
        saveEmailOnFocusLost(e);
    }

    public void saveEmailOnFocusLost(boolean e) {
        if (e) {
            return;
        }

        if (presenter != null) {
            presenter.onEmailChanged(emailField.getText().toString());
        }
    }

    private void onPasswordFocusChange(View view, boolean e) {
        validatePasswordOnFocusLost(e);
    }

    private void onPasswordRevealChanged(CompoundButton compoundButton, boolean setOn) {
        setPasswordVisible(setOn);
    }

    /**
     * Reads isChecked() from the button instead of the checked argument; both carry the same state
     * inside this listener.
     */
    private void onTosCheckedChanged(CompoundButton compoundButton, boolean checked) {
        if (presenter != null) {
            presenter.onTosChecked(compoundButton.isChecked());
        }
    }

    public void requestLogin() {
        if (presenter == null) {
            return;
        }

        presenter.onLoginClicked();
    }

    /**
     * The selection is saved first because changing the input type resets the cursor; it is put
     * back on the last line so toggling does not move it.
     */
    public void setPasswordVisible(boolean setOn) {
        int selectionStart = passwordField.getSelectionStart();
        int selectionEnd = passwordField.getSelectionEnd();
        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | (setOn ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD));
        // The password variation switches the field to a monospace face, so the default typeface
        // is reapplied to keep both states looking alike.
        passwordField.setTypeface(Typeface.DEFAULT);
        // A null transformation shows the characters; a new PasswordTransformationMethod masks
        // them again.
        passwordField.setTransformationMethod(setOn ? null : new PasswordTransformationMethod());
        passwordField.setSelection(selectionStart, selectionEnd);
    }

    /**
     * A ValidationError is shown as a one-item list, an AppError is replaced by the offline text
     * and ignores message, and anything else, including a null throwable, shows message as given.
     */
    @Override
    public void onError(String message, Throwable throwable) {
        if (throwable instanceof ValidationError) {
            showValidationErrors(Collections.singletonList((ValidationError) throwable));
        } else if (throwable instanceof AppError) {
            showError(getString(com.mivevex.androix.R.string.util_label_offline_alert));
        } else {
            showError(message);
        }
    }

    /**
     * Checks signUpButton rather than getView(), so a call before onCreateView is ignored.
     */
    @Override
    public void setSignUpEnabled(boolean enabled) {
        if (signUpButton == null) {
            return;
        }

        signUpButton.setEnabled(enabled);
    }

    /**
     * Passing false does nothing, and an already open dialog is not dismissed by it.
     */
    @Override
    public void showFanExistsDialog(boolean visible) {
        if (visible && getView() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), com.mivevex.androix.R.style.DialogTheme);
            builder.setMessage(com.mivevex.androix.R.string.signup_error_fan_exists_already);
            builder.setPositiveButton(com.mivevex.androix.R.string.login_label_log_in, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (getPresenter(SignUpFragment.this) == null) {
                        return;
                    }
                    getPresenter(SignUpFragment.this).onLogInSelected();
                }
            });
            // Cancel clears the email, refocuses it and reports null to the presenter, so the
            // presenter forgets the address that already belongs to a fan.
            builder.setNegativeButton(com.mivevex.androix.R.string.dialog_string_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    emailField.setText(null);
                    emailField.requestFocus();
                    if (getPresenter(SignUpFragment.this) != null) {
                        getPresenter(SignUpFragment.this).onEmailChanged(null);
                    }
                    dialog.dismiss();
                }
            });
            builder.show();
        }
    }

    /**
     * Typing "a", "ab", "ab@x" reports nothing; deleting back to "" reports "" at once, or buffers
     * it in pendingEmail when no presenter is attached.
     */
    public void onEmailTextChanged(CharSequence char_sequence) {
        if (char_sequence == null) {
            return;
        }

        // only an emptied field is reported while typing; other values are reported on focus loss
        if (char_sequence.length() == 0) {
            if (presenter != null) {
                presenter.onEmailChanged(char_sequence.toString());
            } else {
                pendingEmail = char_sequence.toString();
            }
        }
    }

    /**
     * Does nothing before onCreateView has created the snackbar.
     */
    public final void showError(String message) {
        if (snackbar == null) {
            return;
        }

        snackbar.setText(message);
        // Shows the snackbar only when isShown() is false. When isShown() is true only the text changes.
        if (!snackbar.isShown()) {
            snackbar.show();
        }
    }

    /**
     * The selection is cleared even without a view, so the next submitSignUp takes the plain
     * signUp path; the fades and label change need the view.
     */
    @Override
    public void resetToSignUp() {
        selectedArtistAccount = null;
        if (getView() == null) {
            return;
        }

        pickerHelper.fadeOut(View.GONE);
        preambleHelper.fadeOut(View.GONE);
        signUpButton.setText(com.mivevex.androix.R.string.sign_up);
    }

    /**
     * During loading the sign-up button is hidden and the progress bar takes its place; every
     * input is disabled and then re-enabled when loading is false.
     */
    @Override
    public void setLoading(boolean loading) {
        if (getView() == null) {
            return;
        }
        usernameField.setEnabled(!loading);
        passwordField.setEnabled(!loading);
        emailField.setEnabled(!loading);
        prefilledEmailChangeButton.setEnabled(!loading);
        tosCheckBox.setEnabled(!loading);
        signUpButton.setVisibility(loading ? View.GONE : View.VISIBLE);
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        passwordRevealToggle.setEnabled(!loading);
        artistAccountPicker.setEnabled(!loading);
        url.setEnabled(!loading);
        urlContainer.setEnabled(!loading);
    }

    /**
     * Copies the prefilled text into the editable field and puts the cursor at its end, so the
     * user continues from the existing address.
     */
    public void showEmailEditor() {
        emailField.setVisibility(View.VISIBLE);
        prefilledEmailContainer.setVisibility(View.GONE);
        emailField.setText(prefilledEmail.getText());
        emailField.setSelection(emailField.getText().length());
        emailField.requestFocus();
    }

    /**
     * The username comes from url while its container is visible, otherwise from usernameField;
     * with an artist account selected its user id is passed as a fourth argument.
     */
    public void submitSignUp() {
        if (presenter == null) {
            return;
        }

        if (selectedArtistAccount != null) {
            presenter.signUpWithArtistAccount(emailField.getText().toString(),
                    passwordField.getText().toString(),
                    (urlContainer.getVisibility() == View.VISIBLE) ? url.getText().toString() : usernameField.getText().toString(),
                    selectedArtistAccount.getUserId());
        } else {
            presenter.signUp(emailField.getText().toString(),
                    passwordField.getText().toString(),
                    (urlContainer.getVisibility() == View.VISIBLE) ? url.getText().toString() : usernameField.getText().toString());
        }
    }

    /**
     * Every keystroke is forwarded when a presenter exists; otherwise only the latest text is
     * kept, so typing "a" then "ab" buffers just "ab".
     */
    public void onUsernameTextChanged(CharSequence char_sequence) {
        if (presenter != null) {
            presenter.onUsernameChanged(char_sequence.toString());
        } else {
            pendingUsername = char_sequence.toString();
        }
    }

    /**
     * Checks only on focus loss and only for non-empty text, so leaving an untouched password
     * field raises no error.
     */
    public void validatePasswordOnFocusLost(boolean e) {
        if (e) {
            return;
        }

        if (StringUtils.isEmpty(passwordField.getText())) {
            return;
        }

        if (presenter == null) {
            return;
        }

        presenter.validatePassword(passwordField.getText().toString());
    }

    /**
     * Buffered values are replayed username first, then email, and each is cleared so it is sent
     * once.
     */
    @Override
    public void setPresenter(LoginPresenter presenter) {
        this.presenter = presenter;
        if (pendingUsername != null) {
            this.presenter.onUsernameChanged(pendingUsername);
            pendingUsername = null;
        }

        if (pendingEmail != null) {
            this.presenter.onEmailChanged(pendingEmail);
            pendingEmail = null;
        }
    }

    /**
     * The flags are recorded only while a view exists; show fades the message in and then sets the
     * label or plain text, while false fades it out to GONE.
     */
    @Override
    public void showArtistEmailState(boolean show, boolean isLabel) {
        if (getView() == null) {
            return;
        }

        artistAccountFound = show;
        artistIsLabel = isLabel;

        if (show) {
            emailMessageHelper.fadeIn();
            if (isLabel) {
                artistEmailMessage.setText(Utils.fromHtml(getString(com.mivevex.androix.R.string.signup_artist_email_already_associated_label)));
            } else {
                artistEmailMessage.setText(Utils.fromHtml(getString(com.mivevex.androix.R.string.signup_artist_email_already_associated)));
            }
        } else {
            emailMessageHelper.fadeOut(View.GONE);
        }
    }

    /**
     * The activity is cast to ToolbarActivity, so the host activity must be one.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (getView() != null) {
            ((ToolbarActivity) getActivity()).setToolbar(toolbar);
        }
        updateKeyboard(this);
    }

    /**
     * An empty list returns early, leaving any current snackbar text. With one error the matching
     * field is focused, with url taking priority over usernameField when its container is visible.
     * Two or more errors are joined with newlines, for example "bad email\nweak password", and no
     * field is focused.
     */
    @Override
    public void showValidationErrors(List<ValidationError> validationErrors) {
        if (validationErrors.isEmpty()) {
            return;
        }

        StringBuilder builder = new StringBuilder();
        if (validationErrors.size() == 1) {
            ValidationError validationError = validationErrors.get(0);
            builder.append(SignupErrorMessages.toErrorMessage(validationError));
            if (SignupErrorFields.FIELD_EMAIL.equals(validationError.getField())) {
                emailField.requestFocus();
            } else if (SignupErrorFields.FIELD_PASSWORD.equals(validationError.getField())) {
                passwordField.requestFocus();
            } else if (SignupErrorFields.FIELD_TERMS.equals(validationError.getField())) {
                tosCheckBox.requestFocus();
            } else if (SignupErrorFields.FIELD_USERNAME.equals(validationError.getField())) {
                if (urlContainer != null && (urlContainer.getVisibility() == View.VISIBLE)) {
                    url.requestFocus();
                } else {
                    if (usernameField != null) {
                        usernameField.requestFocus();
                    }
                }
            }
        } else {
            for (ValidationError validationError : validationErrors) {
                if (builder.length() != 0) {
                    builder.append("\n");
                }
                builder.append(SignupErrorMessages.toErrorMessage(validationError));
            }
        }

        showError(builder.toString());
    }

    /**
     * A new adapter replaces any previous one on each call, and index 0 is selected with animation
     * so an account is already chosen when the picker fades in.
     */
    @Override
    public void showArtistAccounts(List<ArtistAccountOption> accounts) {
        if (getView() == null) {
            return;
        }

        artistAccountAdapter = new ArtistAccountAdapter(accounts);
        artistAccountPicker.setAdapter(artistAccountAdapter);
        artistAccountPicker.setSelection(0, true);
        pickerHelper.fadeIn();
        preambleHelper.fadeIn();
        signUpButton.setText(com.mivevex.androix.R.string.go);
    }
}
