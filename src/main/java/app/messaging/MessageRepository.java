package app.messaging;

import android.content.Context;
import android.content.Intent;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;
import com.mivevex.androix.fan.model.SimpleFollowableBand;
import com.mivevex.androix.messaging.model.DismissedMessagesProvider;
import com.mivevex.androix.util.Promise;
import com.mivevex.fanapp.home.data.StoryGroup;
import com.mivevex.fanapp.home.data.story.InboxMessageStory;
import com.mivevex.fanapp.home.data.story.Story;
import com.mivevex.fanapp.messaging.data.DeprecatedComment;
import com.mivevex.fanapp.messaging.data.DeprecatedMessageDetails;
import com.mivevex.fanapp.messaging.data.DeprecatedMessageStory;
import com.mivevex.shared.data.CommentToken;
import com.mivevex.shared.data.MessageToken;
import com.mivevex.shared.data.Token;
import com.mivevex.shared.util.NamedObservable;

import app.account.AccountChangeEvent;
import app.api.ApiClient;
import app.connectivity.GsonRequestRunner;
import app.messaging2.MessageApi;
import app.messaging2.MessageApiClient;
import app.feed.events.StoriesChanged;
import data.token.CommentTokenPair;
import data.token.MessageCommentTokens;
import data.token.MessageTokenHolder;
import data.token.StoriesRefreshEvent;
import com.mivevex.shared.network.data.EmptyResponse;
import services.AppServices;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The fan's messages from bands and their comments, loaded through MessageApi, and what of them was
 * read, acknowledged or dismissed. Changes are posted on getEvents(): MessageTokenHolder for a
 * deleted message, CommentTokenPair and MessageCommentTokens for an added and a removed comment,
 * StoriesRefreshEvent when message lists should reload.
 */
public class MessageRepository implements DismissedMessagesProvider {

  // a refresh that isn't forced is skipped within this time of the last one
  private static final long REFRESH_INTERVAL_MILLIS = 60 * 1000;

  private final MessageApi api = new MessageApiClient();
  private final NamedObservable events = new NamedObservable("messages");

  // message, comment and story tokens (as strings) read or acknowledged on this device
  private final Set<String> readKeys = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
  private final Set<String> dismissed = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

  private long lastRefreshMillis;

  public MessageRepository() {
    // what was read or dismissed belongs to the fan logged in; the next one starts afresh
    FanApp.logger.addObserver((observable, event) -> {
      if (event instanceof AccountChangeEvent) {
        readKeys.clear();
        dismissed.clear();
        lastRefreshMillis = 0;
      }
    });
  }

  public NamedObservable getEvents() {
    return events;
  }

  public NamedObservable getCommentChanges() {
    return events;
  }

  @Override
  public boolean isDismissed(MessageToken token) {
    return token != null && dismissed.contains(token.toString());
  }

  /**
   * One page of a band's messages, newest first; olderThan null gives the newest page. The API
   * lists the fan's messages, newest first; the band's are picked from them.
   */
  public Promise<List<Story>> loadBandMessages(final long bandId, final MessageToken olderThan, long bandImageId, String bandName) {
    return api.fetchMessages(AppServices.getAccount().getFanId(), null, bandImageId, bandName)
        .map(new Promise.Mapper<List<DeprecatedMessageStory>, List<Story>>() {
          @Override
          public List<Story> apply(List<DeprecatedMessageStory> messages) {
            List<Story> page = new ArrayList<>();
            // with olderThan, only the messages after it
            boolean older = olderThan == null;
            for (DeprecatedMessageStory message : messages) {
              if (older && message.getBandId() == bandId) {
                page.add(message);
              }
              older |= message.getStoryToken().equals(olderThan);
            }
            return page;
          }
        });
  }

  /**
   * Reloads the feed's messages group and asks open message lists to reload.
   */
  public Promise<Void> refreshMessages(boolean force) {
    long now = System.currentTimeMillis();
    if (!force && now - lastRefreshMillis < REFRESH_INTERVAL_MILLIS) {
      return new Promise<Void>().resolve(null);
    }
    lastRefreshMillis = now;
    events.notifyObservers(new StoriesRefreshEvent());
    return AppServices.getStoryStore().refreshGroups(Collections.singleton(StoryGroup.MESSAGES));
  }

  /**
   * Marks a message read here and, with notifyServer, on the server too.
   */
  public Promise<Void> markRead(String messageToken, boolean notifyServer) {
    readKeys.add(messageToken);
    if (!notifyServer) {
      return new Promise<Void>().resolve(null);
    }
    return sendRead("message_tokens", messageToken);
  }

  public void markCommentSeen(CommentToken commentToken) {
    if (readKeys.add(commentToken.toString())) {
      sendRead("comment_tokens", commentToken.toString());
    }
  }

  /**
   * Tells the server a story that asked for it has been seen.
   */
  public void acknowledgeStory(Token storyToken) {
    sendRead("message_tokens", storyToken.toString());
  }

  public void setAcknowledged(String key, boolean acknowledged) {
    if (acknowledged) {
      readKeys.add(key);
    } else {
      readKeys.remove(key);
    }
  }

  public boolean hasSeenActivity(Token storyToken) {
    return readKeys.contains(storyToken.toString());
  }

