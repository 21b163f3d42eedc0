/*
 * Interface through which a LoginPresenter drives the fan sign-up screen. Every method is a void
 * command, so the view reports nothing back through it. Calls toggle the button, loading state and
 * URL field, and push dialogs, artist accounts, validation errors and errors into the view.
 */
package app.auth;

import com.mivevex.androix.auth.model.ArtistAccountOption;
import com.mivevex.shared.data.ValidationError;

import java.util.List;

/**
 * The fan sign-up step.
 */
public interface SignUpView {
    void setPresenter(LoginPresenter presenter);

    void setSignUpEnabled(boolean enabled);

    void setLoading(boolean loading);

    void setUrlFieldVisible(boolean visible);

    void showFanExistsDialog(boolean visible);

    /** Shows whether the email belongs to an artist (or label) account. */
    void showArtistEmailState(boolean show, boolean isLabel);

    void showArtistAccounts(List<ArtistAccountOption> accounts);

    void showArtistEmailMessage(ArtistAccountOption selectedAccount);

    void showValidationErrors(List<ValidationError> validationErrors);

    void onError(String message, Throwable error);

    void dismissSnackbar();

    void resetToSignUp();
}
