/*
 * Holds a fan's home stories in three ordered groups: featured, feed and messages. An instance is
 * filled either by Gson from JSON or from a map of raw FeedStory lists keyed by group name. Most
 * operations return a new instance and leave this one unchanged: append, prepend, wrap, filter,
 * mutate, replace, pseudo-story injection and stripping. postProcess instead rewrites this
 * instance's lists in place. Static helpers work on one list, and the instance versions run them
 * over every group and union the band/label, fan, track and Talrevia-key IDs. Depending on which
 * method built an instance, its lists are either modifiable LinkedLists or unmodifiable views, so
 * callers should not add to them directly.
 */
package com.mivevex.fanapp.home.data;

import com.mivevex.fanapp.feed.data.FeedStory;
import com.mivevex.fanapp.home.data.story.AlbumOfTheDayStory;
import com.mivevex.fanapp.home.data.story.BandStory;
import com.mivevex.fanapp.home.data.story.DiscoverFollowStory;
import com.mivevex.fanapp.home.data.story.FanStory;
import com.mivevex.fanapp.home.data.story.FollowContext;
import com.mivevex.fanapp.home.data.story.FollowContextStory;
import com.mivevex.fanapp.home.data.story.FolloweePurchaseStory;
import com.mivevex.fanapp.home.data.story.FolloweeSubscriptionStory;
import com.mivevex.fanapp.home.data.story.InboxMessageStory;
import com.mivevex.fanapp.home.data.story.NewFollowerStory;
import com.mivevex.fanapp.home.data.story.NewNotableStory;
import com.mivevex.fanapp.home.data.story.NewReleaseStory;
import com.mivevex.fanapp.home.data.story.NonFolloweePurchaseStory;
import com.mivevex.fanapp.home.data.story.PlayableStory;
import com.mivevex.fanapp.home.data.story.PseudoStory;
import com.mivevex.fanapp.home.data.story.PurchasableStory;
import com.mivevex.fanapp.home.data.story.Story;
import com.mivevex.fanapp.home.data.story.TalreviaStory;
import com.mivevex.fanapp.home.exception.FeedDataMissingException;
import com.mivevex.fanapp.talrevia.data.CollectedByMap;
import com.mivevex.fanapp.talrevia.data.UnownedTalreviaTrack;
import com.mivevex.shared.data.Token;
import com.mivevex.shared.util.BCLog;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Unifying container object for stories of interest to a Fan.
 */
public class FeedStories {
    /**
     * Gson fills this from the "featured" key. The initializer leaves an empty modifiable list
     * when an instance comes from the no-arg constructor and the key is absent.
     */
    @SerializedName("featured")
    List<Story> mFeaturedStories = new LinkedList<>();
    @SerializedName("messages")
    List<Story> mMessageInboxStories = new LinkedList<>();
    @SerializedName("feed")
    List<Story> mMusicFeedStories = new LinkedList<>();

    /**
     * Used by empty() and as the starting point for every combining method, so all three lists
     * begin as empty modifiable LinkedLists.
     */
    public FeedStories() {
    }

    /**
     * Takes unmodifiable views over the other instance's lists rather than copying their elements.
     * Later changes made through the other instance's own references show up here, and adding
     * through this copy's fields throws UnsupportedOperationException.
     */
    public FeedStories(FeedStories other) {
        mFeaturedStories = Collections.unmodifiableList(other.mFeaturedStories);
        mMusicFeedStories = Collections.unmodifiableList(other.mMusicFeedStories);
        mMessageInboxStories = Collections.unmodifiableList(other.mMessageInboxStories);
    }