  public Promise<Boolean> isMessageSeen(String messageToken, boolean seenOnServer) {
    return new Promise<Boolean>().resolve(seenOnServer || readKeys.contains(messageToken));
  }

  public void markOpened(InboxMessageStory story, boolean notifyServer) {
    markRead(story.getMessageToken().toString(), notifyServer);
  }

  /**
   * Removes an inbox message from the feed at once and deletes it on the server.
   */
  public Promise<Void> dismissMessage(InboxMessageStory story) {
    AppServices.getStoryStore().removeStory(StoryGroup.MESSAGES, story.getStoryToken());
    AppServices.getStoryStore().getEvents().notifyObservers(new StoriesChanged());
    return deleteMessage(story.getMessageToken());
  }

  public Promise<Void> deleteMessage(final MessageToken messageToken) {
    dismissed.add(messageToken.toString());
    return api.deleteMessage(messageToken)
        .onValue(new Promise.ValueCallback<Void>() {
          @Override
          public void accept(Void value) {
            events.notifyObservers(new MessageTokenHolder(messageToken));
          }
        })
        .onError(new Promise.ErrorCallback() {
          @Override
          public void onFailure(String message, Throwable error) {
            dismissed.remove(messageToken.toString());
          }
        });
  }

  /**
   * Deletes a direct message thread; its comments up to lastCommentToken count as read.
   */
  public Promise<Void> deleteMessage(MessageToken messageToken, CommentToken lastCommentToken) {
    if (lastCommentToken != null) {
      markCommentSeen(lastCommentToken);
    }
    return deleteMessage(messageToken);
  }

  public Promise<DeprecatedMessageDetails> loadMessageDetails(MessageToken messageToken) {
    return api.fetchMessageDetails(messageToken);
  }

  /**
   * The newest comments (from null) or those before fromToken; the pair's first says whether
   * more are available.
   */
  public Promise<Pair<Boolean, List<DeprecatedComment>>> loadComments(Token messageToken, CommentToken fromToken) {
    return api.fetchComments((MessageToken) messageToken, fromToken);
  }

  public Promise<Pair<Boolean, List<DeprecatedComment>>> loadOlderComments(MessageToken messageToken, CommentToken olderThan) {
    return api.fetchComments(messageToken, olderThan);
  }

  /**
   * The number of comments newer than lastToken.
   */
  public Promise<Integer> pollNewCommentCount(MessageToken messageToken, CommentToken lastToken) {
    return api.countComments(messageToken, lastToken);
  }

  /**
   * The comments newer than lastSeen (all when null); the pair's first says whether more wait.
   */
  public Promise<Pair<Boolean, List<DeprecatedComment>>> pollNewComments(MessageToken messageToken, CommentToken lastSeen) {
    return api.refreshComments(messageToken, lastSeen);
  }

  public Promise<DeprecatedComment> postComment(final MessageToken messageToken, String text) {
    return api.postComment(messageToken, text)
        .onValue(new Promise.ValueCallback<DeprecatedComment>() {
          @Override
          public void accept(DeprecatedComment comment) {
            readKeys.add(comment.getToken().toString());
            events.notifyObservers(new CommentTokenPair(messageToken, comment.getToken()));
          }
        });
  }

  public Promise<Void> deleteComment(final Token messageToken, final CommentToken commentToken) {
    return api.deleteComment(commentToken)
        .onValue(new Promise.ValueCallback<Void>() {
          @Override
          public void accept(Void value) {
            events.notifyObservers(new MessageCommentTokens((MessageToken) messageToken, commentToken));
          }
        });
  }

  /**
   * Unfollows the band; its messages leave the lists that reload afterwards.
   */
  public Promise<Void> unfollowBand(long bandId) {
    return AppServices.getBandFollowController().unfollow(new SimpleFollowableBand(bandId, null))
        .map(new Promise.Mapper<Boolean, Void>() {
          @Override
          public Void apply(Boolean followed) {
            refreshMessages(true);
            return null;
          }
        });
  }

  /**
   * Lets the fan send a report of the message through an app of their choice.
   */
  public void reportMessage(Context context, DeprecatedMessageDetails details) {
    String text = context.getString(R.string.report_message_text, details.getArtistName(),
        String.valueOf(details.getToken()), details.getMessage());
    sendReport(context, context.getString(R.string.report_message_title), text);
  }

  public void reportComment(Context context, DeprecatedComment comment) {
    String text = context.getString(R.string.report_comment_text, comment.getFanDisplayName(),
        String.valueOf(comment.getToken()), comment.getCommentText());
    sendReport(context, context.getString(R.string.report_comment_title), text);
  }

  private void sendReport(Context context, String subject, String text) {
    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType("text/plain");
    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
    intent.putExtra(Intent.EXTRA_TEXT, text);
    Intent chooser = Intent.createChooser(intent, subject);
    if (!(context instanceof android.app.Activity)) {
      chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
    context.startActivity(chooser);
  }

  private Promise<Void> sendRead(String kind, String token) {
    Map<String, Collection<String>> tokens = new HashMap<>();
    tokens.put(kind, Collections.singletonList(token));
    return GsonRequestRunner.execute(ApiClient.getInstance().markRead(tokens))
        .map(new Promise.Mapper<EmptyResponse, Void>() {
          @Override
          public Void apply(EmptyResponse response) {
            return null;
          }
        });
  }
}
