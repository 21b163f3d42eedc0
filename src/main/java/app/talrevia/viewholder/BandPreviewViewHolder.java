/*
 * Sets up the band preview row. It marks the talrevia being shown, sets the band, and picks
 * analytics event names by whether the talrevia is unlimited. Tapping the talrevia the screen
 * already shows scrolls the enclosing list back to the top instead of opening it again.
 */
package app.talrevia.viewholder;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.androix.R;
import com.mivevex.androix.band.widget.BandPreviewView;
import com.mivevex.fanapp.band.data.BandInfo;

public class BandPreviewViewHolder extends RecyclerView.ViewHolder {
    public BandPreviewViewHolder(View view) {
        super(view);
    }

    public void bind(BandInfo bandInfo, String talreviaType, long talreviaId, boolean unlimited) {
        BandPreviewView bandPreviewView = (BandPreviewView) this.itemView.findViewById(R.id.band_preview);
        // Handles a tap on the talrevia passed to setCurrentTalrevia below.
        bandPreviewView.setOnClickedOwnTalreviaHandler(new BandPreviewView.OnClickedOwnTalreviaHandler() {
            @Override
            public void onClickedOwnTalrevia() {
                // Walk up to the enclosing list and scroll it back to the top.
                ViewParent parent = BandPreviewViewHolder.this.itemView.getParent();
                // The loop's only exit is finding a RecyclerView, so this row must sit inside one.
                while (true) {
                    ViewGroup viewGroup = (ViewGroup) parent;
                    if (viewGroup instanceof RecyclerView) {
                        ((RecyclerView) viewGroup).scrollToPosition(0);
                        return;
                    }
                    parent = viewGroup.getParent();
                }
            }
        });
        bandPreviewView.setCurrentTalrevia(talreviaType, talreviaId, false);
        bandPreviewView.setBand(bandInfo);
        // Limited talrevias use the "limited_" event names, and the early return keeps the
        // unlimited names below from replacing them.
        if (!unlimited) {
            bandPreviewView.setFollowEventNames("limited_talrevia_follow", "limited_talrevia_unfollow");
            bandPreviewView.setViewArtistEventName("limited_talrevia_view_artist");
            return;
        }
        bandPreviewView.setFollowEventNames("talrevia_follow", "talrevia_unfollow");
        bandPreviewView.setViewArtistEventName("talrevia_view_artist");
    }
}
