package app.fan.collect;

import com.mivevex.fanapp.home.data.story.Story;
import com.mivevex.fanapp.home.data.story.TalreviaStory;
import com.mivevex.fanapp.talrevia.data.TalreviaCollectors;

import services.AppServices;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The collector pagers of feed stories: who also collected a story's item, its reviews first. One
 * pager per story, so expanding it lasts while the story is shown; its page changes go to the
 * feed's story events.
 */
public class CollectorService {

    private final Map<Story, CollectorPager> pagers = Collections.synchronizedMap(new WeakHashMap<Story, CollectorPager>());

    /**
     * Null for a story with no item or no collectors data.
     */
    public CollectorPager getCollectorPager(Story story) {
        if (!(story instanceof TalreviaStory)) {
            return null;
        }
        TalreviaCollectors supporters = ((TalreviaStory) story).getSupporters();
        if (supporters == null) {
            return null;
        }
        synchronized (pagers) {
            CollectorPager pager = pagers.get(story);
            if (pager == null) {
                pager = new CollectorPager(AppServices.getStoryStore().getEvents(), (TalreviaStory) story,
                        supporters.getReviews(), supporters.getThumbs(), AppServices.getSession().getFanId());
                pagers.put(story, pager);
            }
            return pager;
        }
    }
}