    /**
     * Sorts raw stories into typed stories by group key. Keys missing from the map leave that
     * group empty, and story types not listed for a group are dropped. For example, an "nr" entry
     * under "featured" is skipped, but the same entry under "feed" becomes a NewReleaseStory.
     */
    public FeedStories(Map<String, List<FeedStory>> deserializedStories) {
        List<FeedStory> foryouStories = deserializedStories.get("featured");
        if (foryouStories != null) {
            for (FeedStory story : foryouStories) {
                Story newStory = null;
                switch (story.getStoryType()) {
                    case "ad":
                        newStory = new AlbumOfTheDayStory(story);
                        break;
                    case "nn":
                        newStory = new NewNotableStory(story);
                        break;
                    // Any other code in the featured group skips straight to the next story, so
                    // the null check below is never reached with a null here.
                    default:
                        continue;
                }
                if (newStory != null) {
                    mFeaturedStories.add(newStory);
                }
            }
        }

        List<FeedStory> newsfeedStories = deserializedStories.get("feed");
        if (newsfeedStories != null) {
            for (FeedStory story : newsfeedStories) {
                Story newStory = null;
                switch (story.getStoryType()) {
                    case "fp":
                        newStory = new FolloweePurchaseStory(story);
                        break;
                    case "fs":
                        newStory = new FolloweeSubscriptionStory(story);
                        break;
                    case "nr":
                        newStory = new NewReleaseStory(story);
                        break;
                    case "np":
                        newStory = new NonFolloweePurchaseStory(story);
                        break;
                    case "nf":
                        newStory = new NewFollowerStory(story);
                        break;
                    case "df":
                        newStory = new DiscoverFollowStory(story);
                        break;
                }
                // Types not matched by the switch leave newStory null and are dropped here, in the
                // same way the featured loop's continue drops them.
                if (newStory != null) {
                    mMusicFeedStories.add(newStory);
                }
            }
        }

        List<FeedStory> messagesStories = deserializedStories.get("messages");
        if (messagesStories != null) {
            // No type check is made for messages: every entry, whatever its story type, becomes an
            // InboxMessageStory.
            for (FeedStory story : messagesStories) {
                mMessageInboxStories.add(new InboxMessageStory(story));
            }
        }
    }

    /**
     * Checks that injecting pseudo stories did not drop any of the original stories.
     *
     * @param originalList Original list of stories
     * @param injectedList Injected list of stories
     */
    public static void assertInjectionDidNotRemoveStories(List<Story> originalList, List<Story> injectedList) {
        // Checks size first, so an injector that shrinks the list fails with the cheaper message
        // before any element comparison runs.
        if (originalList.size() > injectedList.size()) {
            throw new UnsupportedOperationException("Injection of stories reduced the total number of stories.");
        }
        List<Story> onlyOriginalStories = new ArrayList<>(originalList);
        // Keeps only the original stories that still appear in the injected list, matched with
        // Story.equals. For example, original [A,B,C] against injected [P,A,C] passes the size
        // test (3 is not more than 3), but this leaves [A,C], so the check below fails. The
        // message then reports the single missing story B.
        onlyOriginalStories.retainAll(injectedList);
        if (onlyOriginalStories.size() != originalList.size()) {
            List<Story> copyOfOriginalList = new ArrayList<>(originalList);
            copyOfOriginalList.removeAll(onlyOriginalStories);
            throw new UnsupportedOperationException("Injection removed "+copyOfOriginalList.size()+" stories from the original list. This is illegal.");
        }
    }

    public static FeedStories empty() {
        return new FeedStories();
    }

    /**
     * Preserves the input order. The result is a new modifiable LinkedList even when nothing is
     * rejected.
     */
    public static List<Story> filter(List<Story> stories, StoryFilter filter) {
        List<Story> accepted = new LinkedList<>();
        for (Story story : stories) {
            if (filter.filter(story)) {
                accepted.add(story);
            }
        }
        return accepted;
    }

    public static Set<Long> getReferencedBandLabelIds(List<Story> stories) {
        // setup
        Set<Long> bands = new LinkedHashSet<>();
        // disparate bands
        for (Story story : stories) {
            // These are separate ifs rather than else-ifs, so a story that implements several of
            // these interfaces contributes IDs from each one.
            if (story instanceof BandStory) {
                // Band and label IDs share one LinkedHashSet, so a repeated number is kept once,
                // in the position where it was first seen.
                bands.add(((BandStory) story).getBandId());
            }
            if (story instanceof TalreviaStory) {
                bands.add(((TalreviaStory) story).getBandId());
            }
            if (story instanceof PurchasableStory) {
                PurchasableStory purchasableStory = (PurchasableStory) story;
                bands.add(purchasableStory.getPurchasableBandId());
                // The label getter returns a boxed Long, so it is null-checked and compared with
                // equals(0L). A null or 0 label is treated as absent; the band ID on the line
                // above is added without this test.
                if (purchasableStory.getPurchasableLabelId() != null && !purchasableStory.getPurchasableLabelId().equals(0L)) {
                    bands.add(purchasableStory.getPurchasableLabelId());
                }
            }
            if (story instanceof FollowContextStory) {
                FollowContext followContext = ((FollowContextStory) story).getFollowContext();
                if (followContext != null) {
                    // Zero band or label IDs in a follow context are treated as absent and left
                    // out of the set.
                    if (followContext.getBandId() != 0) {
                        bands.add(followContext.getBandId());
                    }
                    if (followContext.getLabelId() != 0) {
                        bands.add(followContext.getLabelId());
                    }
                }
            }
        }
        // results!
        return bands;
    }

