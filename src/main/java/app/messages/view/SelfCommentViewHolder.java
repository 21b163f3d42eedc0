/*
 * Comment row holder that adds nothing to CommentViewHolder's behaviour.
 */
package app.messages.view;

import android.view.View;

public class SelfCommentViewHolder extends CommentViewHolder {


  public SelfCommentViewHolder(View itemView) {
    super(itemView);
  }
}
