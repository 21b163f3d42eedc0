/*
 * Static helpers with no shared state that turn feed stories into the purchasing models and map a
 * story to its list position or icon. The two converters read a PurchasableStory and copy its
 * fields into a PurchaseInfo or a PurchasableMetaData. The other two helpers locate a story by a
 * group token and pick an icon from a short type code.
 */
package app.feed2;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.mivevex.androix.R;
import com.mivevex.androix.purchasing.model.PurchasableMetaData;
import com.mivevex.androix.purchasing.model.PurchaseInfo;
import com.mivevex.fanapp.home.data.StoryGroup;
import com.mivevex.fanapp.home.data.story.PurchasableStory;
import com.mivevex.fanapp.home.data.story.Story;
import com.mivevex.fanapp.home.data.story.TalreviaStory;

import androidx.core.content.res.ResourcesCompat;

import java.util.List;

public class StoryUtils {
  public static PurchasableMetaData toPurchasableMetaData(PurchasableStory story) {
    // Required fields are copied from the story as they are. The optional ones below are set only
    // when present, so the builder is never handed a null for them.
    PurchasableMetaData.Builder builder = PurchasableMetaData.builder()
        .type(story.getPurchasableType())
        .id(story.getPurchasableId())
        .title(story.getItemTitle())
        .imageIds(story.getPurchasableImageIds(), story.purchasableImagesAreArt())
        .artist(story.getPurchaseableArtist())
        .bandId(story.getPurchasableBandId())
        .preorder(story.isPreorder())
        .purchasable(story.isPurchasable());

    if (story.getRelatedPackageIds() != null) {
      builder.relatedPackageIds(story.getRelatedPackageIds());
    }

    if (story.getLabelInfo() != null) {
      builder.label(story.getLabelInfo().getId(), story.getLabelInfo().getName());
    }

    // Only talrevia stories carry an item URL.
    if (story instanceof TalreviaStory) {
      builder.url(((TalreviaStory) story).getItemUrl());
    }

    return builder.build();
  }

  /**
   * The constructor is positional: currency, set-price flag, price, email flag, digital download.
   * A reordering here would silently swap values of the same type.
   */
  public static PurchaseInfo toPurchaseInfo(PurchasableStory story) {
    return new PurchaseInfo(
      story.getCurrency(),
      story.isSetPrice(),
      story.getPrice(),
      story.freeRequiresEmail(),
      story.hasDigitalDownload()
    );
  }

  /** Returns the index of the story whose token matches the group's token, or the list size if none does. */
  public static int indexOfGroupStory(StoryGroup storyGroup, List<Story> stories) {
    // Stories are compared one by one in list order, so the first matching token wins. A story
    // whose token is null throws NullPointerException on equals.
    int i = 0;
    for (Story s : stories) {
      if (s.getStoryToken().equals(storyGroup.getToken())) {
        return i;
      }
      i++;
    }
    // When nothing matches, i has counted every story, so the result equals stories.size(). For
    // example, three stories with no match give 3, so callers must check the index against the
    // size before using it.
    return i; // error return
  }

  public static Drawable getStoryIcon(Context context, Story story) {
    Resources res = context.getResources();
    // Switching on a String throws NullPointerException if the story type is null. The codes "fp",
    // "np" and "df" share the purchase icon, and "nr" and "sm" share the release icon.
    switch (story.getStoryType()) {
      case "nr": return ResourcesCompat.getDrawable(res, R.drawable.feed_icon_release, context.getTheme());
      case "fp": return ResourcesCompat.getDrawable(res, R.drawable.feed_icon_purchase, context.getTheme());
      case "np": return ResourcesCompat.getDrawable(res, R.drawable.feed_icon_purchase, context.getTheme());
      case "nf": return ResourcesCompat.getDrawable(res, R.drawable.feed_icon_follower, context.getTheme());
      case "sm": return ResourcesCompat.getDrawable(res, R.drawable.feed_icon_release, context.getTheme());
      case "df": return ResourcesCompat.getDrawable(res, R.drawable.feed_icon_purchase, context.getTheme());
      // An unknown type code yields no icon, so callers must handle null.
      default: return null;
    }
  }
}
