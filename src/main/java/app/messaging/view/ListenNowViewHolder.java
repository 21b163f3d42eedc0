/*
 * Row with a listen-now button. bind only keeps the message details, and a button tap launches
 * playback of the message's featured track.
 */
package app.messaging.view;

import android.view.View;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;
import com.mivevex.fanapp.messaging.data.DeprecatedMessageDetails;

public class ListenNowViewHolder extends MessageViewHolder
{
    public DeprecatedMessageDetails messageDetails;

    public ListenNowViewHolder(View v)
    {
        super(v);

        bindClick(v);
    }

    @Override
    public void bind(BindData data)
    {
        messageDetails = data.getDetails();
    }

    public final void bindClick(View v)
    {
        View button = v.findViewById(R.id.listen_now_button);
        button.setOnClickListener(ListenNowViewHolder.this::onListenClick);
    }

    private void onListenClick(View view)
    {
        playTrack(view);
    }

    /**
     * Needs a prior bind. Builds the launch from the stored details' type, id and featured track,
     * with play set so playback starts at once.
     */
    public void playTrack(View view)
    {
        FanApp.getInstance().newTalreviaBuilder(messageDetails.getTalreviaType(), messageDetails.getTalreviaId())
            .setInitialTrackId(messageDetails.getFeaturedTrackId())
            .setPlay(true)
            .launch();
    }
}
