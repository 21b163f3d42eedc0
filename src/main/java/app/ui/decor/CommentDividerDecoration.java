/*
 * Reserves space above comment rows whose date should show and draws that date into the space.
 * getItemOffsets and onDraw both check shouldShowDate on the same CommentItem holder, so the gap
 * and the drawn date fall on the same rows. Rows with any other holder type are left alone. Pixel
 * sizes and the text paint are resolved once from the application's resources when the decoration
 * is built.
 */
package app.ui.decor;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.messaging.CommentItem;
import androidx.core.content.ContextCompat;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;
import com.mivevex.androix.shared.util.Utils;

/**
 * Adds space above comments that get a divider and draws the comment's date into that space.
 */
public class CommentDividerDecoration extends RecyclerView.ItemDecoration {

  public final int padding;
  public final int dividerHeight;

  public final TextPaint textPaint;

  public CommentDividerDecoration() {
    // The three-int constructor takes dimension resource ids, not pixel values.
    this(
        R.dimen.message_detail_padding_default,
        R.dimen.message_detail_comment_divider_height,
        R.dimen.message_detail_comment_divider_text_size);
  }

  public CommentDividerDecoration(int padding, int dividerHeight, int textSize) {
    Resources resources = FanApp.getInstance().getResources();
    FanApp app = FanApp.getInstance();

    this.padding = resources.getDimensionPixelSize(padding);
    this.dividerHeight = resources.getDimensionPixelSize(dividerHeight);

    // Text is drawn anti-aliased, with linear and subpixel text flags set.
    textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG|Paint.LINEAR_TEXT_FLAG|Paint.SUBPIXEL_TEXT_FLAG);
    textPaint.setColor(ContextCompat.getColor(app, R.color.bcTextLight));
    textPaint.setTextSize(resources.getDimensionPixelSize(textSize));
  }

  @Override public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
    // The base call clears outRect, so rows that return early get no extra space even when a
    // holder is reused.
    super.getItemOffsets(outRect, view, parent, state);
    RecyclerView.ViewHolder vh = parent.getChildViewHolder(view);

    if (!(vh instanceof CommentItem)) {
      return;
    }

    CommentItem commentItem = (CommentItem) vh;
    // First comment while not all comments are loaded: offset by the text size instead of the divider height.
    if (commentItem.shouldShowDate()) {
      if (commentItem.getCommentIndex() == 0 && !commentItem.getMessageDetails().haveAllCommentsBeenLoaded()){
        // ceil keeps the gap at least as tall as the text; a text size of 13.4px gives a 14px top
        // offset.
        outRect.top = (int) Math.ceil(textPaint.getTextSize());
      } else {
        outRect.top = dividerHeight;
      }      
    }
  }

  @Override public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
    super.onDraw(canvas, parent, state);

    int childCount = parent.getChildCount();

    for (int i = 0; i < childCount; i++) {
      View child = parent.getChildAt(i);
      RecyclerView.ViewHolder vh = parent.getChildViewHolder(child);

      if (vh instanceof CommentItem) {
        CommentItem commentItem = (CommentItem) vh;

        if (commentItem.shouldShowDate()) {
          final float x = padding;
          // Adding the running translation makes the date follow rows during item animations;
          // drawText treats y as the baseline, so the text sits just above the row inside the
          // reserved gap.
          final float y = child.getTop() + child.getTranslationY();
          canvas.drawText(
              Utils.formatDate(
                  parent.getResources(),
                  commentItem.getComment().getCommentDateMillis() / 1000L,
                  false),
              x,
              y,
              textPaint);
        }
      }
    }
  }
}
