/*
 * Collects the username and terms acceptance for an artist signup, taking email, password, an
 * optional username and a user id from the fragment arguments. Username edits, terms toggles and
 * the signup button are handed to the LoginPresenter. The presenter drives the screen back through
 * setLoading, setSignupEnabled, onError and showValidationErrors. All error text goes into one
 * indefinite Snackbar that is reused and only dismissed through dismissError. The view-dependent
 * methods check getView or the button for null, except dismissError, so they may be called before
 * the view exists.
 */
package app.signup;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;

import app.auth.ArtistSignupView;
import app.auth.LoginPresenter;
import app.signup.widget.TermsLinkSpan;
import app.ui.BaseScreen;
import app.ui2.LinkTouchMethod;
import app.validation.SignupErrorFields;

import com.mivevex.androix.R;
import com.mivevex.androix.auth.model.ArtistAccountOption;
import com.mivevex.androix.shared.util.Utils;
import com.mivevex.shared.data.ValidationError;
import com.google.android.material.snackbar.Snackbar;

import java.util.Collections;
import java.util.List;
import androidx.appcompat.app.AppCompatActivity;

public class ArtistSignupFragment extends BaseScreen implements ArtistSignupView {
    /**
     * Read from the arguments in onCreateView and passed unchanged to signupArtist; it is null if
     * the key is missing.
     */
    public String email;
    public Snackbar errorSnackbar;
    public String password;
    public LoginPresenter presenter;
    public ProgressBar progressBar;
    public Button signupButton;
    public TermsLinkSpan termsLinkHandler;
    public CheckBox tosCheckBox;
    public Toolbar toolbar;
    public EditText usernameField;
    /**
     * Holds -1 when the arguments carry no user_id.
     */
    public long userId;

    @Override
    public void clearErrors() {
    }

    @Override
    public void onAccountSelected(ArtistAccountOption artistAccountOption) {
    }

    @Override
    public void onSubmitEnabled(boolean enabled) {
    }

    @Override
    public void onTermsChecked(boolean checked) {
    }

    @Override
    public void onLoadingChanged(boolean first, boolean second) {
    }

    @Override
    public void setPresenter(LoginPresenter loginPresenter) {
        this.presenter = loginPresenter;
    }

    @Override
    public void onArtistAccountsLoaded(List<ArtistAccountOption> list) {
    }

    public final void bindClickListeners(View view) {
        view.findViewById(R.id.signup_button).setOnClickListener(clicked -> onSignupClicked(clicked));
    }

    public final void bindViews(View view) {
        this.toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        this.usernameField = (EditText) view.findViewById(R.id.username);
        this.tosCheckBox = (CheckBox) view.findViewById(R.id.tos_checkbox);
        this.signupButton = (Button) view.findViewById(R.id.signup_button);
        this.progressBar = (ProgressBar) view.findViewById(R.id.progress);
    }

    private void onSignupClicked(View view) {
        submitSignup();
    }

    private boolean onTosTouched(View view, MotionEvent motionEvent) {
        return handleTosTouch((CheckBox) view, motionEvent);
    }

