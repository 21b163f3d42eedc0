/*
 * Shows a video message's poster thumbnail at the video's original aspect ratio and opens the
 * video when the thumbnail or the play button is tapped. bind builds a new VideoClickListener
 * holding the bound story and attaches it to both views. On tap, the listener checks the network,
 * asks the video info for a URL based on whether the connection is Wi-Fi, and passes that URL to
 * the app to open. When offline, it shows the offline alert instead.
 */
package app.messaging.holder;

import android.view.View;
import android.widget.ImageView;

import app.feed.holder2.StoryViewHolder;
import services.AppServices;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;
import com.mivevex.androix.imager.model.Image;
import com.mivevex.androix.widget.AspectRatioImageView;
import com.mivevex.fanapp.home.data.story.Story;
import com.mivevex.fanapp.messaging.data.DeprecatedMessageStory;
import com.mivevex.fanapp.messaging.data.DeprecatedVideoInfo;
import com.mivevex.shared.platform.Platform;

public class VideoMessageHolder extends StoryViewHolder {
    public View messageContainer;
    public AspectRatioImageView thumbnail;
    public ImageView playButton;

    public DeprecatedMessageStory story;

    public VideoMessageHolder(View view) {
        super(view);

        bindViews(view);
    }

    @Override
    public Story getStory() {
        return story;
    }

    @Override
    public void bind(final int position, final int headerPosition, final int storyCount,
                     final Story s, final boolean hasBottomSpace,
                     final View.OnClickListener clickListener) {
        this.story = (DeprecatedMessageStory)s;

        DeprecatedVideoInfo video = story.getVideoInfo();
        // With no video info, bind returns before touching the views, so the thumbnail, the ratio
        // and the listeners keep what an earlier bind set.
        if (video == null) return;

        thumbnail.setAspectRatio((float)video.getOriginalAspect());
        Image.loadSubscriptionVideoThumbInto(thumbnail, video.getPosterImageId());

        // A new listener per bind ties taps to this story rather than to whatever the holder's
        // field holds later.
        VideoClickListener listener = new VideoClickListener(story);
        thumbnail.setOnClickListener(listener);
        playButton.setOnClickListener(listener);
    }

    public final void bindViews(View view) {
        thumbnail = view.findViewById(R.id.image);
        playButton = view.findViewById(R.id.play_button);
        messageContainer = view.findViewById(R.id.subscriptionMessageStory_message_container);
    }

    /**
     * A static nested class, so it holds no reference to the holder, only the story passed in.
     */
    public static class VideoClickListener implements View.OnClickListener {
        public final DeprecatedMessageStory story;

        public VideoClickListener(DeprecatedMessageStory story) {
            this.story = story;
        }

        @Override
        public void onClick(View v) {
            if (Platform.getNetwork().isOnline()) {
                DeprecatedVideoInfo video = story.getVideoInfo();
                // The video info is read again at tap time, and a null ends the tap without any
                // feedback.
                if (video == null) return;

                // The Wi-Fi flag lets the video info choose which URL to return.
                String url = video.getURL(Platform.getNetwork().isWifi());
                FanApp.getInstance().openVideo(url);
            }
            else {
                AppServices.getOfflineAlerts().showOfflineAlert(v.getContext());
            }
        }
    }
}
