package app.feed2;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.view.WindowManager;

import com.mivevex.androix.R;
import com.mivevex.androix.imager.Imager;
import com.mivevex.androix.imager.model.Artwork;
import com.mivevex.androix.imager.model.Image;
import com.mivevex.androix.util.Promise;
import com.mivevex.fanapp.home.data.DeprecatedFeedBandInfo;
import com.mivevex.fanapp.home.data.DeprecatedFeedFanInfo;
import com.mivevex.fanapp.home.data.story.BandStory;
import com.mivevex.fanapp.home.data.story.FanStory;
import com.mivevex.fanapp.home.data.story.NewReleaseStory;
import com.mivevex.fanapp.home.data.story.NonFolloweePurchaseStory;
import com.mivevex.fanapp.home.data.story.Story;
import com.mivevex.fanapp.home.data.story.TalreviaStory;

import app.fan.collect.CollectorPager;
import services.AppServices;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/** Manages initiation of precaching for stories. */
public class StoryPrecacher {

  /** Size of the window of stories, counted from the current one, to precache per call to `precacheStories`. */
  public final int prefetchCount;

  /** Cached sizes for precaching. */
  public final int headerImageSize;
  public final int bioImageSize;
  public final int artSize;
  public final int bigArtSize;

  /** The size of the screen display in pixels. */
  public final Point screenSize;

  /**
   * Sizes are read once here, in pixels. screenSize is the size of the default display at
   * construction time.
   */
  public StoryPrecacher(Context context, int prefetchCount) {
    this.prefetchCount = prefetchCount;

    Resources resources = context.getResources();
    headerImageSize = resources.getDimensionPixelSize(R.dimen.feed_story_header_image_size);
    bioImageSize = resources.getDimensionPixelSize(R.dimen.fan_profile_bio_img_size);
    artSize = resources.getDimensionPixelSize(R.dimen.fan_details_art_size);
    bigArtSize = resources.getDimensionPixelSize(R.dimen.fan_details_big_art_size);

    screenSize = new Point();
    WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    manager.getDefaultDisplay().getSize(screenSize);
  }

  /**
   * Requests the images that will be needed for the stories coming after `index`, within
   * `prefetchCount` of it.
   * @return A promise resolved with `true` right away when no stories follow `index`; otherwise
   *         the promise of the precache request.
   */
  public Promise<Boolean> precacheStories(List<Story> stories, int index) {
    // This also covers an empty list, where size() - 1 is -1, and the last story, which has
    // nothing after it.
    if (index >= stories.size() - 1) {
      return new Promise<Boolean>().resolve(true);
    }

    List<Imager.PrecacheSource> sources = new LinkedList<>();
    // The window ends before index + prefetchCount, so it holds at most prefetchCount - 1 stories.
    // For example, with index 3, prefetchCount 5 and 20 stories, it takes stories 4 to 7.
    // prefetchCount must be at least 1, or fromIndex exceeds toIndex and subList throws.
    List<Story> futureStories = stories.subList(index + 1, Math.min(index + prefetchCount, stories.size()));

    for (Story nextStory : futureStories) {
      sources.addAll(buildPrecacheRequests(nextStory));
    }

    // After the reversal, the last request of the farthest story comes first and the first request
    // of the nearest story comes last.
    Collections.reverse(sources);

    return AppServices.imager().precacheList("stories", sources);
  }

  /**
   * Based on the story type, builds requests for each image the story will be needing.
   */
  public final List<Imager.PrecacheSource> buildPrecacheRequests(Story story) {
    // These checks are not exclusive. A story of several types gets requests from each, in fan,
    // band, talrevia order.
    List<Imager.PrecacheSource> precacheRequests = new LinkedList<>();

    if (story instanceof FanStory) {
      precacheRequests.addAll(fanPrecacheRequests((FanStory)story));
    }

    if (story instanceof BandStory) {
      precacheRequests.addAll(bandPrecacheRequests((BandStory)story));
    }

    if (story instanceof TalreviaStory) {
      precacheRequests.addAll(talreviaPrecacheRequests((TalreviaStory)story));
    }

    return precacheRequests;
  }

