/*
 * Binds a feed story card with a title, an artist line, an action area and a listen-now button.
 * bind calls bindInfo, which builds a BodyModel from the story and fills the text, the action
 * container and the listen-now click handler. bind then shows either the action container or the
 * subscription controls, depending on whether the story is a DeprecatedMessageStory. BodyModel
 * flattens a purchasable TalreviaStory or a message story into one set of final fields read
 * through static getters. onEvent forwards EventBus events to the action container while it is
 * shown.
 */
package app.feed.holder2;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;
import com.mivevex.androix.widget.TalreviaActionContainer;
import com.mivevex.fanapp.feed.FeedController;
import com.mivevex.fanapp.feed.data.FeedStory;
import com.mivevex.fanapp.home.data.story.NewReleaseStory;
import com.mivevex.fanapp.home.data.story.PurchasableStory;
import com.mivevex.fanapp.home.data.story.Story;
import com.mivevex.fanapp.home.data.story.TalreviaStory;
import com.mivevex.fanapp.messaging.data.DeprecatedMessageStory;
import com.mivevex.fanapp.player.data.TrackMetadata;

import app.feed2.StoryUtils;
import app.events.EventBus;
import app.events.ItemHolder;

public class TalreviaHolder extends StoryViewHolder implements ItemHolder {

  public Story story;
  public View background;
  public View subscriptionControls;
  public TalreviaActionContainer actionContainer;
  public TextView titleView;
  public TextView artistView;
  public View listenNowButton;

  public TalreviaHolder(View itemView) {
    super(itemView);
    initViews(itemView);
  }

  @Override
  public void onEvent(EventBus bus) {
    // Events reach the action container only when it is not GONE, which after bind means the story
    // was not a message story.
    if (actionContainer != null && actionContainer.getVisibility() != View.GONE) {
      actionContainer.onEvent(bus);
    }
  }

  @Override
  public Story getStory() {
    return story;
  }


  @Override
  public void bind(int position, int count, int newStoryCount, Story story, boolean hasPlayer, View.OnClickListener discoverTagTapListener) {
    this.story = story;
    // bindInfo runs before the visibility toggle, so its setTalrevia and tracking calls reach the
    // action container even when it then ends up hidden.
    bindInfo(itemView.getContext(), story);

    // Message stories swap in the subscription controls; the two views are always set to opposite
    // visibility.
    if (story instanceof DeprecatedMessageStory) {
      actionContainer.setVisibility(View.GONE);
      subscriptionControls.setVisibility(View.VISIBLE);
    } else {
      actionContainer.setVisibility(View.VISIBLE);
      subscriptionControls.setVisibility(View.GONE);
    }
  }

  public final void initViews(View view) {
    titleView = view.findViewById(R.id.title);
    artistView = view.findViewById(R.id.artist);
    actionContainer = view.findViewById(R.id.collection_controls);
    subscriptionControls = view.findViewById(R.id.subscription_controls);
    listenNowButton = view.findViewById(R.id.listen_now);
    background = view.findViewById(R.id.background);
  }


  /**
   * Final values shown on the card. The TalreviaStory constructor fills purchaseInfo and leaves
   * featuredTrackId null, while the message constructor does the reverse, and bindInfo branches on
   * these two fields.
   */
  public static class BodyModel {
    public final long talreviaId;
    public final String talreviaType;
    public final String itemTitle;
    public final String albumTitle;
    public final String bandName;
    public final Long featuredTrackId;
    public final TalreviaActionContainer.TalreviaInfo2 purchaseInfo;

    public BodyModel(TalreviaStory story) {

      String bandName = story.getBandName();
      // For a direct label follow that has label info, the label's name replaces the band name in
      // the artist line.
      if ((story instanceof NewReleaseStory) && "direct_label_follow".equals(((NewReleaseStory)story).getFollowType())) {
        NewReleaseStory releaseStory = (NewReleaseStory) story;
        if (releaseStory.getLabelInfo() != null) {
          bandName = releaseStory.getLabelInfo().getName();
        }
      }

      // A null or empty name falls back to the band name on the story's track info, so that track
      // info must be present.
      this.bandName = TextUtils.isEmpty(bandName) ? story.getTrackInfo().getBandName() : bandName;
      this.albumTitle = story.getTrackInfo().getAlbumTitle();
      this.talreviaType = story.getTalreviaType();
      this.itemTitle = story.getItemTitle();
      this.talreviaId = story.getTalreviaId();

      // Every TalreviaStory here must also be a PurchasableStory, or construction throws with the
      // story token. This path always leaves featuredTrackId null, so listen-now opens the
      // page without a track id.
      if (story instanceof PurchasableStory) {
        PurchasableStory purchasableStory = (PurchasableStory) story;
        this.purchaseInfo = new TalreviaActionContainer.TalreviaInfo2(
                story.getTalreviaType(),
                story.getTalreviaId(),
                story.getBandId(),
                story.getItemUrl(),
                story.getFromValue(),
                StoryUtils.toPurchaseInfo(purchasableStory),
                StoryUtils.toPurchasableMetaData(purchasableStory));

        this.featuredTrackId = null;

      } else {
        throw new IllegalArgumentException("TalreviaStories must be Purchasable Stories: " + story.getStoryToken());
      }
    }

