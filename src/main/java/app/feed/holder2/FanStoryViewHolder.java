/*
 * Fills a feed card about one fan from a NonFolloweePurchaseStory. Each bind shows the fan's
 * banner, avatar, follow button and name. It then builds one description sentence from whichever
 * of location, favourite genre, items in common and follows in common are present, and loads up to
 * four small collection arts plus one large art. The small art tiles are resized from the
 * container's width in a posted task, both after each bind and after each layout change of the
 * container. A click on the bio container opens the fan's profile through currentStory, so bind
 * must run before that click.
 */
package app.feed.holder2;

import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;
import com.mivevex.androix.discover.model.HomeGenreItem;
import com.mivevex.androix.imager.model.Artwork;
import com.mivevex.androix.imager.model.Image;
import com.mivevex.androix.widget.FollowButton;
import com.mivevex.fanapp.home.data.DeprecatedFeedFanInfo;
import com.mivevex.fanapp.home.data.story.NonFolloweePurchaseStory;
import com.mivevex.fanapp.home.data.story.Story;

import fan.profile.FanFollowController;
import services.AppServices;
import util.StringUtils;

public class FanStoryViewHolder extends StoryViewHolder implements View.OnLayoutChangeListener {
    /**
     * Pixel gap between small art tiles, read from a dimension resource; layoutSmallArts uses it
     * both as the tile spacing and as part of the first tile's leading offset.
     */
    public final int artMargin;

    public FollowButton followButton;
    public ImageView bannerImage;
    public TextView nameText;
    public ImageView bioImage;
    public TextView descriptionText;

    public LinearLayout smallArtsContainer;
    public ImageView albumArt1;
    public ImageView albumArt2;
    public ImageView albumArt3;
    public ImageView albumArt4;
    public ImageView largeArt;

    /**
     * Set on each bind and read by openFanPage; it stays null until the first bind.
     */
    public NonFolloweePurchaseStory currentStory;

    public FanStoryViewHolder(View v) {
        super(v);
        bindViews(v);
        setBioClickListener(v);
        // Needs bindViews to have run first, because smallArtsContainer is only assigned there.
        smallArtsContainer.addOnLayoutChangeListener(this);

        artMargin = v.getResources().getDimensionPixelSize(R.dimen.feed_fan_details_art_margin);
    }

    /**
     * Static forwarder to layoutSmallArts, called by the two posted runnables with the container's
     * width at the moment they run.
     */
    public static void applySmallArtsWidth(FanStoryViewHolder holder, int width) {
        holder.layoutSmallArts(width);
    }

    private void onBioClicked(View v) { openFanPage(); }

    @Override
    public Story getStory() { return currentStory; }

