/*
 * Renders one feed story row, choosing the avatar image, title text, date, type icon and tap
 * target from the story's concrete type. bind stores the story, picks a fan image or band artwork
 * for bioImage, builds the title with the static buildTitle, and installs a click listener chosen
 * by the story's type code in setClickListener. Each listener keeps the story it was made with and
 * opens the discover screen, a band page or a fan profile through FanApp. onEvent replays a click
 * on the row, so it reaches whichever listener the last bind installed.
 */
package app.feed.holder2;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;
import com.mivevex.androix.imager.model.Artwork;
import com.mivevex.androix.imager.model.Image;
import com.mivevex.androix.shared.util.Utils;
import com.mivevex.fanapp.discover.data.DiscoverArgs;
import com.mivevex.fanapp.discover.data.DiscoverSpec;
import com.mivevex.fanapp.discover.data.GenreColors;
import com.mivevex.fanapp.home.data.DeprecatedFeedBandInfo;
import com.mivevex.fanapp.home.data.DeprecatedFeedFanInfo;
import com.mivevex.fanapp.home.data.story.BandStory;
import com.mivevex.fanapp.home.data.story.DiscoverFollowStory;
import com.mivevex.fanapp.home.data.story.FanStory;
import com.mivevex.fanapp.home.data.story.FolloweePurchaseStory;
import com.mivevex.fanapp.home.data.story.FolloweeSubscriptionStory;
import com.mivevex.fanapp.home.data.story.NewFollowerStory;
import com.mivevex.fanapp.home.data.story.NewNotableStory;
import com.mivevex.fanapp.home.data.story.NewReleaseStory;
import com.mivevex.fanapp.home.data.story.NonFolloweePurchaseStory;
import com.mivevex.fanapp.home.data.story.Story;

import app.events.EventBus;
import app.events.ItemHolder;
import services.AppServices;
import app.feed2.StoryUtils;
import textformat.TextFormatter;

public class StoryViewHolder2 extends StoryViewHolder implements ItemHolder {
    /**
     * Story from the latest bind, returned by getStory.
     */
    public Story story;

    public ImageView bioImage;
    public TextView title;
    public ImageView typeIcon;
    public TextView storyDate;
    public TextView debugStoryType;

    public StoryViewHolder2(View itemView) {
        super(itemView);
        bindViews(itemView);
    }

