/*
 * Shows one band's bulk messages as a refreshable, paginated story list, opened through
 * RootActivity with arguments that putArguments writes. onCreateView reads those arguments and
 * keeps one BulkMessageStorySource and one StoryFeedAdapter across view rebuilds. It also
 * subscribes the fragment to both the message repository's events and the source's events, and
 * onDestroyView removes those subscriptions and detaches the adapter. update turns those events
 * into comment count changes, hides the progress overlay and reloads the source. Pagination is
 * attached only while the fragment is resumed.
 */
package app.messaging;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.feed.OfflineFeedAdapter;
import app.feed.StoryFeedAdapter;
import app.feed.layout2.DefaultMessageLayout;
import app.feed.layout2.ReleaseMessageLayout;
import app.feed.layout2.ThanksMessageLayout;
import app.feed3.StoryPaginationListener;
import app.feed3.StoryRefreshListener;
import app.model.DataTypeRegistry;
import app.navigation.AppGlobals;
import app.ui.BaseScreen;
import data.token.CommentTokenPair;
import data.token.LoadingEvent;
import data.token.MessageCommentTokens;
import data.token.MessageTokenHolder;
import services.AppServices;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;
import com.mivevex.androix.imager.model.Image;
import com.mivevex.androix.monkey.widget.MonkeyLinearLayoutManager;
import com.mivevex.androix.root.RootActivity;
import com.mivevex.androix.util.Promise;
import com.mivevex.androix.widget.DelayedProgressOverlay;
import com.mivevex.androix.widget.OfflineMessageView;
import com.mivevex.fanapp.home.data.story.Story;
import com.mivevex.fanapp.messaging.data.DeprecatedMessageStory;
import com.mivevex.shared.data.MessageToken;
import com.mivevex.shared.platform.Platform;

import java.util.Observable;
import java.util.Observer;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AppCompatActivity;

public class BulkMessageFeedFragment extends BaseScreen implements Observer {
  /**
   * Read from the arguments in onCreateView and 0 until then; the menu check, the unfollow action
   * and the header tap all use it.
   */
  private long bandId;

  private Toolbar toolbar;
  /**
   * Created on the first onCreateView and kept for the fragment's life, so a rebuilt view reuses
   * the stories already loaded instead of fetching them again.
   */
  private BulkMessageStorySource storySource;
  private StoryFeedAdapter adapter;
  private RecyclerView recyclerView;
  private DelayedProgressOverlay progressOverlay;
  private StoryPaginationListener scrollListener;

  /**
   * Writes the keys onCreateView reads back, plus the data type key set to "bulk_message_feed".
   * The optional "message_token" key is not written here, so a caller that wants the list to jump
   * to a message must add it itself.
   */
  public static void putArguments(Bundle arguments, long bandId, String bandName, long bandImgId) {
    arguments.putString(DataTypeRegistry.DATA_TYPE_KEY, "bulk_message_feed");
    arguments.putLong("band_id", bandId);
    arguments.putString("band_name", bandName);
    arguments.putLong("band_image_id", bandImgId);
  }

  /**
   * Opens the feed by starting RootActivity with an ACTION_VIEW intent whose extras are the bundle
   * putArguments builds.
   */
  public static void launch(Context context, long bandId, String bandName, long bandImgId) {
    Intent intent = new Intent(context, RootActivity.class);
    intent.setAction(Intent.ACTION_VIEW);

    Bundle arguments = new Bundle();
    BulkMessageFeedFragment.putArguments(arguments, bandId, bandName, bandImgId);
    intent.putExtras(arguments);

    context.startActivity(intent);
  }

  @Override
  public boolean isHomeEnabled() {
    return true;
  }

  @Override
  public @Nullable Integer getMenuResId() {
    // A band that is already unfollowed gets no menu resource, so the unfollow item is offered
    // only while the band is followed.
    if (AppServices.getBandRegistry().isUnfollowed(bandId)) {
      return null;
    } else {
      return R.menu.bulk_message_options;
    }
  }

  @Override
  public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
    inflater.inflate(getMenuResId(), menu);

    // Dynamic menu stuff here
    if (getArguments() != null) {
      // The title is filled in with the band name from the arguments; without arguments the item
      // keeps the title from the menu resource.
      MenuItem toggleFollowingOption = menu.findItem(R.id.unfollow);
      toggleFollowingOption.setTitle(getString(com.mivevex.androix.R.string.unfollow_artist, getArguments().getString("band_name")));
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.bulk_messages_feed_fragment, container, false);

