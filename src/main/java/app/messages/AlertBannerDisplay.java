/*
 * Shows a support banner as an AlertDialog on the current root activity. The primary button opens
 * the banner's URL, records a tap event by banner type, and dismisses dismissible banners. The
 * "not now" button appears only for dismissible banners. setActionHandler supplies the
 * SupportController used for dismissal and resets the context reference. showBanner then points
 * that reference at the activity the dialog is shown on, which onPrimaryAction needs to open the
 * link.
 */
package app.messages;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import app.stats.StatsController;
import app.support.SupportController;
import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;
import com.mivevex.androix.root.RootActivity;
import com.mivevex.androix.support.model.Banner;
import com.mivevex.shared.util.BCLog;

import java.lang.ref.WeakReference;

import services.AppServices;

public class AlertBannerDisplay implements BannerDisplay
{
    /**
     * Receives dismissBanner calls for dismissible banners.
     */
    public SupportController actionHandler;
    /**
     * Weak reference to the activity the last banner was shown on, read when the primary button is
     * tapped.
     */
    public WeakReference<Context> contextRef;

    @Override
    public void showBanner(Banner banner)
    {
        // Rate-me banners are never shown by this display.
        if (banner.getType() == Banner.TYPE_RATEME)
        {
            return;
        }

        RootActivity rootActivity = FanApp.getInstance().getRootActivity();

        // Without an activity there is nothing to attach the dialog to, so the banner is dropped
        // with a warning.
        if (rootActivity == null)
        {
            BCLog.uiLog.warn("Can not display a banner when there is no current activity.");
            return;
        }
        else
        {
            // Stored so the link can be opened from the same activity after the user taps.
            contextRef = new WeakReference<Context>(rootActivity);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(rootActivity, R.style.DialogTheme);
        builder.setMessage(getMessageText(banner));
        builder.setPositiveButton(getPrimaryLabel(banner), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                onPrimaryAction(banner);
            }
        });

        CharSequence dismissLabel = getDismissLabel(banner);

        // A non-dismissible banner gets no negative button and offers only its primary action.
        if (dismissLabel != null)
        {
            builder.setNegativeButton(dismissLabel, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    onDismiss(banner);
                }
            });
        }

        builder.show();
    }

    @Override
    public void setActionHandler(SupportController controller)
    {
        this.actionHandler = controller;
        // Starts empty; showBanner fills it.
        this.contextRef = new WeakReference<Context>(null);
    }

    public void onPrimaryAction(Banner banner)
    {
        Context c = contextRef.get();

        // The activity may have been released since the dialog was shown; in that case no link is
        // opened and nothing is recorded.
        if (c == null)
        {
            BCLog.uiLog.warn("Lost context before we could launch the action for banner:", banner);
            return;
        }

        // Order: open the link, record the tap event, then dismiss if allowed.
        AppServices.getLinkHandler().openUrl(c, banner.url);

        String event;

        switch (banner.getType())
        {
            case Banner.TYPE_RATEME:
                event = "banner_tap_rateme";
                break;
            case Banner.TYPE_UPDATE:
                event = "banner_tap_update";
                break;
            default:
                event = "banner_tap_other";
                break;
        }

        StatsController.getInstance().recordEvent(event);

        // A non-dismissible banner stays with the controller after its action runs.
        if (banner.dismissible)
        {
            actionHandler.dismissBanner(banner);
        }
    }

    public void onDismiss(Banner banner)
    {
        if (banner.dismissible)
        {
            actionHandler.dismissBanner(banner);
        }
    }

    public CharSequence getPrimaryLabel(Banner banner)
    {
        switch (banner.getType())
        {
            case Banner.TYPE_RATEME:
                return FanApp.getInstance().getString(R.string.banner_action_rateme);
            case Banner.TYPE_UPDATE:
                return FanApp.getInstance().getString(R.string.banner_action_update);
            default:
                return FanApp.getInstance().getString(R.string.banner_action_more_info);
        }
    }

    public CharSequence getDismissLabel(Banner banner)
    {
        // Null tells showBanner to add no dismiss button.
        return !banner.dismissible ? null : FanApp.getInstance().getString(R.string.banner_dismissal_not_now);
    }

    public CharSequence getMessageText(Banner banner)
    {
        return banner.text;
    }

}
