package app.support;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.support.model.Banner;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.messages.AlertBannerDisplay;
import app.messages.BannerDisplay;
import services.AppServices;

/**
 * Shows the server's notice banners and handles what the fan does with them: a dismissed banner
 * is remembered by name and not shown again.
 */
public class SupportController {

    private final BannerDisplay display = new AlertBannerDisplay();
    /** Names of the banners shown since the app started: each shows once a run. */
    private final Set<String> shown = new HashSet<>();

    public SupportController() {
        display.setActionHandler(this);
    }

    /** Shows the first banner the fan hasn't dismissed or seen in this run, over the root screen. */
    public void showBanners(List<Banner> banners) {
        if (FanApp.getInstance().getRootActivity() == null) {
            return;
        }
        Set<String> dismissed = AppServices.getSettings().getDismissedBanners();
        for (Banner banner : banners) {
            if (!dismissed.contains(banner.name) && shown.add(banner.name)) {
                display.showBanner(banner);
                return;
            }
        }
    }

    public void dismissBanner(Banner banner) {
        AppServices.getSettings().addDismissedBanner(banner.name);
    }
}