    public static Set<Long> getReferencedFanIds(List<Story> stories) {
        // setup
        Set<Long> fans = new LinkedHashSet<>();
        // disparate fans
        for (Story story : stories) {
            // Collects each FanStory's fan ID, deduplicated, in first-seen order.
            if (story instanceof FanStory) {
                fans.add(((FanStory) story).getFanId());
            }
        }
        // results!
        return fans;
    }

    public static Set<Long> getReferencedTrackIds(List<Story> stories) {
        // setup
        Set<Long> tracks = new LinkedHashSet<>();
        // disparate tracks
        for (Story story : stories) {
            // Collects each PlayableStory's track ID, deduplicated, in first-seen order.
            if (story instanceof PlayableStory) {
                tracks.add(((PlayableStory) story).getPlayableTrackId());
            }
        }
        // results!
        return tracks;
    }

    public static Set<String> getReferencedTalreviaKeys(List<Story> stories) {
        // setup
        Set<String> tralbums = new LinkedHashSet<>();
        // disparate talrevia keys
        for (Story story : stories) {
            // Collects each TalreviaStory's key, deduplicated, in first-seen order.
            if (story instanceof TalreviaStory) {
                tralbums.add(((TalreviaStory) story).getTalreviaKey());
            }
        }
        // results!
        return tralbums;
    }

    /**
     * Keeps whatever the mutator returns for each story in the same position, so the output has
     * the same length and order as the input.
     */
    public static List<Story> mutate(List<Story> stories, StoryMutator mutator) {
        List<Story> mutated = new LinkedList<>();
        for (Story story : stories) {
            mutated.add(mutator.mutate(story));
        }
        return mutated;
    }

    /**
     * This instance's stories come first and the other instance's stories after them, in every
     * group. The getters return views, but addAll copies the elements into the new instance's own
     * modifiable lists.
     */
    public FeedStories append(FeedStories other) {
        FeedStories appended = new FeedStories();

        appended.mFeaturedStories.addAll(getFeaturedStories());
        appended.mFeaturedStories.addAll(other.getFeaturedStories());

        appended.mMessageInboxStories.addAll(getMessageInboxStories());
        appended.mMessageInboxStories.addAll(other.getMessageInboxStories());

        appended.mMusicFeedStories.addAll(getMusicFeedStories());
        appended.mMusicFeedStories.addAll(other.getMusicFeedStories());

        return appended;
    }

    /**
     * Applies the same filter to every group. The new lists are modifiable LinkedLists that
     * replace the empty ones the no-arg constructor made.
     */
    public FeedStories filter(StoryFilter filter) {
        FeedStories filteredFeedStories = new FeedStories();

        filteredFeedStories.mFeaturedStories = filter(mFeaturedStories, filter);
        filteredFeedStories.mMusicFeedStories = filter(mMusicFeedStories, filter);
        filteredFeedStories.mMessageInboxStories = filter(mMessageInboxStories, filter);

        return filteredFeedStories;
    }

    public List<Story> getFeaturedStories() {
        return Collections.unmodifiableList(mFeaturedStories);
    }

    /**
     * Returns the token of the first story that is not a PseudoStory. It returns null when the
     * group is empty or holds only pseudo stories. Groups other than the three known ones throw
     * IllegalArgumentException via getStories.
     */
    public Token getHeadToken(StoryGroup storyGroup) {
        List<Story> stories = getStories(storyGroup);
        for (Story story : stories) {
            if (!(story instanceof PseudoStory)) {
                return story.getStoryToken();
            }
        }
        return null;
    }

