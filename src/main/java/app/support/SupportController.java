package app.support;

import com.mivevex.androix.support.model.Banner;

import services.AppServices;

/**
 * Handles what the fan does with a notice banner: a dismissed banner is remembered by name and
 * not shown again.
 */
public class SupportController {

    public void dismissBanner(Banner banner) {
        AppServices.getSettings().addDismissedBanner(banner.name);
    }
}
