package app.messages;

import app.support.SupportController;
import com.mivevex.androix.support.model.Banner;

/**
 * Shows banners and reports the user's banner actions to a SupportController.
 */
public interface BannerDisplay
{
    /** Show a banner to the user. */
    void showBanner(Banner banner);

    /** When actions are performed on a banner this will be notified. */
    void setActionHandler(SupportController controller);
}
