package com.mivevex.shared.network;

import android.os.Looper;

import com.google.gson.reflect.TypeToken;
import com.mivevex.shared.network.data.EmptyResponse;
import com.mivevex.shared.network.data.Params;
import com.mivevex.shared.network.exception.GsonErrorResponseException;
import com.mivevex.shared.network.exception.MalformedResponseException;
import com.mivevex.shared.network.exception.NotLoggedInException;
import com.mivevex.shared.network.exception.ResponseCodeException;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;

import java.io.InterruptedIOException;
import java.net.ProtocolException;

/**
 * The signed-in user's OAuth tokens, kept in the app's secure preferences. Logging in trades a
 * username and password (and a two-factor code when the account needs one) for an access token,
 * which every API request then carries; an expired token is renewed with the refresh token.
 */
public class Login {

    private static final BCLog LOG = BCLog.loginLog;

    private static final String KEY_ACCESS_TOKEN = "Login.access_token";
    private static final String KEY_REFRESH_TOKEN = "Login.refresh_token";
    private static final String KEY_EXPIRES_AT = "Login.expires_at";

    /** Why a login was refused; the server names it in the error code. */
    public enum ErrorType {
        BadUsername("bad_username"),
        BadPassword("bad_password"),
        MissingAuthCode("missing_auth_code"),
        BadAuthCode("bad_auth_code"),
        NotAFan("not_a_fan"),
        WrongAccountType("wrong_account_type"),
        Unknown(null);

        private final String code;

        ErrorType(String code) {
            this.code = code;
        }

        static ErrorType fromCode(String code) {
            for (ErrorType type : values()) {
                if (type.code != null && type.code.equals(code)) {
                    return type;
                }
            }
            return Unknown;
        }
    }

    public static class LoginException extends Exception {
        private final ErrorType reason;

        public LoginException(ErrorType reason) {
            super("login refused: " + reason);
            this.reason = reason;
        }

        public ErrorType getReason() {
            return reason;
        }
    }

    /**
     * What an app that keeps data per signed-in user does on login and logout.
     */
    public interface LoginListener {
        boolean hasLoggedInUser();

        void onLogout();

        void onForcedLogout(boolean tokenError, String username);

        void doLoginSync() throws LoginException, MalformedResponseException, NotLoggedInException, ResponseCodeException, InterruptedIOException, ProtocolException;
    }

    /** The answer of the token calls (login, refresh, sign-up). */
    public static class TokenResponse extends EmptyResponse {
        private String accessToken;
        private String refreshToken;
        /** Seconds the access token stays valid. */
        private long expiresIn;
    }

    private static Login instance;

    private String accessToken;
    private boolean tokenRead;
    /** Set on the thread renewing the token, whose own request must not renew it again. */
    private final ThreadLocal<Boolean> refreshing = new ThreadLocal<>();
    /** Held while the token is renewed, so that only one thread renews it at a time. */
    private final Object refreshLock = new Object();

    public static synchronized Login getInstance() {
        if (instance == null) {
            instance = new Login();
        }
        return instance;
    }

    /**
     * The current access token, renewed first when it has expired (off the main thread); null
     * while logged out.
     */
    public String getAccessToken() {
        synchronized (this) {
            if (!tokenRead) {
                accessToken = Platform.getPreferences().getSecureString(KEY_ACCESS_TOKEN);
                tokenRead = true;
            }
        }
        if (accessToken != null && isAccessTokenExpired() && refreshing.get() == null
                && Looper.myLooper() != Looper.getMainLooper()) {
            synchronized (refreshLock) {
                if (isAccessTokenExpired()) {
                    refreshAccessToken();
                }
            }
        }
        return accessToken;
    }

    public boolean isLoggedIn() {
        synchronized (this) {
            if (!tokenRead) {
                accessToken = Platform.getPreferences().getSecureString(KEY_ACCESS_TOKEN);
                tokenRead = true;
            }
            return accessToken != null;
        }
    }

    public boolean isAccessTokenExpired() {
        return isLoggedIn() && System.currentTimeMillis() >= Platform.getPreferences().getLong(KEY_EXPIRES_AT, 0);
    }

    /**
     * Signs in; blocks on the network, so call it off the main thread.
     *
     * @param authCode the two-factor code, or empty when the account has none
     */
    public void login(String username, String password, String authCode)
            throws LoginException, MalformedResponseException, NotLoggedInException, ResponseCodeException, InterruptedIOException, ProtocolException {
        GsonRequest<TokenResponse> request = tokenRequest("/oauth_login", "password");
        Params params = request.getParams();
        params.put("username", username);
        params.put("password", password);
        if (authCode != null && !authCode.isEmpty()) {
            params.put("two_factor_auth_code", authCode);
        }
        try {
            storeTokens(request.call());
        } catch (GsonErrorResponseException e) {
            LOG.info("login refused:", e.getErrorCode());
            throw new LoginException(ErrorType.fromCode(e.getErrorCode()));
        }
    }

    private static GsonRequest<TokenResponse> tokenRequest(String path, String grantType) {
        GsonRequest<TokenResponse> request = API.getInstance().createRequest(path, TypeToken.get(TokenResponse.class));
        request.setPost(true);
        request.setSensitive(true);
        request.getParams().put("grant_type", grantType);
        request.getParams().put("client_id", API.getClientId());
        return request;
    }

    /** Keeps the tokens a login, refresh or sign-up answered with. */
    public void storeTokens(TokenResponse tokens) {
        synchronized (this) {
            accessToken = tokens.accessToken;
            tokenRead = true;
        }
        Platform.getPreferences().putSecureString(KEY_ACCESS_TOKEN, tokens.accessToken);
        if (tokens.refreshToken != null) {
            Platform.getPreferences().putSecureString(KEY_REFRESH_TOKEN, tokens.refreshToken);
        }
        Platform.getPreferences().putLong(KEY_EXPIRES_AT, System.currentTimeMillis() + tokens.expiresIn * 1000);
    }

    private void refreshAccessToken() {
        String refreshToken = Platform.getPreferences().getSecureString(KEY_REFRESH_TOKEN);
        if (refreshToken == null) {
            return;
        }
        refreshing.set(Boolean.TRUE);
        try {
            GsonRequest<TokenResponse> request = tokenRequest("/oauth_token", "refresh_token");
            request.getParams().put("refresh_token", refreshToken);
            storeTokens(request.call());
        } catch (Exception e) {
            // The old token stays; requests fail until the next renewal or login works.
            LOG.warn(e, "could not renew the access token");
        } finally {
            refreshing.remove();
        }
    }

    /** Forgets the tokens. */
    public void logout() {
        synchronized (this) {
            accessToken = null;
            tokenRead = true;
        }
        Platform.getPreferences().putSecureString(KEY_ACCESS_TOKEN, null);
        Platform.getPreferences().putSecureString(KEY_REFRESH_TOKEN, null);
        Platform.getPreferences().putLong(KEY_EXPIRES_AT, 0);
    }
}
