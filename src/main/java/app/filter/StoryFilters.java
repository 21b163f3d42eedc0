/*
 * Returns a new list holding the stories the given StoryFilter accepts, keeping their input order
 * and leaving the input list unchanged.
 */
package app.filter;

import com.mivevex.fanapp.home.data.StoryFilter;
import com.mivevex.fanapp.home.data.story.Story;

import java.util.ArrayList;
import java.util.List;

public class StoryFilters
{
	public static List<Story> filterStories(List<Story> stories, StoryFilter filter)
	{
		List<Story> result = new ArrayList<>(stories.size());
		for (Story story : stories)
		{
			if (filter.filter(story))
			{
				result.add(story);
			}
		}
		return result;
	}
}
