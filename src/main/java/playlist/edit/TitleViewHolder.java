/*
 * Row holder for the editable playlist title, which attaches the adapter's shared TextWatcher
 * around programmatic text changes.
 */
package playlist.edit;

import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.androix.R;

public class TitleViewHolder extends RecyclerView.ViewHolder {
    public final EditText titleEdit;
    public final TextWatcher watcher;

    public TitleViewHolder(View itemView, TextWatcher watcher) {
        super(itemView);
        titleEdit = itemView.findViewById(R.id.edit_title);
        this.watcher = watcher;
    }

    public void bindTitle(String title) {
        // The watcher is detached while the text is set, so binding does not report a title change
        // or write back to the playlist; it is then reattached for user edits.
        titleEdit.removeTextChangedListener(watcher);
        titleEdit.setText(title);
        titleEdit.addTextChangedListener(watcher);
    }
    public float getScreenY() {
        int[] location = new int[2];
        titleEdit.getLocationOnScreen(location);
        // Index 1 of the location array is the field's top edge on screen, in pixels.
        return location[1];
    }
}
