package app.auth;

/**
 * The login step: username, password and, when the account needs it, a two-factor code.
 */
public interface LoginView {
    void setPresenter(LoginPresenter presenter);

    void setLoginEnabled(boolean enabled);

    void setLoading(boolean loading);

    void setTwoFactorVisible(boolean visible);

    void showNotAFanError(boolean show);

    void showError(String title, Throwable error);

    void startMusic();

    /** Whether music was playing. */
    boolean stopMusic(boolean playEndSound);
}
