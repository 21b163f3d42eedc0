package app.feed;

import com.mivevex.androix.util.Promise;
import com.mivevex.fanapp.fan.data.SuggestedFan;
import com.mivevex.fanapp.fan.data.SuggestedFansResponse;
import com.mivevex.fanapp.home.data.DeprecatedSuggestedFan;
import com.mivevex.fanapp.home.data.PseudoStoryInjector;
import com.mivevex.fanapp.home.data.StoryGroup;
import com.mivevex.fanapp.home.data.story.Story;
import com.mivevex.fanapp.home.data.story.SuggestedFansStory;

import app.api.ApiClient;
import app.connectivity.GsonRequestRunner;
import services.AppServices;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Fans suggested to follow on the home feed. It places them in the feed group as suggested-fans
 * stories: one after every suggestion interval of stories (or at the end of a shorter feed),
 * holding the next chunk of fans.
 */
public class HomeController implements PseudoStoryInjector {

  public static class HomeData {
    private List<DeprecatedSuggestedFan> suggestions = new ArrayList<>();

    public List<DeprecatedSuggestedFan> getSuggestions() {
      return suggestions;
    }
  }

  private final HomeData homeData = new HomeData();
  // server values replace these defaults
  private int suggestionInterval = 20;
  private int suggestionChunkSize = 5;

  public HomeData getHomeData() {
    return homeData;
  }

  public Promise<Void> loadSuggestions() {
    return GsonRequestRunner.execute(ApiClient.getInstance().getSuggestedFansResponse())
        .map(new Promise.Mapper<SuggestedFansResponse, Void>() {
          @Override
          public Void apply(SuggestedFansResponse response) {
            List<DeprecatedSuggestedFan> fans = new ArrayList<>();
            for (SuggestedFan fan : response.getSuggestedFans()) {
              fans.add(new DeprecatedSuggestedFan(fan));
            }
            synchronized (HomeController.this) {
              homeData.suggestions = fans;
              if (response.getSuggestionInterval() > 0) {
                suggestionInterval = response.getSuggestionInterval();
              }
              if (response.getSuggestionChunkSize() > 0) {
                suggestionChunkSize = response.getSuggestionChunkSize();
              }
            }
            return null;
          }
        });
  }

  /**
   * The fan is done with the group's empty state: load its stories again.
   */
  public void dismissStoryGroup(StoryGroup group) {
    AppServices.getStoryStore().refreshGroups(Collections.singleton(group));
  }

  @Override
  public synchronized List<Story> inject(StoryGroup group, List<Story> stories) {
    List<DeprecatedSuggestedFan> fans = homeData.suggestions;
    if (!group.canContainFanSuggestions() || fans.isEmpty()) {
      return new ArrayList<>(stories);
    }
    List<Story> injected = new ArrayList<>(stories.size() + fans.size() / suggestionChunkSize + 1);
    int nextFan = 0;
    int index = 0;
    for (Story story : stories) {
      injected.add(story);
      index++;
      if (index % suggestionInterval == 0 && nextFan < fans.size()) {
        int end = Math.min(nextFan + suggestionChunkSize, fans.size());
        injected.add(new SuggestedFansStory(index, new ArrayList<>(fans.subList(nextFan, end))));
        nextFan = end;
      }
    }
    // a feed shorter than the interval gets its suggestions at the end
    if (nextFan == 0) {
      injected.add(new SuggestedFansStory(index, new ArrayList<>(fans.subList(0, Math.min(suggestionChunkSize, fans.size())))));
    }
    return injected;
  }
}
