/*
 * Row holder that shows a playlist's description after an inline edit icon; tapping the row opens
 * a PlaylistDescriptionSheet prefilled with the current text. The text is built once in the
 * constructor and rebuilt by setDescription when the adapter rebinds the row.
 */
package playlist.edit;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui3.DrawableSpan;

import com.mivevex.androix.R;

import addtoplaylist.PlaylistActionListener;

public class PlaylistDescriptionViewHolder extends RecyclerView.ViewHolder {
    public final PlaylistActionListener listener;
    public final TextView descriptionView;

    public PlaylistDescriptionViewHolder(View itemView, PlaylistActionListener editListener, FragmentManager fragmentManager, String description) {
        super(itemView);
        LinearLayout descriptionBox = itemView.findViewById(R.id.playlist_description_box);
        listener = editListener;
        descriptionView = itemView.findViewById(R.id.playlist_description);
        descriptionView.setText(buildDescriptionText(itemView.getContext(), description));
        descriptionBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlaylistDescriptionSheet sheet = new PlaylistDescriptionSheet();
                sheet.setSaveListener(listener);
                // Strips the first space of the prefix added by buildDescriptionText, the one that
                // carries the icon, before handing the text to the sheet.
                sheet.setOriginalDescription(descriptionView.getText().toString().replaceFirst(" ", ""));
                sheet.show(fragmentManager, null);
            }
        });
    }

    public SpannableString buildDescriptionText(Context context, String desc) {
        // Two leading spaces are added: the first is drawn as the icon by a span over range 0 to
        // 1, and the second separates the icon from the text. If the drawable cannot be loaded,
        // both stay as plain spaces.
        SpannableString ss = new SpannableString("  " + desc);
        Drawable d = ResourcesCompat.getDrawable(context.getResources(), R.drawable.playlist_edit_description, null);
        if (d != null) {
            ss.setSpan(new DrawableSpan(d), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return ss;
    }

    public void setDescription(String description) {
        descriptionView.setText(buildDescriptionText(itemView.getContext(), description));
    }
}
