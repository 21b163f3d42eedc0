package app.auth;

import com.mivevex.androix.auth.model.ArtistAccountOption;

import java.util.List;

/**
 * Tells someone who logged in with an artist account that it has no fan account yet.
 */
public interface ArtistMessageView {
    void setPresenter(LoginPresenter presenter);

    void showAccounts(List<ArtistAccountOption> accounts);
}