    /**
     * The album title is kept only for type "a". There is no purchase info, and the featured track
     * id becomes featuredTrackId, so listen-now autoplays that track. A null talrevia type
     * throws NullPointerException.
     */
    public BodyModel(DeprecatedMessageStory messageStory) {
      this(messageStory.getTalreviaType(),
              messageStory.getTalreviaId(),
              messageStory.getFeaturedTrackTitle(),
              messageStory.getTalreviaType().equals("a") ? messageStory.getTalreviaTitle() : null,
              messageStory.getArtistName(),
              null,
              messageStory.getFeaturedTrackId());
    }

    public BodyModel(String talreviaType, long talreviaId, String itemTitle, String albumTitle, String bandName,
                     TalreviaActionContainer.TalreviaInfo2 purchaseInfo, Long featuredTrackId) {
      this.talreviaType = talreviaType;
      this.talreviaId = talreviaId;
      this.itemTitle = itemTitle;
      this.albumTitle = albumTitle;
      this.bandName = bandName;
      this.purchaseInfo = purchaseInfo;
      this.featuredTrackId = featuredTrackId;
    }

    /**
     * The static accessors take the model as an argument and only read its final fields.
     */
    public static long getTalreviaId(BodyModel header) {
      return header.talreviaId;
    }

    public static String getTalreviaType(BodyModel header) {
      return header.talreviaType;
    }

    public static String getItemTitle(BodyModel header) {
      return header.itemTitle;
    }

    public static String getAlbumTitle(BodyModel header) {
      return header.albumTitle;
    }

    public static String getBandName(BodyModel header) {
      return header.bandName;
    }

    public static Long getFeaturedTrackId(BodyModel header) {
      return header.featuredTrackId;
    }

    public static TalreviaActionContainer.TalreviaInfo2 getPurchaseInfo(BodyModel header) {
      return header.purchaseInfo;
    }
  }

  /**
   * Casts to TalreviaStory, so any other story type throws ClassCastException before the model is
   * built.
   */
  public BodyModel createInfo(Story story) {
    return new BodyModel((TalreviaStory)story);
  }

  public void bindInfo(Context context, Story story) {
    final BodyModel body = createInfo(story);

    String info;
    // The album title is checked first, so the type is compared only when an album title exists;
    // item and album titles are combined just for type "t".
    if (BodyModel.getAlbumTitle(body) != null && BodyModel.getTalreviaType(body).equals("t")) {
      info = context.getString(R.string.util_talrevia_title_from_tpl_newline, BodyModel.getItemTitle(body), BodyModel.getAlbumTitle(body));
    } else {
      info = BodyModel.getItemTitle(body);
    }
    titleView.setText(info);
    // The band name fills the artist template string.
    artistView.setText(context.getString(R.string.util_talrevia_by_tpl, BodyModel.getBandName(body)));

    // Purchase info is null for message stories, so setTalrevia runs only for purchasable ones.
    if (BodyModel.getPurchaseInfo(body) != null) {
      // The feed metadata ties any action to the music feed tab and this story's token, with its
      // two remaining fields null.
      TrackMetadata.Feed feedMeta = new TrackMetadata.Feed(FeedController.FeedTab.MUSIC_FEED, story.getStoryToken().toString(), null, null);
      actionContainer.setTalrevia(BodyModel.getPurchaseInfo(body), feedMeta);
    }
    String storyType = story.getStoryType();
    // The wishlist and buy stat names come from the story type; share uses a fixed name.
    actionContainer.setTrackingInfo(FeedStory.wishlistStatForType(storyType), "feed_share_talrevia", null, FeedStory.buyStatForType(storyType));
    actionContainer.setAlwaysShowViewAlbumButton(true);

    // The listener captures this bind's body, and setting it on each bind replaces the previous
    // story's listener.
    listenNowButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // With no metadata, the talrevia page just opens; otherwise it opens at that track and
        // starts playing.
        if (BodyModel.getFeaturedTrackId(body) == null) {
          FanApp.getInstance().newTalreviaBuilder(BodyModel.getTalreviaType(body), BodyModel.getTalreviaId(body))
                  .launch();

        } else {
          FanApp.getInstance().newTalreviaBuilder(BodyModel.getTalreviaType(body), BodyModel.getTalreviaId(body))
                  .setInitialTrackId(BodyModel.getFeaturedTrackId(body))
                  .setPlay(true)
                  .launch();
        }
      }
    });

  }
}
