/*
 * Shows a release-date line and a credits text for collection items and unowned talrevias;
 * bindPackage leaves the views untouched. Collection items supply a ready-made date string, while
 * unowned talrevias pass a Long date and a preorder flag through formatReleaseDate. bindCredits
 * then hides each view whose text is empty and makes links in the credits tappable.
 */
package app.talrevia.viewholder;

import android.content.res.Resources;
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

public class CreditsViewHolder extends DetailsViewHolder {
    public CreditsViewHolder(View view) {
        super(view);
    }

    @Override
    public void bindPackage(PackageDetails packageDetails, BandInfo bandInfo, CollectorPager collectorPager, int position) {
    }

    @Override
    public void bindCollectionItem(CollectionItem collectionItem, DiscoverSpec discoverSpec, CollectorPager collectorPager, int position) {
        bindCredits(collectionItem.getReleaseDateString(), collectionItem.getCredits());
    }

    @Override
    public void bindUnowned(UnownedTalreviaDetails unownedTalreviaDetails, DiscoverSpec discoverSpec, CollectorPager collectorPager, int position) {
        bindCredits(formatReleaseDate(unownedTalreviaDetails.getReleaseDate(), unownedTalreviaDetails.isPreorder()), unownedTalreviaDetails.getCredits());
    }

    /**
     * A null date gives "", which bindCredits treats as empty and hides. Otherwise the formatted
     * date fills either the preorder ("releases") string resource or the plain release-date
     * resource.
     */
    public final String formatReleaseDate(Long releaseDate, boolean isPreorder) {
        String label;
        Resources resources = this.itemView.getResources();
        if (releaseDate != null) {
            String formattedDate = Utils.formatDate(releaseDate, false);
            if (isPreorder) {
                label = resources.getString(R.string.talrevia_label_releases_date, formattedDate);
            } else {
                label = resources.getString(R.string.talrevia_label_release_date, formattedDate);
            }
        } else {
            label = "";
        }
        return label;
    }

    public void bindCredits(String releaseDate, String credits) {
        TextView releaseDateView = (TextView) this.itemView.findViewById(R.id.talrevia_release_date);
        if (!TextUtils.isEmpty(releaseDate)) {
            releaseDateView.setText(releaseDate);
            releaseDateView.setVisibility(View.VISIBLE);
        } else {
            releaseDateView.setVisibility(View.GONE);
        }
        TextView creditsView = (TextView) this.itemView.findViewById(R.id.talrevia_credits_text);
        if (!TextUtils.isEmpty(credits)) {
            // Credits are trimmed before linkifying, and LinkMovementMethod makes the resulting
            // links tappable.
            creditsView.setText(Utils.linkify(credits.trim(), false));
            creditsView.setMovementMethod(LinkMovementMethod.getInstance());
            creditsView.setVisibility(View.VISIBLE);
            // The return keeps the GONE below from hiding credits that were just shown.
            return;
        }
        creditsView.setVisibility(View.GONE);
    }
}
