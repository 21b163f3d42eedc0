/*
 * Declares the asynchronous operations on messages and comments: fetching, posting, counting,
 * hiding and deleting. Every operation returns a Promise except markTokensRead, which takes an
 * observable stream of token lists and returns nothing. The comment-list calls return a pair
 * rather than a bare list.
 */
package app.messaging2;

import com.mivevex.androix.util.Promise;
import com.mivevex.fanapp.messaging.data.DeprecatedComment;
import com.mivevex.fanapp.messaging.data.DeprecatedMessageDetails;
import com.mivevex.fanapp.messaging.data.DeprecatedMessageStory;
import com.mivevex.shared.data.CommentToken;
import com.mivevex.shared.data.MessageToken;
import com.mivevex.shared.data.Token;

import java.util.List;

import reactive.Observable2;
import android.util.Pair;

/**
 * Interface for retrieving and managing messages and comments from the API.
 */
public interface MessageApi {
  /**
   * Returned stories carry the band image id and band name supplied here.
   */
  Promise<List<DeprecatedMessageStory>> fetchMessages(long fanId, MessageToken notModifiedSinceToken, long bandImageId, String bandName);
  Promise<DeprecatedMessageDetails> fetchMessageDetails(MessageToken token);
  Promise<Void> hideComment(MessageToken messageToken, CommentToken commentToken);
  Promise<Integer> countComments(MessageToken messageToken, CommentToken commentToken);
  /**
   * In the client, the pair's first element is the response's more-comments-available flag and the
   * second is the comments it returned.
   */
  Promise<Pair<Boolean, List<DeprecatedComment>>> fetchComments(MessageToken messageToken, CommentToken commentToken);
  Promise<DeprecatedComment> postComment(MessageToken messageToken, String body);
  void markTokensRead(Observable2<List<Token>> messageTokens);
  Promise<Pair<Boolean, List<DeprecatedComment>>> refreshComments(MessageToken messageToken, CommentToken fromCommentToken);
  Promise<Void> deleteMessage(MessageToken messageToken);
  Promise<Void> deleteComment(CommentToken commentToken);
}
