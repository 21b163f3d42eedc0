/*
 * Row showing a video's poster at the video's aspect ratio; tapping the poster or the play button
 * opens the video. bind stores the video info from the message details, and onClick uses it to
 * pick a URL for the current network.
 */
package app.messaging.view;

import android.view.View;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;
import com.mivevex.androix.imager.model.Image;
import com.mivevex.androix.widget.AspectRatioImageView;
import com.mivevex.fanapp.messaging.data.DeprecatedVideoInfo;

import com.mivevex.shared.platform.Platform;
import services.AppServices;

public class VideoViewHolder extends MessageViewHolder
{
    public AspectRatioImageView thumbnail;
    public View playButton;

    public DeprecatedVideoInfo videoInfo;

    public VideoViewHolder(View v)
    {
        super(v);

        bindViews(v);
        bindClicks(v);
    }

    @Override
    public void bind(BindData data)
    {
        videoInfo = data.getDetails().getVideoInfo();
        // The ratio is applied before the poster loads; the value from the details is cast to
        // float.
        thumbnail.setAspectRatio((float) videoInfo.getOriginalAspect());

        Image.loadSubscriptionVideoThumbInto(thumbnail, videoInfo.getPosterImageId());
    }

    public final void bindViews(View v)
    {
        this.thumbnail = v.findViewById(R.id.image);
        this.playButton = v.findViewById(R.id.play_button);
    }

    public final void bindClicks(View v)
    {
        v.findViewById(R.id.image).setOnClickListener(VideoViewHolder.this::onThumbClick);
        v.findViewById(R.id.play_button).setOnClickListener(VideoViewHolder.this::onPlayClick);
    }

    private void onThumbClick(View view)
    {
        onClick(view);
    }

    private void onPlayClick(View view)
    {
        onClick(view);
    }

    /**
     * Offline taps only show the alert. When online, a holder never bound has a null videoInfo and
     * the tap is ignored; otherwise the URL depends on whether the connection is Wi-Fi.
     */
    public void onClick(View view)
    {
        if (!Platform.getNetwork().isOnline())
        {
            AppServices.getDialogs().showOfflineAlert(view.getContext());
        }
        else
        {
            if (videoInfo == null)
            {
                return;
            }
            String url = videoInfo.getURL(Platform.getNetwork().isWifi());
            FanApp.getInstance().openVideo(url);
        }
    }
}
