/*
 * Shows the image attached to a message story at its stored aspect ratio and opens it in a gallery
 * dialog when tapped. bind records the story and calls loadImage. loadImage sets the aspect ratio
 * and requests the image together with the view's current width. If the view has no width yet,
 * loadImage waits for the next pre-draw pass and runs again.
 */
package app.messaging.holder;

import android.view.View;
import android.view.ViewTreeObserver;

import app.feed.holder2.StoryViewHolder;
import app.ui2.GalleryDialog;

import com.mivevex.androix.R;
import com.mivevex.androix.imager.model.Image;
import com.mivevex.androix.widget.AspectRatioImageView;
import com.mivevex.fanapp.home.data.story.Story;
import com.mivevex.fanapp.messaging.data.DeprecatedMessageStory;

public class MessageImageHolder extends StoryViewHolder {
    public AspectRatioImageView image;
    public View messageContainer;

    public DeprecatedMessageStory story;

    public MessageImageHolder(View view) {
        super(view);

        bindViews(view);
        bindListeners(view);
    }

    @Override
    public Story getStory() {
        return story;
    }

    @Override
    public void bind(final int position, final int headerPosition, final int storyCount,
                     final Story story, final boolean hasBottomSpace, View.OnClickListener clickListener) {
        this.story = (DeprecatedMessageStory)story;

        loadImage();
    }

    public final void bindViews(View view) {
        image = view.findViewById(R.id.image);
        messageContainer = view.findViewById(R.id.subscriptionMessageStory_message_container);
    }

    public final void bindListeners(View view) {
        view.findViewById(R.id.image).setOnClickListener(v -> handleImageClick(v));
    }

    private void handleImageClick(View v) {
        showImageDialog(v);
    }

    public void loadImage() {
        // The aspect ratio is set before the width check, so once the view is laid out its height
        // follows from its width.
        image.setAspectRatio(story.getMessageImageAspect());
        if (image.getWidth() == 0) {
            // Not laid out yet; retry once the width is known.
            image.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // The listener removes itself first so it fires only once. The retry registers
                    // a new listener only if the width is still 0.
                    image.getViewTreeObserver().removeOnPreDrawListener(this);
                    loadImage();
                    // Returning true lets the current draw go ahead.
                    return true;
                }
            });
            return;
        }

        // Passes the measured width along with the image id to the loader.
        Image.loadMessageImageInto(image, story.getMessageImageId(), image.getWidth());
    }

    public void showImageDialog(View v) {
        Long id = story.getMessageImageId();
        // With no image id, no dialog opens. Otherwise the gallery holds that single image and
        // starts on it.
        if (id == null) return;
        new GalleryDialog(v.getContext(), new long[] { id }, false, id).show();
    }
}
