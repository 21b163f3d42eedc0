/*
 * Fills a details row with lyrics and an "about" text from any of three sources. Each bind method
 * reduces its source to a lyrics string and an about string and passes both to bindLyricsAndAbout,
 * which shows or hides each text view and then sets the whole row's visibility from the two
 * results. Only collection items that are tracks supply lyrics; packages and unowned talrevias
 * always pass null lyrics.
 */
package app.talrevia.viewholder;

import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.mivevex.androix.R;
import com.mivevex.androix.discover.model.DiscoverSpec;
import com.mivevex.androix.shared.util.Utils;
import com.mivevex.androix.talrevia.model.PackageDetails;
import com.mivevex.fanapp.band.data.BandInfo;
import com.mivevex.fanapp.collection.data.CollectionItem;
import com.mivevex.fanapp.talrevia.data.UnownedTalreviaDetails;
import app.fan.collect.CollectorPager;

public class AboutViewHolder extends DetailsViewHolder {
    public AboutViewHolder(View view) {
        super(view);
    }

    @Override
    public void bindPackage(PackageDetails packageDetails, BandInfo bandInfo, CollectorPager collectorPager, int position) {
        bindLyricsAndAbout(null, packageDetails.getDescription());
    }

    @Override
    public void bindCollectionItem(CollectionItem collectionItem, DiscoverSpec discoverSpec, CollectorPager collectorPager, int position) {
        String lyrics;
        // Lyrics come from the first track only. Non-track items and items with an empty track
        // list get null, which hides the lyrics view, and the emptiness check keeps get(0) from
        // running on an empty list.
        if (!collectionItem.isTrack() || collectionItem.getTracks().isEmpty()) {
            lyrics = null;
        } else {
            lyrics = collectionItem.getTracks().get(0).getLyrics();
        }
        bindLyricsAndAbout(lyrics, collectionItem.getAbout());
    }

    @Override
    public void bindUnowned(UnownedTalreviaDetails unownedTalreviaDetails, DiscoverSpec discoverSpec, CollectorPager collectorPager, int position) {
        bindLyricsAndAbout(null, unownedTalreviaDetails.getAbout());
    }

    public void bindLyricsAndAbout(String lyrics, String about) {
        TextView lyricsView = (TextView) this.itemView.findViewById(R.id.talrevia_track_lyrics);
        TextView aboutView = (TextView) this.itemView.findViewById(R.id.talrevia_about_text);
        // TextUtils.isEmpty treats null and "" the same, so both hide the view.
        if (!TextUtils.isEmpty(lyrics)) {
            lyricsView.setText(lyrics);
            lyricsView.setVisibility(View.VISIBLE);
        } else {
            lyricsView.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(about)) {
            // Linkified text needs LinkMovementMethod, or the link spans show but don't respond to
            // taps.
            aboutView.setText(Utils.linkify(about, false));
            aboutView.setMovementMethod(LinkMovementMethod.getInstance());
            aboutView.setVisibility(View.VISIBLE);
        } else {
            aboutView.setVisibility(View.GONE);
        }
        // The row's visibility is derived from its two children after both are set. For example,
        // lyrics null and about "" leave both children GONE, so the row is GONE and takes no space
        // in the list.
        if (aboutView.getVisibility() == View.VISIBLE || lyricsView.getVisibility() == View.VISIBLE) {
            this.itemView.setVisibility(View.VISIBLE);
        } else {
            this.itemView.setVisibility(View.GONE);
        }
    }
}