    /**
     * Tests story types in a fixed order and returns the title of the first match; types not
     * handled below get an empty string. Resource strings become styled text through
     * Utils.fromHtml, except non-followee purchases, which go through TextFormatter, and notable
     * stories, which supply their own title.
     */
    public static CharSequence buildTitle(Context context, Story story) {
        if (story instanceof DiscoverFollowStory) {
            final DiscoverSpec spec = ((DiscoverFollowStory)story).getDiscoverSpec();
            // A part counts only when present and not the default value; the tag is also dropped
            // when it equals the genre name so the same word is not shown twice.
            boolean genre = spec.getGenreNormName() != null && !spec.getGenreNormName().equals(DiscoverArgs.DEFAULT_GENRE);
            boolean tag = spec.getTagName() != null && !spec.getTagName().isEmpty() && !spec.getTagName().equals(spec.getGenreNormName());
            boolean location = spec.getGeonameName() != null && !spec.getGeonameName().isEmpty() && !spec.getGeonameName().equals(DiscoverArgs.DEFAULT_LOCATION);
            boolean format = spec.getFormat() != null && !spec.getFormat().isEmpty() && !spec.getFormat().equals(DiscoverArgs.DEFAULT_FORMAT);

            SpannableStringBuilder sb = new SpannableStringBuilder();
            Spanned separator = new SpannedString("/");

            // One color, looked up from the genre name even when the genre part is left out, tints
            // every part.
            int color = GenreColors.lookup(spec.getGenreNormName());

            if (genre) {
                SpannableString normname = new SpannableString("" + spec.getGenreNormName());
                normname = new SpannableString(normname.toString().toLowerCase());
                normname.setSpan(new ForegroundColorSpan(color), 0, normname.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                normname.setSpan(new StyleSpan(Typeface.BOLD), 0, normname.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sb.append(normname);
            }
            else if (location && !tag && !format || format && !tag && !location) {
                // Reached without a genre only when exactly one of location or format is set and
                // there is no tag.
                SpannableString normname = new SpannableString("best selling");
                normname.setSpan(new ForegroundColorSpan(color), 0, normname.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                normname.setSpan(new StyleSpan(Typeface.BOLD), 0, normname.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sb.append(normname);
            }

            // Each later part is lowercased, bold and colored, and joined by a plain "/" only when
            // something comes before it. Example: genre jazz, no tag, location oslo and default
            // format give "jazz/oslo"; location oslo alone gives "best selling/oslo".
            if (tag) {
                if (sb.length() > 0) sb.append(separator);
                SpannableString tagname = new SpannableString("" + spec.getTagName());
                tagname = new SpannableString(tagname.toString().toLowerCase());
                tagname.setSpan(new ForegroundColorSpan(color), 0, tagname.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                tagname.setSpan(new StyleSpan(Typeface.BOLD), 0, tagname.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sb.append(tagname);
            }

            if (location) {
                if (sb.length() > 0) sb.append(separator);
                SpannableString geosname = new SpannableString("" + spec.getGeonameName());
                geosname = new SpannableString(geosname.toString().toLowerCase());
                geosname.setSpan(new ForegroundColorSpan(color), 0, geosname.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                geosname.setSpan(new StyleSpan(Typeface.BOLD), 0, geosname.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sb.append(geosname);
            }

            if (format) {
                if (sb.length() > 0) sb.append(separator);
                SpannableString formatname = new SpannableString("" + spec.getFormat());
                formatname = new SpannableString(formatname.toString().toLowerCase());
                formatname.setSpan(new ForegroundColorSpan(color), 0, formatname.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                formatname.setSpan(new StyleSpan(Typeface.BOLD), 0, formatname.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sb.append(formatname);
            }

            // The prefix is inserted last and stays unstyled, because SPAN_EXCLUSIVE_EXCLUSIVE
            // spans do not grow over text inserted at their start; with no parts the result is
            // just "Suggested in ".
            sb.insert(0, "Suggested in ");

            return sb;
        }
        if (story instanceof FolloweePurchaseStory) {
            final FolloweePurchaseStory pStory = (FolloweePurchaseStory)story;

            final String displayName = pStory.getFanInfo().getDisplayName();
            String titleText;

            // Type "a" selects the album strings and any other type the track strings, each with a
            // preorder variant.
            if (pStory.getTalreviaType().equals("a")) {
                if (pStory.isPreorder()) {
                    titleText = context.getString(R.string.home_story_followee_purchase_title_preorder_album, displayName);
                }
                else {
                    titleText = context.getString(R.string.home_story_followee_purchase_title_album, displayName);
                }
            } else {
                if (pStory.isPreorder()) {
                    titleText = context.getString(R.string.home_story_followee_purchase_title_preorder_track, displayName);
                }
                else {
                    titleText = context.getString(R.string.home_story_followee_purchase_title_track, displayName);
                }
            }

            return Utils.fromHtml(titleText);
        }
        if (story instanceof FolloweeSubscriptionStory) {
            final FolloweeSubscriptionStory sStory = (FolloweeSubscriptionStory)story;

            final DeprecatedFeedFanInfo fan = sStory.getFanInfo();
            final DeprecatedFeedBandInfo band = sStory.getBandInfo();

            final String displayName = fan.getDisplayName();
            String bandName = band.getName();

            String titleText;

            // The band name is HTML-escaped before going into the HTML template, so characters
            // such as & or < in it show literally; any service name other than "subscription" uses
            // the template that also names the service.
            if (sStory.getServiceName().equals("subscription")) {
                bandName = TextUtils.htmlEncode(bandName);
                titleText = context.getString(R.string.home_story_followee_subscription_title, displayName, bandName);
            }
            else {
                String sName = sStory.getServiceName();
                bandName = TextUtils.htmlEncode(bandName);
                titleText = context.getString(R.string.home_story_followee_subscription_title_service_name, displayName, bandName, sName);
            }

            return Utils.fromHtml(titleText);
        }
        if (story instanceof NewFollowerStory) {
            final NewFollowerStory nfStory = (NewFollowerStory)story;
            final String displayName = nfStory.getFanInfo().getDisplayName();
            final String titleText = context.getString(R.string.home_story_new_follower_title, displayName);
            return Utils.fromHtml(titleText);
        }
        if (story instanceof NewNotableStory) {
            final NewNotableStory nnStory = (NewNotableStory)story;
            return nnStory.getTitle();
        }
        if (story instanceof NewReleaseStory) {
            final NewReleaseStory rStory = (NewReleaseStory)story;

            DeprecatedFeedBandInfo band = rStory.getBandInfo();
            // Follows other than direct_band_follow credit the label when one exists, the same
            // choice bind makes for the image.
            if (!"direct_band_follow".equals(rStory.getFollowType()) && rStory.getLabelInfo() != null) {
                band = rStory.getLabelInfo();
            }

            String bandName = band.getName();

            // A "various artists" name, in any letter case, is replaced by the story's own band
            // name.
            if ("various artists".equalsIgnoreCase(bandName)) {
                bandName = rStory.getBandName();
            }

            String titleText;

            // Subscription items choose between exclusive and nonexclusive wording, and exclusive
            // ones between the default and custom service name; other releases choose preorder or
            // regular wording.
            if (rStory.isSubscriptionItem()) {
                if (rStory.isSubscriptionOnly()) {
                    if ("subscription".equals(rStory.getServiceName())) {
                        titleText = context.getString(R.string.home_story_new_release_title_subscription, bandName);
                    }
                    else {
                        titleText = context.getString(R.string.home_story_new_release_title_subscription_custom_name, bandName);
                    }

                }
                else {
                    titleText = context.getString(R.string.home_story_new_release_title_subscription_nonexclusive, bandName);
                }
            } else {
                if (rStory.isPreorder()) {
                    titleText = context.getString(R.string.home_story_new_release_title_preorder, bandName);
                } else {
                    titleText = context.getString(R.string.home_story_new_release_title, bandName);
                }
            }

            return Utils.fromHtml(titleText);
        }
        if (story instanceof NonFolloweePurchaseStory) {
            final NonFolloweePurchaseStory pStory = (NonFolloweePurchaseStory)story;
            final DeprecatedFeedFanInfo fan = pStory.getFanInfo();
            final String itemTitle = pStory.getItemTitle();
            final String displayName = fan.getDisplayName();
            final CharSequence formattedText;

            // Preorder is checked first, so a preorder of a full discography still gets the
            // preorder title with the item title.
            if (pStory.isPreorder()) {
                formattedText = TextFormatter.getFormattedText(context, R.string.home_story_nonfollowee_purchase_title_preorder, displayName, itemTitle);
            } else {
                if (pStory.isFullDiscography()) {
                    formattedText = TextFormatter.getFormattedText(context, R.string.home_story_nonfollowee_purchase_title_discography, displayName, pStory.getBandName());
                } else {
                    formattedText = TextFormatter.getFormattedText(context, R.string.home_story_nonfollowee_purchase_title, displayName, itemTitle);
                }
            }

            return formattedText;
        }
        return "";
    }

    ///////////////
    // ItemHolder

    @Override
    public void onEvent(EventBus eventBus) {
        // Simulates a tap, so the listener installed by the last setClickListener call runs.
        itemView.performClick();
    }

    ///////////////
    // StoryViewHolder

    @Override
    public Story getStory() {
        return story;
    }

    @Override
    public void bind(final int position, final int itemCount, final int dividerMask,
                     Story story, boolean newActivityIndicator, View.OnClickListener accountClickListener) {
        final Context context = itemView.getContext();
        this.story = story;

        long imageId = 0;
        boolean fan = true;

        // Reset to visible since a recycled row may have hidden it; the branches below may hide it
        // again.
        bioImage.setVisibility(View.VISIBLE);

        // These types show no image; imageId stays 0, so the check further down hides the view.
        if (story instanceof DiscoverFollowStory || story instanceof NonFolloweePurchaseStory) {
            bioImage.setVisibility(View.GONE);
        } else if (story instanceof FanStory) {
            // FanStory is tested before BandStory, so a story that is both loads a fan image.
            imageId = ((FanStory) story).getFanInfo().getImageId();
            fan = true;
        } else if (story instanceof BandStory) {
            DeprecatedFeedBandInfo band = ((BandStory) story).getBandInfo();
            // Non-direct new releases use the label's info when present, as buildTitle does.
            if (story instanceof NewReleaseStory) {
                NewReleaseStory nrStory = (NewReleaseStory) story;
                if (!"direct_band_follow".equals(nrStory.getFollowType()) && nrStory.getLabelInfo() != null) {
                    band = nrStory.getLabelInfo();
                }
            }

            if (band != null && band.getImageId() != null) {
                imageId = band.getImageId();
            }
            // Without a band image id above zero, the band's latest artwork id is used and loaded
            // as artwork rather than a fan image; e.g. no image id and latest art 42 loads art 42,
            // and with neither the view is hidden.
            if (imageId <= 0) {
                if (band != null && band.getLatestArtId() != null) {
                    imageId = band.getLatestArtId();
                }
                fan = false;
            }
        }

        if (imageId > 0) {
            bioImage.setVisibility(View.VISIBLE);
            if (fan) {
                Image.loadFanImageInto(bioImage, imageId);
            } else {
                Artwork.loadIntoImageView(bioImage, imageId);
            }
        } else {
            bioImage.setVisibility(View.GONE);
        }

        this.title.setText(buildTitle(context, story));

        // Milliseconds divided by 1000 give the seconds the relative date formatter takes.
        storyDate.setText(Utils.formatRelativeDate(context.getResources(), story.getStoryDateMillis() / 1000));

        setClickListener(story);

        typeIcon.setImageDrawable(StoryUtils.getStoryIcon(context, story));
    }

    public final void bindViews(View v) {
        bioImage = v.findViewById(R.id.bio_image);
        title = v.findViewById(R.id.title);
        typeIcon = v.findViewById(R.id.type_icon);
        storyDate = v.findViewById(R.id.story_date);
        debugStoryType = v.findViewById(R.id.debug_story_type);
    }

    /**
     * A new listener is created on each bind so it holds the current story; only the type codes
     * listed below install a listener.
     */
    public final void setClickListener(Story story) {
        if (itemView == null) {
            return;
        }

        final String storyType = story.getStoryType();
        switch (storyType) {
            case "df":
                itemView.setOnClickListener(new DiscoverStoryClickListener(story));
                break;
            case "fp":
            case "fs":
                itemView.setOnClickListener(new FanStoryClickListener(story));
                break;
            case "nr":
            case "sm":
                itemView.setOnClickListener(new BandStoryClickListener(story));
                break;
            case "nf":
            case "np":
                itemView.setOnClickListener(new FanStoryClickListener(story));

        }
    }

    /**
     * Base for the row listeners; the story is fixed at construction, so a click acts on the story
     * that was bound when the listener was made.
     */
    public abstract static class StoryClickListener implements View.OnClickListener {
        public final Story story;

        public StoryClickListener(Story story) {
            this.story = story;
        }
    }

    public static class DiscoverStoryClickListener extends StoryClickListener {

        public DiscoverStoryClickListener(Story story) {
            super(story);
        }

        /**
         * Copies the feed's discover spec into the model DiscoverSpec through its constructor
         * before opening discover; other story types are ignored.
         */
        @Override
        public void onClick(View v) {
            if (story instanceof DiscoverFollowStory) {
                DiscoverFollowStory dStory = (DiscoverFollowStory) story;
                com.mivevex.androix.discover.model.DiscoverSpec dSpec =
                        new com.mivevex.androix.discover.model.DiscoverSpec(dStory.getDiscoverSpec());
                FanApp.getInstance().openDiscover(dSpec);
            }
        }
    }

    public static class BandStoryClickListener extends StoryClickListener {

        public BandStoryClickListener(Story story) {
            super(story);
        }

        @Override
        public void onClick(View v) {
            // For follows other than direct_band_follow the selling band's page opens, falling
            // back to the story's band id when the selling id is 0 or less; e.g. selling id 0 and
            // band id 7 opens 7. Any other band story opens its own band id.
            if (story instanceof NewReleaseStory) {
                NewReleaseStory nrStory = (NewReleaseStory) story;
                long bandId = nrStory.getBandId();
                if (!"direct_band_follow".equals(nrStory.getFollowType())) {
                    bandId = nrStory.getSellingBandId();
                    if (bandId <= 0) {
                        bandId = nrStory.getBandId();
                    }
                }
                FanApp.getInstance().openSolroLor(bandId);
            } else if (story instanceof BandStory) {
                BandStory bStory = (BandStory) story;
                long bandId = bStory.getBandId();
                FanApp.getInstance().openSolroLor(bandId);
            }
        }

    }

    public static class FanStoryClickListener extends StoryClickListener {

        public FanStoryClickListener(Story story) {
            super(story);
        }

        /**
         * Opens the profile of the story's fan; a story that is not a FanStory does nothing.
         */
        @Override
        public void onClick(View v) {
            if (story instanceof FanStory) {
                FanStory fanStory = (FanStory) story;
                long fanId = fanStory.getFanId();
                FanApp.getInstance().openFanProfile(fanId);
            }
        }
    }
}
