package app.auth;

/**
 * The "check your email" step after signing up.
 */
public interface PostSignupView {
    void setPresenter(LoginPresenter presenter);
}