  public final List<? extends Imager.PrecacheSource> bandPrecacheRequests(BandStory story) {
    DeprecatedFeedBandInfo bandInfo = story.getBandInfo();

    // for new releases not from a direct band follow, prefer the label's info
    if (story instanceof NewReleaseStory) {
      NewReleaseStory release = (NewReleaseStory)story;
      if (!"direct_band_follow".equals(release.getFollowType())) {
        DeprecatedFeedBandInfo labelInfo = release.getLabelInfo();
        if (labelInfo != null) {
          bandInfo = labelInfo;
        }
      }
    }

    // fall back to the latest art where there is no image
    Long imageId = bandInfo.getImageId();
    // An id of zero or less counts as no image. The latest art id is then used without a check, so
    // a zero art id still yields an Artwork request.
    boolean isImage = imageId != null && (imageId > 0);
    if (!isImage) {
      imageId = bandInfo.getLatestArtId();
    }

    if (imageId == null) {
      return Collections.emptyList();
    }

    if (isImage) {
      return Collections.singletonList(new Image.PrecacheRequest(imageId, 0, headerImageSize, headerImageSize));
    } else {
      return Collections.singletonList(new Artwork.PrecacheRequest(imageId, headerImageSize));
    }
  }

  public final List<? extends Imager.PrecacheSource> fanPrecacheRequests(FanStory story) {
    List<Imager.PrecacheSource> precacheRequests = new LinkedList<>();
    DeprecatedFeedFanInfo fanInfo = story.getFanInfo();

    if (fanInfo.getImageId() > 0) {
      precacheRequests.add(new Image.PrecacheRequest(fanInfo.getImageId(), 0, headerImageSize, headerImageSize));
    }

    if (story instanceof NonFolloweePurchaseStory) {
      if (fanInfo.getBannerImageId() != null && fanInfo.getBannerImageId() > 0) {
        precacheRequests.add(new Image.PrecacheRequest(fanInfo.getBannerImageId(), 3, screenSize.x, bioImageSize));
      }

      long artId = ((NonFolloweePurchaseStory)story).getItemArtId();
      // The collection ids are read before artId is checked, and each one is requested at artSize
      // without a positivity check.
      long[] collectionArtIds = story.getFanInfo().getCollectionData(artId);

      if (artId > 0) {
        precacheRequests.add(new Artwork.PrecacheRequest(artId, bigArtSize));
      }

      if (collectionArtIds != null) {
        for (long id : collectionArtIds) {
          precacheRequests.add(new Artwork.PrecacheRequest(id, artSize));
        }
      }
    }

    return precacheRequests;
  }

  public final List<? extends Imager.PrecacheSource> talreviaPrecacheRequests(TalreviaStory story) {
    if (story instanceof NonFolloweePurchaseStory) {
      // the art of these is requested by fanPrecacheRequests
      return Collections.emptyList();
    }

    List<Imager.PrecacheSource> precacheRequests = new LinkedList<>();
    precacheRequests.add(new Artwork.PrecacheRequest(story.getItemArtId(), screenSize.x));
    // With no pager, only the item art is requested.
    CollectorPager pager = AppServices.collectors().getCollectorPager(story);

    if (pager != null) {
      for (Long imageId : pager.getVisibleImageIds()) {
        precacheRequests.add(new Image.PrecacheRequest(imageId, 0, headerImageSize, headerImageSize));
      }

      for (Long imageId : pager.getMoreImageIds(10)) {
        precacheRequests.add(new Image.PrecacheRequest(imageId, 0, headerImageSize, headerImageSize));
      }
    }

    return precacheRequests;
  }
}