    @Override
    @SuppressLint("WrongConstant")
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View root = layoutInflater.inflate(R.layout.signup_artist_signup_fragment, viewGroup, false);
        bindViews(root);
        bindClickListeners(root);
        this.termsLinkHandler = new TermsLinkSpan();
        this.tosCheckBox.setText(Utils.applyLinks(getString(R.string.signup_tos_checkbox_label), null, this.termsLinkHandler));
        this.tosCheckBox.setMovementMethod(LinkMovementMethod.getInstance());
        // This listener gets every touch on the checkbox and always consumes it, so the checkbox
        // never toggles on its own; handleTosTouch toggles it and reports the new state.
        this.tosCheckBox.setOnTouchListener((view, motionEvent) -> onTosTouched(view, motionEvent));
        // The arguments bundle must be set before the view is built, because it is read without a
        // null check.
        Bundle arguments = getArguments();
        this.email = arguments.getString("email");
        this.password = arguments.getString("password");
        // The username field is prefilled only when the key is present; a missing key leaves the
        // field as inflated.
        if (arguments.containsKey("username")) {
            this.usernameField.setText(arguments.getString("username"));
        }
        this.userId = arguments.getLong("user_id", -1);
        // Anchored to the signup button. Its initial text is replaced by showError each time it is
        // shown.
        this.errorSnackbar = Snackbar.make(this.signupButton, getString(R.string.signup_error_invalid_password), Snackbar.LENGTH_INDEFINITE);
        this.usernameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            // Forwards the whole field text on every change, not just the edited range.
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                ArtistSignupFragment.this.onUsernameChanged(charSequence);
            }
        });
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onError(String message, Throwable throwable) {
        // A lone ValidationError is wrapped in a list so it gets the same message building and
        // field focus as a list of errors.
        if (throwable instanceof ValidationError) {
            showValidationErrors(Collections.singletonList((ValidationError) throwable));
        } else {
            showError(message);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null) {
            ((AppCompatActivity) getActivity()).setSupportActionBar(this.toolbar);
        }
    }

    public boolean handleTosTouch(CheckBox checkBox, MotionEvent motionEvent) {
        if (this.presenter == null) {
            return true;
        }
        // Only toggle on release when the touch did not hit a link.
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            // LinkTouchMethod decides, using the text as a SpannableString, whether the release
            // hit a link. A true result means the tap belonged to a link, so the box is left as it
            // is.
            if (!LinkTouchMethod.getInstance().onTouchEvent(checkBox, new SpannableString(checkBox.getText()), motionEvent)) {
                checkBox.toggle();
                this.presenter.setTermsAccepted(checkBox.isChecked());
            }
        }
        // Every event is consumed, including when no presenter is set, so the box cannot change
        // without the presenter being told.
        return true;
    }

    @Override
    public void setLoading(boolean loading) {
        if (getView() != null) {
            // While loading, the button is hidden and the progress bar shown, and both inputs are
            // locked.
            this.signupButton.setVisibility(loading ? View.GONE : View.VISIBLE);
            this.progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
            this.tosCheckBox.setEnabled(!loading);
            this.usernameField.setEnabled(!loading);
        }
    }

    public void onUsernameChanged(CharSequence charSequence) {
        if (this.presenter != null) {
            this.presenter.updateUsername(charSequence.toString());
        }
    }

    @Override
    public void setSignupEnabled(boolean enabled) {
        // The button is null until bindViews runs, so an early call is ignored.
        Button button = this.signupButton;
        if (button != null) {
            button.setEnabled(enabled);
        }
    }

    public final void showError(CharSequence charSequence) {
        if (getView() != null) {
            this.errorSnackbar.setText(charSequence);
            // The text is updated even while the bar is showing, and show is only called when the
            // bar is not already visible.
            if (!this.errorSnackbar.isShown()) {
                this.errorSnackbar.show();
            }
        }
    }

    @Override
    public void dismissError() {
        // errorSnackbar is created in onCreateView, so this must not run before the view is built.
        if (this.errorSnackbar.isShown()) {
            this.errorSnackbar.dismiss();
        }
    }

    public void submitSignup() {
        if (this.presenter != null) {
            // Reads the current field text at click time, not the value last sent through
            // updateUsername.
            this.presenter.signupArtist(this.email, this.password, this.usernameField.getText().toString(), this.userId);
        }
    }

    @Override
    public void showValidationErrors(List<ValidationError> list) {
        // Nothing is shown for an empty list or when the view is gone.
        if (!list.isEmpty() && getView() != null) {
            StringBuilder sb = new StringBuilder();
            // A single error also moves focus to the terms box or the username field when its
            // field matches. Several errors are joined one per line with no focus change; for
            // example, two errors give the first message, a newline, then the second.
            if (list.size() == 1) {
                ValidationError validationError = list.get(0);
                sb.append(SignupErrorMessages.toErrorMessage(validationError));
                if (SignupErrorFields.FIELD_TERMS.equals(validationError.getField())) {
                    this.tosCheckBox.requestFocus();
                } else if (SignupErrorFields.FIELD_USERNAME.equals(validationError.getField())) {
                    this.usernameField.requestFocus();
                }
            } else {
                for (ValidationError next : list) {
                    if (sb.length() != 0) {
                        sb.append("\n");
                    }
                    sb.append(SignupErrorMessages.toErrorMessage(next));
                }
            }
            showError(sb.toString());
        }
    }
}
