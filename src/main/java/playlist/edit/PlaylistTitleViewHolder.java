/*
 * Shows the playlist title in an editable field, focuses it with the text selected and opens the
 * soft keyboard. The TextWatcher from the adapter is detached while the title is set, so only user
 * edits are reported. canEditPlaylist, fixed when the holder is created, chooses the label's top
 * margin and the note text.
 */
package playlist.edit;

import android.content.Context;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.androix.R;

import services.AppServices;

public class PlaylistTitleViewHolder extends RecyclerView.ViewHolder {
  public final Context context;
  public final TextView titleLabel;
  public final EditText titleEdit;
  public final TextView noteView;
  public final boolean canEditPlaylist;
  public final TextWatcher textWatcher;

  public PlaylistTitleViewHolder(View itemView, Context context, TextWatcher textWatcher, boolean canEditPlaylist) {
    super(itemView);

    this.context = context;
    this.textWatcher = textWatcher;
    this.canEditPlaylist = canEditPlaylist;

    titleLabel = itemView.findViewById(R.id.edit_title_label);
    titleEdit = itemView.findViewById(R.id.edit_title);
    noteView = itemView.findViewById(R.id.note);
  }
  
  public void bind(String playlistTitle) {
    // Setting the text with the watcher attached would report the stored title back as a user
    // edit.
    titleEdit.removeTextChangedListener(textWatcher);
    titleEdit.setText(playlistTitle);
    titleEdit.addTextChangedListener(textWatcher);
    titleEdit.requestFocus();
    // Selecting all lets typing replace the whole title.
    titleEdit.selectAll();

    // The cast assumes the label's parent uses margin layout params.
    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) titleLabel.getLayoutParams();

    // In edit mode the label sits 20 dp from the top; otherwise it is pushed down to 92 dp and the
    // note shows the playlist hint instead.
    if (canEditPlaylist) {
      params.topMargin = (int) AppServices.getViewUtils().dpToPx(20);
      String noteText = context.getString(R.string.you_can_edit_your_playlist);
      noteView.setText(noteText);
    }
    else {
      params.topMargin = (int) AppServices.getViewUtils().dpToPx(92);
      noteView.setText(AppServices.getViewUtils().getPlaylistHint(context));
    }

    // Reassigning the params makes the new margin take effect.
    titleLabel.setLayoutParams(params);

    final InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    // The keyboard is requested 100 ms after focus; SHOW_FORCED asks for it even without a direct
    // tap on the field.
    titleEdit.postDelayed(new Runnable() {
      @Override
      public void run() {
        inputMethodManager.showSoftInput(titleEdit, InputMethodManager.SHOW_FORCED);
      }
    }, 100);
  }
}
