/*
 * Row showing the message's image sized to the view's width, which opens a one-image gallery when
 * tapped. bind stores the image id and calls loadImage, which waits for layout while the width is
 * still 0.
 */
package app.messaging.view;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.mivevex.androix.R;
import com.mivevex.androix.imager.model.Image;

import app.ui2.GalleryDialog;

public class MessageImageViewHolder extends MessageViewHolder
{
    public ImageView image;

    public long messageImageId;

    public MessageImageViewHolder(View v)
    {
        super(v);

        bindViews(v);
        bindClick(v);
    }

    @Override
    public void bind(BindData data)
    {
        messageImageId = data.getDetails().getMessageImageId();
        loadImage();
    }

    public final void bindViews(View v)
    {
        this.image = v.findViewById(R.id.image);
    }

    public final void bindClick(View v)
    {
        View button = v.findViewById(R.id.image);
        button.setOnClickListener(MessageImageViewHolder.this::onImageClick);
    }

    public void loadImage()
    {
        if(image.getWidth() == 0){
            // not laid out yet: retry once the width is known
            ViewTreeObserver vto = image.getViewTreeObserver();
            vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // Removed before reloading so the listener fires only once; returning true
                    // lets the pending draw go ahead.
                    image.getViewTreeObserver().removeOnPreDrawListener(this);
                    loadImage();
                    return true;
                }
            });
        }else{
            // The current width is passed so the image is loaded for the space it fills.
            Image.loadMessageImageInto(image, messageImageId, image.getWidth());
        }
    }

    private void onImageClick(View view)
    {
        showImageDialog(view);
    }

    public void showImageDialog(View view)
    {
        // A gallery holding only this image and opening on it.
        new GalleryDialog(view.getContext(), new long[] { messageImageId }, false, messageImageId).show();
    }
}
