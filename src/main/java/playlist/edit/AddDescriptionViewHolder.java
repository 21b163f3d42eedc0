/*
 * Row holder for a playlist with no description whose button opens a PlaylistDescriptionSheet.
 */
package playlist.edit;

import android.view.View;
import android.widget.Button;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.androix.R;

import addtoplaylist.PlaylistActionListener;

public class AddDescriptionViewHolder extends RecyclerView.ViewHolder {
    public final Button addDescriptionButton;

    public AddDescriptionViewHolder(View itemView, PlaylistActionListener editListener, FragmentManager fragmentManager) {
        super(itemView);
        addDescriptionButton = itemView.findViewById(R.id.add_description_button);
        addDescriptionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh sheet opens on each tap with no original description set, so it starts
                // with an empty field; Done hands the text to editListener.onDescriptionChanged.
                PlaylistDescriptionSheet sheet = new PlaylistDescriptionSheet();
                sheet.setSaveListener(editListener);
                sheet.show(fragmentManager, null);
            }
        });
    }
}
