/*
 * Implements every message and comment operation as a single HTTP round trip. The request is built
 * from the ApiClient singleton, run through GsonRequestRunner.execute, and the parsed response is
 * mapped into the type the interface promises. The class holds no state, so calls are independent
 * and can be made in any order. markTokensRead works differently: it subscribes to a stream,
 * groups each emitted list of tokens by kind, and sends one request per list. Its outcome is only
 * logged.
 */
package app.messaging2;

import com.mivevex.androix.util.Promise;
import com.mivevex.fanapp.messaging.data.DeprecatedComment;
import com.mivevex.fanapp.messaging.data.DeprecatedDeleteCommentResponse;
import com.mivevex.fanapp.messaging.data.DeprecatedMessageCommentsResponse;
import com.mivevex.fanapp.messaging.data.DeprecatedMessageDetails;
import com.mivevex.fanapp.messaging.data.DeprecatedMessageDetailsResponse;
import com.mivevex.fanapp.messaging.data.DeprecatedMessageStory;
import com.mivevex.fanapp.messaging.data.DeprecatedMessagesResponse;
import com.mivevex.fanapp.messaging.data.DeprecatedPostCommentResponse;
import com.mivevex.shared.data.CommentToken;
import com.mivevex.shared.data.MessageToken;
import com.mivevex.shared.data.Token;
import com.mivevex.shared.util.BCLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import app.api.ApiClient;
import app.connectivity.GsonRequestRunner;
import functions.Consumer;
import functions.Function2;
import reactive.Observable2;
import com.mivevex.shared.network.data.EmptyResponse;
import android.util.Pair;

/**
 * Default implementation of the {@link MessageApi} interface
 */
public class MessageApiClient implements MessageApi {

  @Override
  public Promise<Pair<Boolean, List<DeprecatedComment>>> fetchComments(MessageToken messageToken, CommentToken commentToken) {
    // The response's more-comments flag becomes the pair's first element and its comment list
    // becomes the second.
    return GsonRequestRunner.execute(ApiClient.getInstance().fetchComments(messageToken, commentToken))
        .map(new Promise.Mapper<DeprecatedMessageCommentsResponse, Pair<Boolean, List<DeprecatedComment>>>() {
      @Override
      public Pair<Boolean, List<DeprecatedComment>> apply(DeprecatedMessageCommentsResponse value) {
        return new Pair<>(value.moreCommentsAvailable(), value.getComments());
      }
    });
  }

  @Override
  public Promise<DeprecatedComment> postComment(MessageToken messageToken, String body) {
    // Callers receive only the comment object carried in the response, not the response wrapper.
    return GsonRequestRunner.execute(ApiClient.getInstance().postComment(messageToken, body))
        .map(new Promise.Mapper<DeprecatedPostCommentResponse, DeprecatedComment>() {
          @Override
          public DeprecatedComment apply(DeprecatedPostCommentResponse value) {
            return value.getComment();
          }
        });
  }


  @Override
  public Promise<Pair<Boolean, List<DeprecatedComment>>> refreshComments(MessageToken messageToken, CommentToken fromCommentToken) {
    // The response has the same shape as in fetchComments, so the mapping is identical; the only
    // difference is that the request starts from fromCommentToken.
    return GsonRequestRunner.execute(ApiClient.getInstance().refreshComments(messageToken, fromCommentToken))
        .map(new Promise.Mapper<DeprecatedMessageCommentsResponse, Pair<Boolean, List<DeprecatedComment>>>() {
          @Override
          public Pair<Boolean, List<DeprecatedComment>> apply(DeprecatedMessageCommentsResponse value) {
            return new Pair<>(value.moreCommentsAvailable(), value.getComments());
          }
        });
  }

  @Override
  public Promise<Void> hideComment(MessageToken messageToken, CommentToken commentToken) {
    // The response body is empty, and mapping it to null leaves callers with only completion or
    // failure.
    return GsonRequestRunner.execute(ApiClient.getInstance().hideComment(messageToken, commentToken))
        .map(new Promise.Mapper<EmptyResponse, Void>() {
          @Override
          public Void apply(EmptyResponse value) {
            return null;
          }
        });
  }

  @Override
  public Promise<Integer> countComments(MessageToken messageToken, CommentToken commentToken) {
    // No dedicated count request exists; the count comes from the same refreshComments request,
    // starting at commentToken.
    return GsonRequestRunner.execute(ApiClient.getInstance().refreshComments(messageToken, commentToken))
        .map(new Promise.Mapper<DeprecatedMessageCommentsResponse, Integer>() {
          @Override
          public Integer apply(DeprecatedMessageCommentsResponse value) {
            // The count is the number of returned comments plus one when more are available. For
            // example, 3 comments with the flag set gives 4, so any value above the list size
            // signals that further comments exist without counting them all.
            return value.getComments().size() + (value.moreCommentsAvailable() ? 1 : 0);
          }
        });
  }

