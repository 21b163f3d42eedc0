/*
 * Row holder for a genre suggestion in the search results. The constructor looks up the container
 * and two text views. bind fills both text views from string templates using the genre's search
 * text, and wires a container click that reports the genre's normalized name to the listener.
 */
package app.search3;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;
import com.mivevex.shared.data.Genre;

import app.search2.SearchResultsAdapter;

public class GenreViewHolder extends RecyclerView.ViewHolder
{
	public final View container;
	public final TextView text;
	public final TextView ignoreText;

	public GenreViewHolder(View view)
	{
		super(view);
		container = view.findViewById(R.id.container);
		text = view.findViewById(R.id.text);
		ignoreText = view.findViewById(R.id.text2);
	}


	public static void handleClick(SearchResultsAdapter.Listener listener, Genre genre, int resultsCount, View v)
	{
		listener.onQuerySelected(genre.normalizedName, resultsCount);
	}

	public void bind(Genre data, SearchResultsAdapter.Listener listener, int resultsCount)
	{
		String genreName = data.getSearchText();
		
		// The lambda captures this genre and resultsCount at bind time, so rebinding a recycled
		// holder replaces them.
		container.setOnClickListener(v -> GenreViewHolder.handleClick(listener, data, resultsCount, v));
		// Both templates get {{genre_name}} from the searchText field and {{genre_search}} from
		// getSearchText(). Strings come from the application instance's resources, not from the
		// item view's context.
		String templateText1 = FanApp.getInstance().getResources().getString(R.string.search_discover_nudge_template)
		                             .replaceAll("\\{\\{genre_name\\}\\}", data.searchText);
		text.setText(templateText1.replaceAll("\\{\\{genre_search\\}\\}", genreName));
		
		String templateText2 = FanApp.getInstance().getResources().getString(R.string.search_discover_nudge_template_ignore)
		                             .replaceAll("\\{\\{genre_name\\}\\}", data.searchText);
		ignoreText.setText(templateText2.replaceAll("\\{\\{genre_search\\}\\}", genreName));
	}
}
