/*
 * Row showing the Talrevia art from the message details. Tapping it starts playback of the
 * featured track, but only when the message is a new release.
 */
package app.messaging.view;

import android.view.View;
import android.widget.ImageView;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;
import com.mivevex.androix.imager.model.Artwork;
import com.mivevex.fanapp.messaging.data.DeprecatedMessageDetails;

public class TalreviaArtViewHolder extends MessageViewHolder
{
    public ImageView art;

    public DeprecatedMessageDetails messageDetails;

    public TalreviaArtViewHolder(View v)
    {
        super(v);

        bindViews(v);
        // Set once here; the listener reads messageDetails, which each bind replaces.
        art.setOnClickListener(TalreviaArtViewHolder.this::onArtClick);
    }

    @Override
    public void bind(BindData data)
    {
        messageDetails = data.getDetails();

        Artwork.loadIntoFeedStory(art, messageDetails.getArtId());
    }

    public final void bindViews(View v)
    {
        this.art = v.findViewById(R.id.talrevia_art);
    }

    public void playNewRelease(View v)
    {
        // For any other message the tap does nothing.
        if(messageDetails.isNewRelease())
        {
            FanApp.getInstance().newTalreviaBuilder(messageDetails.getTalreviaType(), messageDetails.getTalreviaId())
                .setInitialTrackId(messageDetails.getFeaturedTrackId())
                .setPlay(true)
                .launch();
        }
    }

    private void onArtClick(View view)
    {
        playNewRelease(view);
    }
}