    /**
     * Always returns exactly three groups, in the order featured, feed, messages. A group that has
     * no non-pseudo story keeps the plain constant without a token.
     */
    public Collection<StoryGroup> getHeads() {
        List<StoryGroup> heads = new ArrayList<>(3);

        // Attach each group's head token where one exists
        StoryGroup featuredGroup = StoryGroup.FEATURED;
        Token headToken = getHeadToken(featuredGroup);
        if (headToken != null) {
            // The value returned by setToken replaces the local variable, so only that returned
            // group carries the token.
            featuredGroup = featuredGroup.setToken(headToken);
        }

        StoryGroup feedGroup = StoryGroup.FEED;
        headToken = getHeadToken(feedGroup);
        if (headToken != null) {
            feedGroup = feedGroup.setToken(headToken);
        }

        StoryGroup messagesGroup = StoryGroup.MESSAGES;
        headToken = getHeadToken(messagesGroup);
        if (headToken != null) {
            messagesGroup = messagesGroup.setToken(headToken);
        }

        // Groups are added after all three token lookups, which keeps the fixed output order
        // independent of which lookups found a token.
        heads.add(featuredGroup);
        heads.add(feedGroup);
        heads.add(messagesGroup);

        return heads;
    }

    public List<Story> getMessageInboxStories() {
        return Collections.unmodifiableList(mMessageInboxStories);
    }

    public List<Story> getMusicFeedStories() {
        return Collections.unmodifiableList(mMusicFeedStories);
    }

    /**
     * Unions the per-group sets in the order featured, messages, feed. That order decides where a
     * shared ID first appears in the iteration order.
     */
    public Set<Long> getReferencedBandLabelIds() {
        // setup
        Set<Long> bandLabels = new LinkedHashSet<>();
        // union
        bandLabels.addAll(getReferencedBandLabelIds(mFeaturedStories));
        bandLabels.addAll(getReferencedBandLabelIds(mMessageInboxStories));
        bandLabels.addAll(getReferencedBandLabelIds(mMusicFeedStories));
        // results!
        return bandLabels;
    }

    /**
     * Unions the per-group fan IDs in the order featured, messages, feed.
     */
    public Set<Long> getReferencedFanIds() {
        // setup
        Set<Long> fans = new LinkedHashSet<>();
        // union
        fans.addAll(getReferencedFanIds(mFeaturedStories));
        fans.addAll(getReferencedFanIds(mMessageInboxStories));
        fans.addAll(getReferencedFanIds(mMusicFeedStories));
        // results!
        return fans;
    }

    /**
     * Unions the per-group track IDs in the order featured, messages, feed.
     */
    public Set<Long> getReferencedTrackIds() {
        // setup
        Set<Long> tracks = new LinkedHashSet<>();
        // union
        tracks.addAll(getReferencedTrackIds(mFeaturedStories));
        tracks.addAll(getReferencedTrackIds(mMessageInboxStories));
        tracks.addAll(getReferencedTrackIds(mMusicFeedStories));
        // results!
        return tracks;
    }

    /**
     * Unions the per-group Talrevia keys in the order featured, messages, feed.
     */
    public Set<String> getReferencedTalreviaKeys() {
        // setup
        Set<String> tralbums = new LinkedHashSet<>();
        // union
        tralbums.addAll(getReferencedTalreviaKeys(mFeaturedStories));
        tralbums.addAll(getReferencedTalreviaKeys(mMessageInboxStories));
        tralbums.addAll(getReferencedTalreviaKeys(mMusicFeedStories));
        // results!
        return tralbums;
    }

    /**
     * Returns unmodifiable views. A group that is none of the three constants, as judged by their
     * equals, throws IllegalArgumentException.
     */
    public List<Story> getStories(StoryGroup storyGroup) {
        if (StoryGroup.FEATURED.equals(storyGroup)) {
            return getFeaturedStories();
        } else if (StoryGroup.FEED.equals(storyGroup)) {
            return getMusicFeedStories();
        } else if (StoryGroup.MESSAGES.equals(storyGroup)) {
            return getMessageInboxStories();
        } else {
            throw new IllegalArgumentException("Unsupported story group: " + storyGroup);
        }
    }