    toolbar = root.findViewById(R.id.toolbar);

    // A tap on the toolbar content goes to scrollToTopListener, which scrolls to the top or, when
    // the list is already there, opens the band.
    View innards = root.findViewById(R.id.toolbar_innards);
    if (innards != null) {
      innards.setOnClickListener(scrollToTopListener);
    }

    Bundle arguments = getArguments();
    // Without arguments the method returns before any source, adapter or list is set up and before
    // subscribing to events.
    if (arguments == null) {
      AppGlobals.LOG.error("Bulk message arguments missing");
      return root;
    }

    bandId = arguments.getLong("band_id");
    String bandName = arguments.getString("band_name");
    long bandImgId = arguments.getLong("band_image_id");
    // When a message token is present, the state listener below scrolls to that message once the
    // first load produces items.
    MessageToken messageToken = arguments.containsKey("message_token") ? MessageToken.parse(arguments.getString("message_token")) : null;

    // Set up the band bubble
    TextView bandNameView = root.findViewById(R.id.band_name);
    bandNameView.setText(bandName);

    ImageView bandBubble = root.findViewById(R.id.band_image);
    Image.loadBandImageIntoBubbleHeader(bandBubble, bandImgId);

    if (this.storySource == null) {
      this.storySource = new BulkMessageStorySource(bandId, bandImgId, bandName, AppServices.getMessageRepository());
    }
    SwipeRefreshLayout swipeRefreshLayout = root.findViewById(R.id.swipe_to_refresh);
    swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(inflater.getContext(), R.color.shared_bc_aqua));
    // Pull to refresh goes straight to the story source, the same object the adapter reads from.
    swipeRefreshLayout.setOnRefreshListener(new StoryRefreshListener(swipeRefreshLayout, storySource));
    this.progressOverlay = root.findViewById(R.id.progress);
    // The first view build creates the adapter and always shows the overlay while the head loads.
    // A rebuild reuses the adapter and shows the overlay only if the source says the head is still
    // loading, so a return to a list that has already loaded hides it at once.
    if (this.adapter == null) {
      OfflineFeedAdapter offlineAdapter = new OfflineFeedAdapter(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          BulkMessageFeedFragment.this.storySource.updateStories();
          OfflineMessageView.showOfflineDialog();
        }
      });

      adapter = new StoryFeedAdapter(storySource, offlineAdapter, null);
      // Message layouts are registered in this order: default, release, then thanks.
      this.adapter.addDecorator(new DefaultMessageLayout());
      this.adapter.addDecorator(new ReleaseMessageLayout());
      this.adapter.addDecorator(new ThanksMessageLayout());
      this.progressOverlay.show();
    } else {
      if (this.storySource.isHeadLoading())
      {
        this.progressOverlay.show();
      } else
      {
        this.progressOverlay.hide();
      }
    }

    this.recyclerView = root.findViewById(R.id.recycler_view);
    LinearLayoutManager layoutManager = new MonkeyLinearLayoutManager(inflater.getContext());
    this.recyclerView.setLayoutManager(layoutManager);
    this.recyclerView.setAdapter(this.adapter);

    this.adapter.setListener(new StoryFeedAdapter.StateListener() {
      // Makes sure only one back press is posted when the feed loads empty, even if
      // onLoadingChanged fires again before the posted task runs.
      public boolean backPressed = false;

      @Override
      public void onLoadingChanged(boolean loading)  {
        // Either case ends the listener's job. With items and a target token, it scrolls to that
        // token's group and removes itself. With zero items there is nothing to show, so it leaves
        // the screen.
        if (BulkMessageFeedFragment.this.getAdapter().getItemCount() > 0 && messageToken != null) {
          BulkMessageFeedFragment.this.getRecyclerView().scrollToPosition(BulkMessageFeedFragment.this.getAdapter().groupIndexOf(messageToken));
          BulkMessageFeedFragment.this.getAdapter().setListener(null);
        } else if (BulkMessageFeedFragment.this.getAdapter().getItemCount() == 0 && getActivity() != null && !backPressed) {
          // The back press runs later, so it rechecks getActivity() for null at that point.
          Platform.getDispatcher().post(new Runnable() {
            @Override
            public void run() {
              if (getActivity() != null) {
                BulkMessageFeedFragment.this.getActivity().onBackPressed();
              }
            }
          });
          backPressed = true;
        }
      }
    });

    // Built on each view creation from the current layout manager; onResume attaches it and
    // onPause detaches it.
    this.scrollListener = new StoryPaginationListener(layoutManager, adapter);

    // Subscribe to the necessary events
    AppServices.getMessageRepository().getEvents().addObserver(this);
    storySource.getEventTarget().addObserver(this);

    return root;
  }

  @Override
  public void onResume() {
    super.onResume();

    final AppCompatActivity activity = (AppCompatActivity)getActivity();
    if (activity != null) {
      // The toolbar from the current view becomes the activity's action bar each time the screen
      // resumes.
      activity.setSupportActionBar(toolbar);
    }

    // Pagination only runs between this call and onPause, which removes the listener. The adapter
    // refreshes each time.
    recyclerView.addOnScrollListener(scrollListener);
    adapter.refresh();
  }

  @Override
  public void onPause() {
    super.onPause();
    recyclerView.removeOnScrollListener(scrollListener);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // The listener is cleared so loading changes that come after the view is gone no longer reach
    // it.
    adapter.setListener(null);
    // Detached, the adapter stops observing the source and the player; onCreateView attaches it again.
    recyclerView.setAdapter(null);
    AppServices.getMessageRepository().getEvents().deleteObserver(this);
    storySource.getEventTarget().deleteObserver(this);
  }

  @Override
  public boolean onOptionsItemSelected(@NonNull MenuItem item) {
    // The unfollow request runs asynchronously; the item still falls through to the superclass
    // call below.
    if (item.getItemId() == R.id.unfollow) {
      // The screen is left only after the unfollow succeeds; a failure shows a toast. Both
      // callbacks do nothing when getActivity() or getContext() is null.
      AppServices.getMessageRepository().unfollowBand(bandId)
          .onValue(new Promise.MainThreadValueCallback<Void>() {
            @Override
            public void acceptOnMain(Void ignored) {
              if (getActivity() == null) {
                return;
              }
              getActivity().onBackPressed();
            }
          })
          .onError(new Promise.MainThreadErrorCallback() {
            @Override
            public void rejectOnMain(String error, Throwable tr) {
              if (getContext() == null) {
                return;
              }
              Toast.makeText(getContext(), R.string.error_message_unfollow, Toast.LENGTH_LONG).show();
            }
          });
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void update(Observable observable, Object object) {
    if (object instanceof CommentTokenPair) {
      // A new comment on a message raises that story's comment count in place; stories of other
      // types map to themselves unchanged.
      adapter.replaceStory(((CommentTokenPair)object).getMessageToken(), new StoryFeedAdapter.StoryMapper() {
        @Override
        public Story map(Story story) {
          return (story instanceof DeprecatedMessageStory) ? ((DeprecatedMessageStory)story).incrementNumComments() : story;
        }
      });
    }

    if (object instanceof MessageCommentTokens) {
      adapter.replaceStory(((MessageCommentTokens)object).getMessageToken(), new StoryFeedAdapter.StoryMapper() {
        @Override
        public Story map(Story story) {
          return (story instanceof DeprecatedMessageStory) ? ((DeprecatedMessageStory)story).decrementNumComments() : story;
        }
      });
    }

    // Either outcome of a head load ends the spinner: the source sends a LoadingEvent on success
    // and a MessageTokenHolder with a null token on failure.
    if (object instanceof MessageTokenHolder || object instanceof data.token.LoadingEvent) {
      if (progressOverlay != null) {
        progressOverlay.hide();
      }
    }

    // Only repository events reload the source. The source's own failure event has the same type
    // but comes from the source's observable, so it hides the overlay without starting another
    // load.
    if (object instanceof MessageTokenHolder && observable == AppServices.getMessageRepository().getEvents()) {
      storySource.updateStories();
    }
  }

  private RecyclerView getRecyclerView() {
    return recyclerView;
  }

  private StoryFeedAdapter getAdapter() {
    return adapter;
  }

  private long getBandId() {
    return bandId;
  }

  /**
   * A tap scrolls smoothly to the top while the list can still scroll up; once at the top, or with
   * no list yet, it calls openSolroLor with the band id.
   */
  private final View.OnClickListener scrollToTopListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      if (getRecyclerView() != null && getRecyclerView().canScrollVertically(-1)) {
        getRecyclerView().smoothScrollToPosition(0);
      } else {
        FanApp.getInstance().openSolroLor(getBandId());
      }
    }
  };
}
