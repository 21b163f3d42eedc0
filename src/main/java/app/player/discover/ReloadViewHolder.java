package app.player.discover;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.androix.R;

public class ReloadViewHolder extends RecyclerView.ViewHolder {

	public ReloadViewHolder(View itemView) {
		super(itemView);
	}

	// when a listener is given, the reload prompt uses it to perform the request
	public void bind(View.OnClickListener offlineListener) {
		TextView offlineReloadPrompt = (TextView)itemView.findViewById(R.id.offline_message_reload_prompt);
		// A null listener leaves any listener the recycled view already had on the prompt.
		if (offlineListener != null) {
			offlineReloadPrompt.setOnClickListener(offlineListener);
		}
	}

}