  @Override
  public Promise<List<DeprecatedMessageStory>> fetchMessages(long fanId, MessageToken token, final long bandImageId, final String bandName) {
    // The notModifiedSinceToken argument is passed along as the fetch token. bandImageId and
    // bandName are final so the anonymous mapper below can capture them.
    return GsonRequestRunner.execute(ApiClient.getInstance().fetchMessages(fanId, token))
        .map(new Promise.Mapper<DeprecatedMessagesResponse, List<DeprecatedMessageStory>>() {
          @Override
          public List<DeprecatedMessageStory> apply(DeprecatedMessagesResponse response) {
            // The result list is sized up front to the number of messages in the response, so it
            // does not grow during the loop.
            List<DeprecatedMessageStory> result = new ArrayList<>(response.getMessages().size());
            for (DeprecatedMessageStory message : response.getMessages()) {
              // Each story is rebuilt with the band image id and band name attached.
              result.add(new DeprecatedMessageStory(message, bandImageId, bandName));
            }
            return result;
          }
        });
  }

  /**
   * Given an observable list of messageTokens that have been read, batches them up into two separate lists of comment
   * tokens and message tokens and sends that data to the API.
   */
  @Override
  public void markTokensRead(Observable2<List<Token>> messageTokens) {
    // Every list the observable emits leads to its own mark-read request. The subscription is
    // never disposed here.
    messageTokens.subscribe(new Consumer<List<Token>>() {
      @Override
      public void accept(List<Token> value) {
        // toMultimap groups the list's tokens by kind, with each token's toString as the value.
        // For example, message tokens m1 and m2 plus comment token c1 become {"message_tokens":
        // [m1, m2], "comment_tokens": [c1]}, with the strings standing for each token's toString.
        Observable2.fromIterable(value)
            .toMultimap(new Function2<Token, String>() {
              @Override
              public String apply(Token token) {
                // Any token that is not a CommentToken, not only MessageToken, is filed under the
                // message key.
                return token instanceof CommentToken ? "comment_tokens" : "message_tokens";
              }
            }, new Function2<Token, String>() {
              @Override
              public String apply(Token token) {
                return token.toString();
              }
            })
            .subscribe(new Consumer<Map<String, Collection<String>>>() {
              @Override
              public void accept(Map<String, Collection<String>> tokensByKind) {
                // The request's outcome is only logged. Because this method returns void, callers
                // cannot tell whether marking succeeded.
                GsonRequestRunner.execute(ApiClient.getInstance().markRead(tokensByKind))
                    .onValue(new Promise.ValueCallback<EmptyResponse>() {
                      @Override
                      public void accept(EmptyResponse value) {
                        BCLog.httpLog.debug("Sent mark as read data.");
                      }
                    })
                    .onError(new Promise.ErrorCallback() {
                      @Override
                      public void onFailure(String message, Throwable err) {
                        BCLog.httpLog.warn(err, "Error sending mark_as_read data:", message);
                      }
                    });
              }
            });
      }
    });
  }

  @Override
  public Promise<DeprecatedMessageDetails> fetchMessageDetails(final MessageToken token) {
    // The token is final because the mapper captures it, both for building the details and for the
    // error message.
    return GsonRequestRunner.execute(ApiClient.getInstance().fetchMessageDetails(token))
        .map(new Promise.Mapper<DeprecatedMessageDetailsResponse, DeprecatedMessageDetails>() {
          @Override
          public DeprecatedMessageDetails apply(DeprecatedMessageDetailsResponse response) {
            // A response without a details object throws a NullPointerException that names the
            // token, instead of building details from null.
            if (response.getDetails() == null) {
              throw new NullPointerException("No message details provided by API for token: " + token.toString());
            }
            // The details are paired with the token that requested them.
            return new DeprecatedMessageDetails(response.getDetails(), token);
          }
        });
  }


  @Override
  public Promise<Void> deleteMessage(MessageToken messageToken) {
    // The response body is empty, so mapping it to null reports only completion or failure.
    return GsonRequestRunner.execute(ApiClient.getInstance().deleteMessage(messageToken))
        .map(new Promise.Mapper<EmptyResponse, Void>() {
          @Override
          public Void apply(EmptyResponse value) {
            return null;
          }
        });
  }


  @Override
  public Promise<Void> deleteComment(CommentToken commentToken) {
    // The delete response's contents are discarded, and callers see only completion or failure.
    return GsonRequestRunner.execute(ApiClient.getInstance().deleteComment(commentToken))
        .map(new Promise.Mapper<DeprecatedDeleteCommentResponse, Void>() {
          @Override
          public Void apply(DeprecatedDeleteCommentResponse value) {
            return null;
          }
        });
  }
}