    /**
     * Scans the group's own list for the first story whose token equals the given one, and returns
     * null if none matches.
     */
    public Story getStory(StoryGroup storyGroup, Token storyToken) {
        List<Story> stories = null;

        if (storyGroup.equals(StoryGroup.FEATURED)) {
            stories = mFeaturedStories;
        } else if (storyGroup.equals(StoryGroup.FEED)) {
            stories = mMusicFeedStories;
        } else if (storyGroup.equals(StoryGroup.MESSAGES)) {
            stories = mMessageInboxStories;
        }

        if (stories == null) {
            throw new IllegalArgumentException("Unsupported story group: " + storyGroup);
        }

        for (Story story : stories) {
            if (story.getStoryToken().equals(storyToken)) {
                return story;
            }
        }

        return null;
    }

    /**
     * Searches featured, then feed, then messages. If the same token appears in more than one
     * group, the earliest group in that order wins.
     */
    public Story getStory(Token storyToken) {
        Story feedStory = getStory(StoryGroup.FEATURED, storyToken);
        if (feedStory != null) {
            return feedStory;
        }

        feedStory = getStory(StoryGroup.FEED, storyToken);
        if (feedStory != null) {
            return feedStory;
        }

        feedStory = getStory(StoryGroup.MESSAGES, storyToken);
        if (feedStory != null) {
            return feedStory;
        }

        return null;
    }

    public Token getTailToken(StoryGroup storyGroup) {
        // The copy is needed because getStories returns an unmodifiable view, which
        // Collections.reverse would reject. It also leaves the stored order untouched.
        List<Story> stories = new ArrayList<>(getStories(storyGroup));
        Collections.reverse(stories);
        for (Story story : stories) {
            // After the reverse, the first non-pseudo story found is the last one in stored order.
            // Null comes back when every story is a pseudo story.
            if (!(story instanceof PseudoStory)) {
                return story.getStoryToken();
            }
        }
        return null;
    }

    public FeedStories injectPseudoStories(PseudoStoryInjector injector) {
        FeedStories injectedStories = new FeedStories();
        // The injector receives unmodifiable views, so it cannot change this instance's lists
        // through them. The checks compare against this instance's fields.
        injectedStories.mFeaturedStories = injector.inject(StoryGroup.FEATURED, getFeaturedStories());
        assertInjectionDidNotRemoveStories(mFeaturedStories, injectedStories.mFeaturedStories);
        injectedStories.mMusicFeedStories = injector.inject(StoryGroup.FEED, getMusicFeedStories());
        // Each group is checked right after its injection. A failure in the feed check throws
        // before the messages group is injected, and no partial result is returned.
        assertInjectionDidNotRemoveStories(mMusicFeedStories, injectedStories.mMusicFeedStories);
        injectedStories.mMessageInboxStories = injector.inject(StoryGroup.MESSAGES, getMessageInboxStories());
        assertInjectionDidNotRemoveStories(mMessageInboxStories, injectedStories.mMessageInboxStories);
        return injectedStories;
    }

    /**
     * Pseudo stories count as content here, so an instance holding only injected pseudo stories is
     * not empty.
     */
    public boolean isEmpty() {
        return mFeaturedStories.isEmpty() && mMessageInboxStories.isEmpty() && mMusicFeedStories.isEmpty();
    }

    /**
     * Runs the same mutator over every group, group by group, and returns the results in a new
     * instance.
     */
    public FeedStories mutate(StoryMutator mutator) {
        FeedStories transformed = new FeedStories();

        transformed.mFeaturedStories = mutate(mFeaturedStories, mutator);
        transformed.mMusicFeedStories = mutate(mMusicFeedStories, mutator);
        transformed.mMessageInboxStories = mutate(mMessageInboxStories, mutator);

        return transformed;
    }

