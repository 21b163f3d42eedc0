package app.support;

import android.content.Context;

import com.mivevex.fanapp.sync.data.ServerInfo;
import com.mivevex.shared.network.API;

import services.AppServices;

/**
 * The site's legal and help pages: the paths come from the server info, the host from the app's
 * server setting.
 */
public class LegalLinks {

    public String termsOfServiceUrl() {
        ServerInfo info = ServerInfo.get();
        return pageUrl(info != null && info.getTosPath() != null ? info.getTosPath() : "/terms_of_use");
    }

    public String privacyPolicyUrl() {
        ServerInfo info = ServerInfo.get();
        return pageUrl(info != null && info.getPrivacyPath() != null ? info.getPrivacyPath() : "/privacy");
    }

    public String copyrightPolicyUrl() {
        ServerInfo info = ServerInfo.get();
        return pageUrl(info != null && info.getCopyrightPath() != null ? info.getCopyrightPath() : "/copyright");
    }

    /** Opens the help pages in the browser. */
    public void openHelp(Context context) {
        AppServices.getViewUtils().openUrl(context, pageUrl("/help"));
    }

    private String pageUrl(String path) {
        return API.getInstance().buildUrl(path).toString();
    }
}