    @Override
    public void bind(int position, int numItems, int numColumns, Story story, boolean isLastForDate, View.OnClickListener listener) {
        // The cast throws ClassCastException if the adapter passes any other Story subtype.
        currentStory = (NonFolloweePurchaseStory)story;
        DeprecatedFeedFanInfo fan = currentStory.getFanInfo();

        // The banner id is boxed, so null and 0 both fall back to a flat colour; the explicit
        // colour also replaces any banner left over from a recycled bind.
        if ((fan.getBannerImageId() != null) && (fan.getBannerImageId() != 0)) {
            Image.loadBannerImageInto(bannerImage, fan.getBannerImageId(), false);
        }
        else {
            bannerImage.setImageResource(R.color.shared_bc_grey_green);
        }

        Image.loadFanImageInto(bioImage, fan.getImageId());
        followButton.setFollowable(new FanFollowController.FanFollowTarget(fan.getId()));
        followButton.setTrackingTags("feed_np_follow", null);

        nameText.setText(fan.getDisplayName());

        int itemsInCommon = fan.getNumItemsInCommon();
        int followsInCommon = fan.getFollowsInCommon();
        // The lookup may return null, for example when the id is unknown, and then the genre part
        // is left out of the description.
        HomeGenreItem favoriteGenre = AppServices.getGenreController().getGenre(fan.getFavGenreId());
        String location = fan.getLocation();

        boolean showLocation = !StringUtils.isEmpty(location);
        boolean showFavoriteGenre = (favoriteGenre != null);
        boolean showItemsInCommon = itemsInCommon > 0;
        boolean showFollowsInCommon = followsInCommon > 0;

        String favoriteGenreTitle = (showFavoriteGenre) ? favoriteGenre.getDisplayName() : null;
        String descriptionString = null;

        Resources res = itemView.getResources();

        // The chain covers all 15 combinations in which at least one flag is true; when all four
        // are false, descriptionString stays null. In branches that show both counts, each count
        // is known to be above 0, so "not > 1" means exactly 1. For example, items 3 and follows 1
        // take the second inner branch.
        if (showLocation && showFavoriteGenre && showItemsInCommon && showFollowsInCommon) {
            if ((itemsInCommon > 1) && (followsInCommon > 1)) {
                descriptionString = res.getString(R.string.fan_story_details_lgif_pp,
                    location, favoriteGenreTitle, itemsInCommon, followsInCommon);
            }
            else if (itemsInCommon > 1) {
                descriptionString = res.getString(R.string.fan_story_details_lgif_sp,
                    location, favoriteGenreTitle, itemsInCommon, followsInCommon);
            }
            else if (followsInCommon > 1) {
                descriptionString = res.getString(R.string.fan_story_details_lgif_ps,
                    location, favoriteGenreTitle, itemsInCommon, followsInCommon);
            }
            else {
                descriptionString = res.getString(R.string.fan_story_details_lgif_ss,
                    location, favoriteGenreTitle, itemsInCommon, followsInCommon);
            }
        }

        else if (showLocation && showFavoriteGenre && showItemsInCommon && !showFollowsInCommon) {
            // With a single count, getQuantityString picks the plural form from resources. The
            // count is passed once as the quantity selector and once more as a format argument.
            descriptionString = res.getQuantityString(R.plurals.fan_story_details_lgi, itemsInCommon,
                location, favoriteGenreTitle, itemsInCommon);
        }

        else if (showLocation && showFavoriteGenre && !showItemsInCommon && showFollowsInCommon) {
            descriptionString = res.getQuantityString(R.plurals.fan_story_details_lgf, followsInCommon,
                location, favoriteGenreTitle, followsInCommon);
        }

        else if (showLocation && !showFavoriteGenre && showItemsInCommon && showFollowsInCommon) {
            // Location plus both counts. It uses the same four-way singular/plural choice as
            // above, minus the genre argument.
            if ((itemsInCommon > 1) && (followsInCommon > 1)) {
                descriptionString = res.getString(R.string.fan_story_details_lif_pp,
                    location, itemsInCommon, followsInCommon);
            }
            else if (itemsInCommon > 1) {
                descriptionString = res.getString(R.string.fan_story_details_lif_sp,
                    location, itemsInCommon, followsInCommon);
            }
            else if (followsInCommon > 1) {
                descriptionString = res.getString(R.string.fan_story_details_lif_ps,
                    location, itemsInCommon, followsInCommon);
            }
            else {
                descriptionString = res.getString(R.string.fan_story_details_lif_ss,
                    location, itemsInCommon, followsInCommon);
            }
        }

        else if (!showLocation && showFavoriteGenre && showItemsInCommon && showFollowsInCommon) {
            // Genre plus both counts, with the same four-way choice and no location argument.
            if ((itemsInCommon > 1) && (followsInCommon > 1)) {
                descriptionString = res.getString(R.string.fan_story_details_gif_pp,
                    favoriteGenreTitle, itemsInCommon, followsInCommon);
            }
            else if (itemsInCommon > 1) {
                descriptionString = res.getString(R.string.fan_story_details_gif_sp,
                    favoriteGenreTitle, itemsInCommon, followsInCommon);
            }
            else if (followsInCommon > 1) {
                descriptionString = res.getString(R.string.fan_story_details_gif_ps,
                    favoriteGenreTitle, itemsInCommon, followsInCommon);
            }
            else {
                descriptionString = res.getString(R.string.fan_story_details_gif_ss,
                    favoriteGenreTitle, itemsInCommon, followsInCommon);
            }
        }

        else if (showLocation && showFavoriteGenre && !showItemsInCommon && !showFollowsInCommon) {
            // With no counts involved, plain strings are enough and no plural selection is needed.
            descriptionString = res.getString(R.string.fan_story_details_lg, location, favoriteGenreTitle);
        }

        else if (showLocation && !showFavoriteGenre && showItemsInCommon && !showFollowsInCommon) {
            descriptionString = res.getQuantityString(R.plurals.fan_story_details_li, itemsInCommon,
                location, itemsInCommon);
        }

        else if (showLocation && !showFavoriteGenre && !showItemsInCommon && showFollowsInCommon) {
            descriptionString = res.getQuantityString(R.plurals.fan_story_details_lf, followsInCommon,
                location, followsInCommon);
        }

        else if (!showLocation && showFavoriteGenre && !showItemsInCommon && showFollowsInCommon) {
            descriptionString = res.getQuantityString(R.plurals.fan_story_details_gf, followsInCommon,
                favoriteGenreTitle, followsInCommon);
        }

        else if (!showLocation && showFavoriteGenre && showItemsInCommon && !showFollowsInCommon) {
            descriptionString = res.getQuantityString(R.plurals.fan_story_details_gi, itemsInCommon,
                favoriteGenreTitle, itemsInCommon);
        }

        else if (!showLocation && !showFavoriteGenre && showItemsInCommon && showFollowsInCommon) {
            // Only the two counts. The string variant still depends on which of the counts exceed
            // 1.
            if ((itemsInCommon > 1) && (followsInCommon > 1)) {
                descriptionString = res.getString(R.string.fan_story_details_if_pp,
                    itemsInCommon, followsInCommon);
            }
            else if (itemsInCommon > 1) {
                descriptionString = res.getString(R.string.fan_story_details_if_sp,
                    itemsInCommon, followsInCommon);
            }
            else if (followsInCommon > 1) {
                descriptionString = res.getString(R.string.fan_story_details_if_ps,
                    itemsInCommon, followsInCommon);
            }
            else {
                descriptionString = res.getString(R.string.fan_story_details_if_ss,
                    itemsInCommon, followsInCommon);
            }
        }

        else if (showLocation && !showFavoriteGenre && !showItemsInCommon && !showFollowsInCommon) {
            descriptionString = res.getString(R.string.fan_story_details_l, location);
        }

        else if (!showLocation && showFavoriteGenre && !showItemsInCommon && !showFollowsInCommon) {
            descriptionString = res.getString(R.string.fan_story_details_g, favoriteGenreTitle);
        }

        else if (!showLocation && !showFavoriteGenre && showItemsInCommon && !showFollowsInCommon) {
            descriptionString = res.getQuantityString(R.plurals.fan_story_details_i, itemsInCommon, itemsInCommon);
        }

        else if (!showLocation && !showFavoriteGenre && !showItemsInCommon && showFollowsInCommon) {
            descriptionString = res.getQuantityString(R.plurals.fan_story_details_f, followsInCommon, followsInCommon);
        }

        // A null description leaves the TextView empty, which also clears text from a recycled
        // bind.
        descriptionText.setText(descriptionString);

        // size the small arts to the container width
        smallArtsContainer.post(new Runnable() {
            @Override
            public void run() {
                applySmallArtsWidth(FanStoryViewHolder.this, smallArtsContainer.getWidth());
            }
        });

        // load album images
        long largeArtId = currentStory.getItemArtId();

        // The array may be null or shorter than four; the loop below covers both cases.
        long[] artIds = fan.getCollectionData(largeArtId);
        ImageView[] albumImages = { albumArt1, albumArt2, albumArt3, albumArt4 };

        // Visibility is switched on each image's parent so its whole slot disappears. VISIBLE is
        // set again explicitly because a recycled holder may have hidden that slot on an earlier
        // bind.
        for (int i = 0; i < albumImages.length; i++) {
            if ((artIds != null) && (i < artIds.length)) {
                ((View)albumImages[i].getParent()).setVisibility(View.VISIBLE);
                Artwork.loadIntoImageView(albumImages[i], artIds[i]);
            }
            else {
                ((View)albumImages[i].getParent()).setVisibility(View.GONE);
            }
        }

        // The large art is loaded from the story's item art id whether or not any small arts
        // exist.
        Artwork.loadIntoImageView(largeArt, largeArtId);
    }

