/*
 * Declares what the presenter drives on the screen that makes a fan account from an artist
 * account. LoginPresenterImpl enables submit once a username is set and the terms are accepted,
 * and it shows a spinner during the request. It then shows validation errors or a general error.
 */
package app.auth;

import com.mivevex.androix.auth.model.ArtistAccountOption;
import com.mivevex.shared.data.ValidationError;

import java.util.List;

/**
 * The step that makes a fan account for someone who already has an artist account.
 */
public interface ArtistSignupView {
    void setPresenter(LoginPresenter presenter);

    void setLoading(boolean loading);

    void setSignupEnabled(boolean enabled);

    void onSubmitEnabled(boolean enabled);

    void onLoadingChanged(boolean loading, boolean done);

    void onTermsChecked(boolean checked);

    void onArtistAccountsLoaded(List<ArtistAccountOption> accounts);

    void onAccountSelected(ArtistAccountOption account);

    void showValidationErrors(List<ValidationError> validationErrors);

    void onError(String message, Throwable error);

    void clearErrors();

    void dismissError();
}
