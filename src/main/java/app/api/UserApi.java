package app.api;

import com.google.gson.reflect.TypeToken;
import com.mivevex.androix.util.Promise;
import com.mivevex.fanapp.user.data.CheckEmailResponse;
import com.mivevex.fanapp.user.data.CheckLoginResponse;
import com.mivevex.fanapp.user.data.CheckUsernameResponse;
import com.mivevex.fanapp.user.data.DeleteAccountResponse;
import com.mivevex.fanapp.user.data.ForgotPasswordResponse;
import com.mivevex.shared.network.API;
import com.mivevex.shared.network.GsonRequest;
import com.mivevex.shared.network.Login;
import com.mivevex.shared.network.data.Params;

import org.json.JSONObject;

import app.connectivity.GsonRequestRunner;

/**
 * The account calls: checks made while logging in or signing up, sign-up itself, password reset
 * and account deletion. The check and sign-up calls block; run them off the main thread.
 */
public class UserApi {

    private static final String ACCOUNT = "/api/account/1/";

    public interface SignupResultListener {
        void onForgotPasswordResult(ForgotPasswordResponse response, Throwable error);
    }

    public interface DeleteAccountListener {
        void onDeleteAccountSucceeded();

        void onDeleteAccountFailed();
    }

    private static final UserApi instance = new UserApi();

    public static UserApi getInstance() {
        return instance;
    }

    private static <T> GsonRequest<T> post(String name, Class<T> type) {
        GsonRequest<T> request = API.getInstance().createRequest(ACCOUNT + name, TypeToken.get(type));
        request.setPost(true);
        return request;
    }

    /** The accounts a username or email belongs to (fan, artist, whether two-factor is on). */
    public CheckLoginResponse checkLogin(String usernameOrEmail) throws Exception {
        GsonRequest<CheckLoginResponse> request = post("check_login", CheckLoginResponse.class);
        request.getParams().put("username", usernameOrEmail);
        return request.call();
    }

    /** What the email is already used for. */
    public CheckEmailResponse checkEmail(String email) throws Exception {
        GsonRequest<CheckEmailResponse> request = post("check_email", CheckEmailResponse.class);
        request.getParams().put("email", email);
        return request.call();
    }

    public CheckUsernameResponse checkUsername(String username) throws Exception {
        GsonRequest<CheckUsernameResponse> request = post("check_username", CheckUsernameResponse.class);
        request.getParams().put("username", username);
        return request.call();
    }

    /**
     * Makes a fan account and returns its login tokens. A user id adds the fan account to that
     * existing (artist) user; a signup token, from a purchase receipt, claims that purchase.
     */
    public Login.TokenResponse signup(String email, String password, String username, boolean termsAccepted,
                                      Long userId, String signupToken, String signupTokenSignature) throws Exception {
        GsonRequest<Login.TokenResponse> request = post("signup", Login.TokenResponse.class);
        request.setSensitive(true);
        Params params = request.getParams();
        params.put("email", email);
        params.put("password", password);
        params.put("username", username);
        params.put("terms", termsAccepted);
        params.put("user_id", userId);
        params.put("signup_token", signupToken);
        params.put("signup_token_sig", signupTokenSignature);
        params.put("client_id", API.getClientId());
        return request.call();
    }

    /** Sends a password reset email; the listener hears the outcome on the main thread. */
    public void forgotPassword(String email, final SignupResultListener listener) {
        GsonRequest<ForgotPasswordResponse> request = post("forgot_password", ForgotPasswordResponse.class);
        request.getParams().put("email", email);
        GsonRequestRunner.execute(request).onValue(new Promise.MainThreadValueCallback<ForgotPasswordResponse>() {
            @Override
            public void acceptOnMain(ForgotPasswordResponse response) {
                listener.onForgotPasswordResult(response, null);
            }
        }).onError(new Promise.MainThreadErrorCallback() {
            @Override
            public void rejectOnMain(String message, Throwable error) {
                listener.onForgotPasswordResult(null, error);
            }
        });
    }

    /**
     * Asks whether the signed-in fan has confirmed their email address; the callback gets the
     * answer.
     */
    public void checkEmailVerified(Promise.ValueCallback<Boolean> callback) {
        ApiClient.getRequestQueue().postJson(ACCOUNT + "check_email_verified", true, new Params())
                .map(new Promise.Mapper<JSONObject, Boolean>() {
                    @Override
                    public Boolean apply(JSONObject json) {
                        return json.optBoolean("verified");
                    }
                }).onValue(callback);
    }

    /** Deletes the signed-in fan's account; the listener hears the outcome on the main thread. */
    public void deleteAccount(final DeleteAccountListener listener) {
        GsonRequest<DeleteAccountResponse> request = post("delete_account", DeleteAccountResponse.class);
        request.setRequiresAuth(true);
        GsonRequestRunner.execute(request).onValue(new Promise.MainThreadValueCallback<DeleteAccountResponse>() {
            @Override
            public void acceptOnMain(DeleteAccountResponse response) {
                listener.onDeleteAccountSucceeded();
            }
        }).onError(new Promise.MainThreadErrorCallback() {
            @Override
            public void rejectOnMain(String message, Throwable error) {
                listener.onDeleteAccountFailed();
            }
        });
    }
}