    public final void setBioClickListener(View view) {
        // The bio container is looked up directly, so this works with or without bindViews having
        // run.
        view.findViewById(R.id.bio_container).setOnClickListener((v) -> onBioClicked(v));
    }

    public final void bindViews(View view) {
        followButton = view.findViewById(R.id.follow_button);
        bannerImage = view.findViewById(R.id.banner);
        bioImage = view.findViewById(R.id.bio_image);
        nameText = view.findViewById(R.id.name);
        descriptionText = view.findViewById(R.id.description);

        smallArtsContainer = view.findViewById(R.id.small_arts_container);
        albumArt1 = view.findViewById(R.id.album_1);
        albumArt2 = view.findViewById(R.id.album_2);
        albumArt3 = view.findViewById(R.id.album_3);
        albumArt4 = view.findViewById(R.id.album_4);
        largeArt = view.findViewById(R.id.large_art);
    }

    /**
     * Reads currentStory, so it must only run after bind.
     */
    public void openFanPage() { FanApp.getInstance().openFanProfile(currentStory.getFanId()); }

    public final void layoutSmallArts(int width) {
        // The width is split into five equal tiles with four margins between them, using integer
        // division. For example, width 1000 and margin 20 give (1000 - 80) / 5 = 184.
        int smallArtWidth = (width - (artMargin * 4)) / 5;

        // Every child is treated as LinearLayout.LayoutParams, which is what children of a
        // LinearLayout carry.
        for (int i = 0, count = smallArtsContainer.getChildCount(); i < count; i++) {
            View view = smallArtsContainer.getChildAt(i);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)(view.getLayoutParams());

            if (i == 0) {
                // Only the first child is offset, by one margin plus one tile width; with the
                // example above that is 20 + 184 = 204 px of leading space. The other children
                // keep their margins from the layout.
                params.leftMargin = artMargin + smallArtWidth;
            }

            // Tiles are made square, with height equal to width.
            params.width = smallArtWidth;
            params.height = smallArtWidth;
            // Setting the params requests a new layout of the child.
            view.setLayoutParams(params);
        }
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Posting moves the resize out of the layout pass currently in progress, so the new params
        // are applied in a later pass.
        smallArtsContainer.post(new Runnable() {
            @Override
            public void run() {
                applySmallArtsWidth(FanStoryViewHolder.this, smallArtsContainer.getWidth());
            }
        });
    }
}
