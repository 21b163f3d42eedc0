package app.impersonation;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.mivevex.androix.FanApp;
import com.mivevex.shared.network.ApiRequest;

import java.util.Map;

/**
 * An admin's impersonation of a fan: while a fan id is set, requests carry it as
 * admin_impersonate_fan and the server answers as that fan would see things.
 */
public class ImpersonationManager {

    private static final String PARAM = "admin_impersonate_fan";
    private static final String KEY_FAN = "impersonated_fan";

    private static final ImpersonationManager instance = new ImpersonationManager();

    public static ImpersonationManager getInstance() {
        return instance;
    }

    private static SharedPreferences prefs() {
        return FanApp.getInstance().getSharedPreferences("impersonation", Context.MODE_PRIVATE);
    }

    /** The impersonated fan's id, or null when nobody is impersonated. */
    public String getImpersonationId() {
        String id = prefs().getString(KEY_FAN, null);
        return TextUtils.isEmpty(id) ? null : id;
    }

    /**
     * Sets (or, with null, clears) the impersonated fan; takes effect once the returned editor is
     * applied.
     */
    public SharedPreferences.Editor setImpersonation(String fanId) {
        SharedPreferences.Editor editor = prefs().edit();
        return TextUtils.isEmpty(fanId) ? editor.remove(KEY_FAN) : editor.putString(KEY_FAN, fanId.trim());
    }

    public void addParams(Map<String, Object> params) {
        String id = getImpersonationId();
        if (id != null) {
            params.put(PARAM, id);
        }
    }

    public void attachTo(ApiRequest<?> request) {
        addParams(request.getParams());
    }
}
