package app.search3;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A view holder that binds no data.
 */
public class EmptyViewHolder extends RecyclerView.ViewHolder
{
	/**
	 * Holds the view as it is; no child views are looked up.
	 */
	public EmptyViewHolder(View view)
	{
		super(view);
	}

}