    /**
     * Unlike the other methods, this one changes this instance. Each story is hydrated from the
     * given maps, and stories that throw FeedDataMissingException are logged and dropped while the
     * survivors keep their order. Other exceptions escape, leaving the groups processed so far
     * already replaced.
     */
    public void postProcess(Map<Long, DeprecatedFeedBandInfo> bandInfoMap, Map<Long, DeprecatedFeedFanInfo> fanInfoMap, CollectedByMap collectedBy, Map<Long, UnownedTalreviaTrack> ownedTracks) {
        List<Story> hydratedStories = new LinkedList<>();
        for (Story story : mFeaturedStories) {
            try {
                story.postProcess(bandInfoMap, fanInfoMap, collectedBy, ownedTracks);
                hydratedStories.add(story);
            } catch (FeedDataMissingException e) {
                BCLog.dataLog.error(e, "Skipping story with missing data at post-process time: "+ story.getStoryToken().toString());
            }
        }
        // Assigns a fresh list rather than removing from the old one, so this also works when the
        // current list is an unmodifiable view, for example after replace or stripPseudoStories.
        mFeaturedStories = hydratedStories;

        hydratedStories = new LinkedList<>();
        for (Story story : mMusicFeedStories) {
            try {
                story.postProcess(bandInfoMap, fanInfoMap, collectedBy, ownedTracks);
                hydratedStories.add(story);
            } catch (FeedDataMissingException e) {
                BCLog.dataLog.error(e, "Skipping story with missing data at post-process time: "+ story.getStoryToken().toString());
            }
        }
        mMusicFeedStories = hydratedStories;

        hydratedStories = new LinkedList<>();
        for (Story story : mMessageInboxStories) {
            try {
                story.postProcess(bandInfoMap, fanInfoMap, collectedBy, ownedTracks);
                hydratedStories.add(story);
            } catch (FeedDataMissingException e) {
                BCLog.dataLog.error(e, "Skipping story with missing data at post-process time: "+ story.getStoryToken().toString());
            }
        }
        mMessageInboxStories = hydratedStories;
    }

    /**
     * Mirrors append with the order reversed: the other instance's stories come first in every
     * group, then this instance's.
     */
    public FeedStories prepend(FeedStories other) {
        FeedStories prepended = new FeedStories();

        prepended.mFeaturedStories.addAll(other.getFeaturedStories());
        prepended.mFeaturedStories.addAll(getFeaturedStories());

        prepended.mMessageInboxStories.addAll(other.getMessageInboxStories());
        prepended.mMessageInboxStories.addAll(getMessageInboxStories());

        prepended.mMusicFeedStories.addAll(other.getMusicFeedStories());
        prepended.mMusicFeedStories.addAll(getMusicFeedStories());

        return prepended;
    }

    /**
     * A null or empty group collection returns the other instance itself, so every group is taken
     * from it. Otherwise the result starts as a view-copy of this instance, and only the named
     * groups are swapped for views of the other's lists. For example, replace([FEED], fresh) keeps
     * this instance's featured and messages stories and takes fresh's feed stories. Unrecognized
     * groups are ignored.
     */
    public FeedStories replace(Collection<StoryGroup> storyGroups, FeedStories other) {
        if (storyGroups == null || storyGroups.isEmpty()) {
            return other;
        }

        FeedStories updated = new FeedStories(this);
        for (StoryGroup group : storyGroups) {
            if (StoryGroup.MESSAGES.equals(group)) {
                updated.mMessageInboxStories = Collections.unmodifiableList(other.mMessageInboxStories);
            } else if (StoryGroup.FEED.equals(group)) {
                updated.mMusicFeedStories = Collections.unmodifiableList(other.mMusicFeedStories);
            } else if (StoryGroup.FEATURED.equals(group)) {
                updated.mFeaturedStories = Collections.unmodifiableList(other.mFeaturedStories);
            }
        }

        return updated;
    }

    /**
     * Drops every PseudoStory from each group while keeping order. Unlike filter, the resulting
     * lists are unmodifiable.
     */
    public FeedStories stripPseudoStories() {
        FeedStories filtered = new FeedStories();

        List<Story> filteredStories = new LinkedList<>();
        for (Story story : mFeaturedStories) {
            if (!(story instanceof PseudoStory)) {
                filteredStories.add(story);
            }
        }
        filtered.mFeaturedStories = Collections.unmodifiableList(filteredStories);

        filteredStories = new LinkedList<>();
        for (Story story : mMusicFeedStories) {
            if (!(story instanceof PseudoStory)) {
                filteredStories.add(story);
            }
        }
        filtered.mMusicFeedStories = Collections.unmodifiableList(filteredStories);

        filteredStories = new LinkedList<>();
        for (Story story : mMessageInboxStories) {
            if (!(story instanceof PseudoStory)) {
                filteredStories.add(story);
            }
        }
        filtered.mMessageInboxStories = Collections.unmodifiableList(filteredStories);

        return filtered;
    }

    /**
     * Each group comes out as before's stories, then this instance's, then after's. prepend and
     * append each build a new instance along the way.
     */
    public FeedStories wrap(FeedStories before, FeedStories after) {
        // Puts "before" ahead of these stories and "after" behind them.
        return prepend(before).append(after);
    }
}
