/*
 * Holds a single text row in a RecyclerView. On each bind it fills the row with the playlist hint
 * from the shared view utilities, built for the holder's context.
 */
package app.collection.ui;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.androix.R;

import services.AppServices;

public class MessageViewHolder extends RecyclerView.ViewHolder {

    public final Context context;
    public final TextView messageView;

    public MessageViewHolder(View view, Context context) {
        super(view);
        this.context = context;

        messageView = view.findViewById(R.id.message);
    }

    public void bind() {
        messageView.setText(AppServices.getViewUtils().getPlaylistHint(context));
    }
}
