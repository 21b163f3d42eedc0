/*
 * Comment row holder that adds nothing to CommentViewHolder's behaviour.
 */
package app.messages.view;

import android.view.View;

public class OtherCommentViewHolder extends CommentViewHolder {



  public OtherCommentViewHolder(View itemView) {
    super(itemView);
  }
}
