/*
 * Keeps a set of Discover filter rows (genre, subgenre, location, format) and two follow buttons
 * in step with one DiscoverSpec, and turns taps on row items into spec changes. A tap reaches
 * modifySpec, which copies the spec, sets one key and hands the copy to setSpec. setSpec decides
 * whether the genre and location rows owe a scroll, reloads custom items, then runs updateControls
 * and updateEditContainers before posting a SpecChangedEvent. Add and edit buttons open pickers
 * through a weakly held ActivityStarter, and the handle...Result methods apply the returned JSON
 * through the DiscoverController. initViews runs from onFinishInflate before any setSpec.
 */
package com.mivevex.androix.discover.widget;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;
import com.mivevex.androix.discover.DiscoverController;
import com.mivevex.androix.discover.EditCustomGenresActivity;
import com.mivevex.androix.discover.EditCustomLocationsActivity;
import com.mivevex.androix.discover.model.DiscoverCustomGenre;
import com.mivevex.androix.discover.model.DiscoverCustomItem;
import com.mivevex.androix.discover.model.DiscoverCustomLocation;
import com.mivevex.androix.discover.model.DiscoverSpec;
import com.mivevex.androix.view.SearchTagsActivity;
import com.mivevex.androix.widget.BCHorizontalScrollView;
import com.mivevex.androix.widget.FollowButton;
import com.mivevex.fanapp.discover.data.GenreColors;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.NamedObservable;

import app.events.EventBus;
import app.events.ItemHolder;
import services.AppServices;
import app.stats.StatsController;
import app.ui3.SearchTagsBaseFragment;
import util.AnimationUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// A group of combo boxes which can update to reflect the current spec.
public class DiscoverSelectorGroup extends LinearLayout implements DiscoverController.Listener, ItemHolder {

    /**
     * Shared UI logger. The two flags below gate the extra debug and background-animation log
     * lines and are off by default.
     */
    public static final BCLog log = BCLog.uiLog;
    public static boolean debugLogging = false;
    public static boolean debugBackground = false;

    /**
     * This interface must be implemented to receive events from this DiscoverSelectorGroup.
     */
    public interface OnSpecChangeListener {
        /**
         * Invoked when the spec has been modified in this DiscoverSelectorGroup.
         * @param key     spec key that changed.
         * @param value   new value for that spec key.
         * @param newSpec spec containing the new value.
         */
        public void onSpecModified(String key, String value, DiscoverSpec newSpec);
    }

    // Indicates the spec has changed
    public static class SpecChangedEvent {
        /**
         * The group whose spec just changed; setSpec posts this through notifier after updating
         * every row.
         */
        public final DiscoverSelectorGroup group;

        public SpecChangedEvent(DiscoverSelectorGroup g) {
            group = g;
        }
    }

    // Posted when the pinned follow button is shown
    public static class FollowVisibilityEvent {
    }

    /**
     * Carries a row's new visibility and whether a user toggle caused it. showFormats and
     * showLocations post the two subclasses below through notifier.
     */
    public static class VisibilityEvent {
        public final boolean visible;
        public final boolean userAction;

        public VisibilityEvent(boolean vis, boolean action) {
            visible = vis;
            userAction = action;
        }

        public boolean isVisible() {
            return visible;
        }

        public boolean isUserAction() {
            return userAction;
        }

    }

    public static class FormatsVisibilityEvent extends VisibilityEvent {
        public FormatsVisibilityEvent(boolean vis, boolean action) {
            super(vis, action);
        }
    }

    public static class LocationsVisibilityEvent extends VisibilityEvent {
        public LocationsVisibilityEvent(boolean vis, boolean action) {
            super(vis, action);
        }
    }

    /**
     * Launches the picker activities for the add and edit buttons. The group uses request codes 1
     * to 4 and calls it only while the weak reference to it still resolves.
     */
    public interface ActivityStarter {
        public void startActivityForResult(Intent intent, int request);
    }

    /**
     * Current spec that every row reflects. It is null until initViews creates a default one or
     * setSpec is first called, and modifySpec replaces it rather than editing it.
     */
    public DiscoverSpec spec;

    public DiscoverSelectorDeux genreSelector;                 // genre (the item in set with key "g")
    /**
     * fallbackGenreSelector and secondaryGenreSelector are read only by refreshGenreSelectors,
     * which uses them when genreSelector is null.
     */
    public DiscoverSelector fallbackGenreSelector;
    public DiscoverSelector secondaryGenreSelector;
    public ViewGroup genreContainer;                             // horizontal scroll container for genre selector

    public DiscoverSelector subgenreSelector;                  // subgenre (the single item in set with key "u")
    public ViewGroup subgenreContainer;                          // container for subgenre selector
    public DiscoverSelector locationSelector;                  // location (the item in set with key "gn")
    public ViewGroup locationContainer;                          // horizontal scroll container for location selector
    public DiscoverSelector formatSelector;                    // format (the single item in set "f")
    public ViewGroup formatContainer;                            // horizontal scroll container for format selector

    public ViewGroup parentFollowContainer;                      // follow container found in an ancestor view
    public FollowButton parentFollowButton;                      // follow button found in an ancestor view

    public DiscoverSelectorEditContainer genreEditContainer;     // container for genre editor items (add / edit)
    public DiscoverSelectorEditContainer locationEditContainer;  // container for location editor items (add / edit)

    /**
     * Set by setSpec when the location row owes a scroll to its selection. It is passed to
     * selectValueAndScroll and is false whenever a saved location scroll offset exists.
     */
    public boolean locationSpecChanged;

    public String genreEditTag; // setSpec() sets this to the custom genre of the spec, as tag and name
    public String locationEditKey; // setSpec() sets this to the custom location of the spec, as id and name
    public FollowButton followButton;
    public ViewGroup followContainer;

    public LayoutInflater inflater;
    public FanApp app;

    /**
     * When true, onDataChanged skips updateControls and updateControls leaves the genre row's
     * background color alone; see setLimitedInteraction.
     */
    public boolean limitedInteraction = false;

    /**
     * Observable for SpecChangedEvent, FollowVisibilityEvent and the visibility events. It is also
     * handed to AnimationUtil when a row's visibility changes.
     */
    public NamedObservable notifier = new NamedObservable("DiscoverSelectorGroup");

    /**
     * Track whether the format and location rows are shown. showFormats and showLocations write
     * them before posting events, and updateControls ORs them with what the spec asks for.
     */
    public boolean formatsVisible = false;
    public boolean locationsVisible = false;
    /**
     * Whether the pinned follow container may show; updateControls makes it visible only when this
     * is set.
     */
    public boolean pinnedFollowVisible;
    public boolean followHidden = false;

    /**
     * Called after modifySpec has already updated the rows; only one handler is kept.
     */
    public OnSpecChangeListener handler;
    /**
     * Starts as an empty reference, so the add and edit buttons launch nothing until
     * setOnStartActivityCallback is called.
     */
    public WeakReference<ActivityStarter> startActivityCallback = new WeakReference<>(null);

    /**
     * XML resource currently loaded in the subgenre row, or -1 before any load. updateControls
     * reloads the row only when the genre needs a different one.
     */
    public int subgenreXmlId = -1;
    /**
     * True while a genre-row scroll to the selection is still owed. It is cleared by
     * updateControls once the group has a width, by onLayout, or when a saved scroll offset is
     * restored.
     */
    public boolean specChangePending = false;
    /**
     * Three states: null before any spec, TRUE during the first setSpec, FALSE afterwards.
     * animateBackground skips animation in the first two.
     */
    public Boolean settingSpec = null;

    // Performs a random scroll or click on one of the rows
    @Override
    public void onEvent(EventBus event) {
        // Picks one of six actions from the event. Scroll actions move a row by nextIndex(1000) -
        // 500 pixels, so a draw of 0 scrolls 500 left and 999 scrolls 499 right. Location and
        // format actions do nothing while that row is hidden, and click actions tap a child chosen
        // by index among the row's current children.
        int action = event.nextIndex(6);
        if (action == 0) {
            int randX = event.nextIndex(1000) - 500;
            genreContainer.scrollBy(randX, 0);
        } else if (action == 1 && locationsVisible) {
            int randX = event.nextIndex(1000) - 500;
            locationContainer.scrollBy(randX, 0);
        } else if (action == 2 && formatsVisible) {
            int randX = event.nextIndex(1000) - 500;
            formatContainer.scrollBy(randX, 0);
        } else if (action == 3) {
            int index = event.nextIndex(genreSelector.getChildCount());
            genreSelector.getChildAt(index).performClick();
        } else if (action == 4 && locationsVisible) {
            int index = event.nextIndex(locationSelector.getChildCount());
            locationSelector.getChildAt(index).performClick();
        } else if (action == 5 && formatsVisible) {
            int index = event.nextIndex(formatSelector.getChildCount());
            formatSelector.getChildAt(index).performClick();
        }
    }

    /**
     * Defers the refresh to the view's message queue with post. Selectors are reloaded first so
     * updateControls selects among the fresh items. In limited interaction updateControls is
     * skipped, so the cleared selection stays cleared.
     */
    @Override
    public void onDataChanged(DiscoverController controller) {
        // Here we need to make sure that our editContainers stay up to date with
        // the currently saved items in data.
        post(new Runnable() {
            @Override
            public void run() {
                refreshGenreSelectors();
                if (!limitedInteraction)
                    updateControls();
                updateEditContainers();
            }
        });
    }

    // Listen for clicks to items in the group.
    // Items should be DiscoverSelectorItems, this will not work otherwise.
    public View.OnClickListener itemClickListener = new View.OnClickListener() {
        // Turns the tapped item's key and value into a single-key spec change. Any view that is
        // not a DiscoverSelectorItem is ignored.
        @Override
        public void onClick(View v) {
            if (!(v instanceof DiscoverSelectorItem)) return;
            DiscoverSelectorItem item = (DiscoverSelectorItem) v;
            CharSequence key = item.getKey();
            CharSequence value = item.getValue();
            modifySpec(key.toString(), value.toString());
        }
    };

    public View.OnClickListener addGenreClickListener = new View.OnClickListener() {
        // Opens SearchTagsActivity in tag-pick mode to add a custom genre; handleAddGenreResult
        // later parses the "tag" extra it returns.
        @Override
        public void onClick(View v) {
            Context context = getContext();

            if (!(context instanceof Activity))
                return;

            // When offline, shows the offline alert and returns before any stat is recorded or
            // activity started; the same guard opens each of the four button listeners.
            if (!Platform.getNetwork().isOnline()) {
                AppServices.getAlertController().showOfflineAlert(context);
                return;
            }

            // The tap is counted even when the weak starter reference has been cleared and nothing
            // is launched.
            StatsController.getInstance().recordEvent("discover_add_custom_genre_tap");
            Activity callerActivity = (Activity) getContext();
            Intent i = new Intent(callerActivity, SearchTagsActivity.class);
            i.setAction(Intent.ACTION_PICK);
            i.putExtra("type", SearchTagsBaseFragment.SEARCH_MODE_TAGS);
            ActivityStarter starter = startActivityCallback.get();
            if (starter != null) {
                // Request code 1 marks a genre add; location add, genre edit and location edit use
                // 2, 3 and 4.
                starter.startActivityForResult(i, 1);
            }
        }
    };

    public View.OnClickListener editGenresClickListener = new View.OnClickListener() {
        // Unlike the add listeners, the edit listeners take the context from the clicked view
        // rather than from the group.
        @Override
        public void onClick(View v) {
            Context context = v.getContext();
            if (!(context instanceof Activity))
                return;

            if (!Platform.getNetwork().isOnline()) {
                AppServices.getAlertController().showOfflineAlert(context);
                return;
            }

            StatsController.getInstance().recordEvent("discover_edit_custom_genres_tap");
            final Activity activity = (Activity) context;

            Intent i = new Intent(activity, EditCustomGenresActivity.class);
            i.setAction(Intent.ACTION_VIEW);
            ActivityStarter starter = startActivityCallback.get();
            if (starter != null) {
                starter.startActivityForResult(i, 3);
            }
        }
    };

    public View.OnClickListener addLocationClickListener = new View.OnClickListener() {
        // Same flow as the genre add, but the picker runs in locations mode and
        // handleAddLocationResult reads a "location" extra.
        @Override
        public void onClick(View v) {
            Context context = getContext();

            if (!(context instanceof Activity))
                return;

            if (!Platform.getNetwork().isOnline()) {
                AppServices.getAlertController().showOfflineAlert(context);
                return;
            }

            StatsController.getInstance().recordEvent("discover_add_custom_location_tap");

            Activity activity = (Activity) getContext();
            Intent i = new Intent(activity, SearchTagsActivity.class);
            i.setAction(Intent.ACTION_PICK);
            i.putExtra("type", SearchTagsBaseFragment.SEARCH_MODE_LOCATIONS);
            // Zeroes the controller's saved genre scroll offset before the picker opens. The next
            // setSpec therefore computes a genre pending scroll instead of forcing it off.
            AppServices.getDiscoverController().setGenreScrollX(0);
            ActivityStarter starter = startActivityCallback.get();
            if (starter != null) {
                starter.startActivityForResult(i, 2);
            }
        }
    };

    public View.OnClickListener editLocationsClickListener = new View.OnClickListener() {
        // Opens EditCustomLocationsActivity; handleEditLocationsResult reads its
        // "updated_locations" extra.
        @Override
        public void onClick(View v) {
            Context context = v.getContext();
            if (!(context instanceof Activity))
                return;

            if (!Platform.getNetwork().isOnline()) {
                AppServices.getAlertController().showOfflineAlert(context);
                return;
            }

            StatsController.getInstance().recordEvent("discover_edit_custom_locations_tap");
            final Activity activity = (Activity) context;

            Intent i = new Intent(activity, EditCustomLocationsActivity.class);
            i.setAction(Intent.ACTION_VIEW);
            ActivityStarter starter = startActivityCallback.get();
            if (starter != null) {
                starter.startActivityForResult(i, 4);
            }
        }
    };

    /**
     * Only the XML-inflation constructor is provided; row binding waits for onFinishInflate, when
     * the children exist.
     */
    public DiscoverSelectorGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Target color of the last animation started for each view, used so that no second animation
     * starts toward the same color. Entries are overwritten, never removed.
     */
    public HashMap<View, Integer> backgroundColors = new HashMap<>();

    /**
     * Sets the view's background to newColor, fading from the current ColorDrawable color once a
     * spec has been applied. Before and during the first setSpec, and for backgrounds that are not
     * plain colors, the color is set at once.
     */
    public void animateBackground(final View view, int newColor) {

        // set the color directly until the first spec has been applied
        if (settingSpec == null || settingSpec == Boolean.TRUE) {
            view.setBackgroundColor(newColor);
            return;
        }

        if (view == genreContainer) {
            if (debugBackground)
                log.debug("animating background to", Integer.toHexString(newColor));
        }

        Drawable bg = view.getBackground();
        if (!(bg instanceof ColorDrawable)) {
            view.setBackgroundColor(newColor);
            return;
        }

        ColorDrawable cd = (ColorDrawable) bg;
        int oldColor = cd.getColor();
        // No animation starts when the color is already there or the last animation for this view
        // targeted the same color. Setting the color directly makes the view land on the target at
        // once.
        if (oldColor == newColor
                || (backgroundColors.containsKey(view) && backgroundColors.get(view) == newColor)
                ) {
            view.setBackgroundColor(newColor);
            if (view == genreContainer) {
                if (debugBackground) {
                    log.debug("oldColor = newColor or animating.");
                }
            }
            return;
        }
        if (view == genreContainer) {
            if (debugBackground) {
                log.debug("oldColor != newColor");
            }
        }

        // save off color for animator
        backgroundColors.put(view, newColor);

        // ArgbEvaluator blends the alpha, red, green and blue channels between the two colors over
        // the animator's default duration, and the listener applies each frame.
        ValueAnimator animation = ValueAnimator.ofObject(new ArgbEvaluator(), oldColor, newColor);

        animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                                        @Override
                                        public void onAnimationUpdate(ValueAnimator animator) {
                                            view.setBackgroundColor((Integer) animator.getAnimatedValue());
                                        }
                                    }
        );
        animation.start();
    }


    /**
     * Handles the add-genre picker result. The "tag" extra must be a JSON object, and a parse
     * failure is rethrown unchecked. Nothing else changes unless the new-style genreSelector
     * exists.
     */
    public void handleAddGenreResult(Intent result) {
        String addedGenreJSON = result.getStringExtra("tag");
        DiscoverCustomGenre addedGenre;
        try {
            addedGenre = new DiscoverCustomGenre(new JSONObject(addedGenreJSON));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        if (debugLogging)
            log.debug("addGenre called with result ", addedGenre);
        // Refresh genre selector
        if (genreSelector != null) {
            // Order matters. The controller must hold the genre and the selectors must be reloaded
            // before modifySpec selects it by its normalized name under key "t", or there would be
            // no item to mark. The row then scrolls to its start and the edit button can appear.
            AppServices.getDiscoverController().addCustomGenre(addedGenre);
            refreshGenreSelectors();
            modifySpec("t", addedGenre.getNormName());
            if (genreContainer != null) genreContainer.scrollTo(0, 0);
            updateEditContainers();
        }
    }

    /**
     * Location counterpart of handleAddGenreResult, reading a JSON "location" extra; a parse
     * failure is rethrown unchecked.
     */
    public void handleAddLocationResult(Intent result) {
        final String addedLocationJSON = result.getStringExtra("location");
        DiscoverCustomLocation addedLocation;
        try {
            addedLocation = new DiscoverCustomLocation(new JSONObject(addedLocationJSON));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        if (debugLogging)
            log.debug("discover: addLocation", addedLocation.getName(), addedLocation.getID());
        // Refresh location selector
        if (locationSelector != null) {
            // The row is reloaded only when addCustomLocation returns true. The location is
            // selected under "gn" by its id either way; for example, id 42 becomes the value "42".
            if (AppServices.getDiscoverController().addCustomLocation(addedLocation)) {
                refreshLocationSelector();
            }
            modifySpec("gn", "" + addedLocation.getID());
            if (locationContainer != null) locationContainer.scrollTo(0, 0);
            updateEditContainers();
        }
    }

    /**
     * Applies the edited custom-genre list from the "updated_genres" JSON array, then clears the
     * selection if it pointed at a genre that was removed.
     */
    public void handleEditGenresResult(Intent result) {
        String editGenresJSON = result.getStringExtra("updated_genres");
        List<DiscoverCustomItem> updatedGenres;
        try {
            updatedGenres = DiscoverCustomGenre.fromJSON(new JSONArray(editGenresJSON));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        if (debugLogging)
            log.debug("editGenres: called with result ", updatedGenres);
        // Refresh genre selector
        List<DiscoverCustomItem> deletedGenres = AppServices.getDiscoverController().updateCustomGenres(updatedGenres).first;
        if (debugLogging)
            log.debug("editGenres: deleted genres detected ", deletedGenres);
        refreshGenreSelectors();
        updateControls();
        updateEditContainers();
        boolean shouldDeleteSelectedGenre = false;
        for (DiscoverCustomItem genre : deletedGenres) {
            if (genre.getNormName().equals(spec.mTag)) {
                // Selected genre was deleted
                shouldDeleteSelectedGenre = true;
                if (debugLogging)
                    log.debug("editGenres: current spec deleted", spec.mTag);
                break;
            }
        }
        // The reset to "g" = "all" applies only to a custom-genre selection, for example mTag "x"
        // with mGenre null where "x" was deleted. With mGenre set, the tag is a subgenre and is
        // left alone.
        if (spec.mTag != null && spec.mGenre == null) {
            // Spec has a custom tag, but no genre. Therefore it is a
            // custom genre selection.
            if (shouldDeleteSelectedGenre) {
                modifySpec("g", "all");
            }
        }
        if (genreContainer != null) genreContainer.scrollTo(0, 0);
    }

    /**
     * Location counterpart of handleEditGenresResult, reading "updated_locations". A deleted
     * location is matched by turning its numeric id into a string and comparing it with
     * mGeonameId.
     */
    public void handleEditLocationsResult(Intent result) {
        String editLocationJSON = result.getStringExtra("updated_locations");
        List<DiscoverCustomItem> updatedLocations;
        try {
            updatedLocations = DiscoverCustomLocation.fromJSON(new JSONArray(editLocationJSON));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        if (debugLogging)
            log.debug("editLocations called with result ", updatedLocations);
        List<DiscoverCustomItem> deletedLocations = AppServices.getDiscoverController().updateCustomLocations(updatedLocations).first;
        refreshLocationSelector();
        updateControls();
        updateEditContainers();
        boolean shouldDeleteSelectedLocation = false;
        for (DiscoverCustomItem location : deletedLocations) {
            if (("" + location.getID()).equals(spec.mGeonameId)) {
                // Selected location was deleted
                shouldDeleteSelectedLocation = true;
                break;
            }
        }
        if (spec.mGeonameId != null) {
            if (shouldDeleteSelectedLocation) {
                // Clears the location filter by setting key "l" to "0" when the selected location
                // was among those deleted.
                modifySpec("l", "0");
            }
        }
        if (locationContainer != null) locationContainer.scrollTo(0, 0);
    }

    public boolean isFollowHidden() {
        return followHidden;
    }

    /**
     * Every selection change goes through here. The current spec is copied, one key is set, and
     * setSpec updates the rows before the handler hears of it, so the handler sees the group
     * already showing newSpec.
     */
    public void modifySpec(String key, String value) {
        DiscoverSpec newSpec = new DiscoverSpec(spec);

        if (debugLogging)
            log.info("modifySpec called with", key, ",", value);

        newSpec.setValue(key, value);
        setSpec(newSpec); // setSpec will handle updating the GUI

        if (handler != null)
            handler.onSpecModified(key, value, newSpec);
    }

    /**
     * Subscribes the group to the EventBus that drives onEvent; pair each call with
     * unregisterListener.
     */
    public void registerListener() {
        EventBus.getInstance().register(this);
    }

    public void unregisterListener() {
        EventBus.getInstance().unregister(this);
    }

    /**
     * Binds the group's own follow views, then walks up the ancestors to find the second follow
     * button and its container. With no spec yet, both containers get the default "all" color.
     */
    public void bindFollowViews() {

        followButton = (FollowButton) findViewById(R.id.discover_follow_button);
        followContainer = findViewById(R.id.discover_controls_follow_container);

        // Search the ancestors for the parent's follow button and container
        ViewParent parentView = getParent();
        if (parentView instanceof ViewGroup) {
            ViewGroup currentCellView = (ViewGroup) parentView;
            // The walk stops at the first ancestor that has the button, when the chain ends with a
            // null parent, or when a parent is not a ViewGroup, which the failed cast reports. The
            // container is taken from the ancestor searched last.
            while (parentFollowButton == null && currentCellView != null) {
                parentFollowButton = currentCellView.findViewById(R.id.discover_follow_buttontoo);
                parentFollowContainer = currentCellView.findViewById(R.id.discover_controls_follow_container_too);
                try {
                    currentCellView = (ViewGroup) currentCellView.getParent();
                } catch (ClassCastException cce) {
                    break;
                }
            }
        }
        if (parentFollowContainer != null) {
            if (spec == null)
                parentFollowContainer.setBackgroundColor(GenreColors.lookup("all", 'o'));
        }

        if (followContainer != null) {
            if (spec == null)
                followContainer.setBackgroundColor(GenreColors.lookup("all", 'o'));
        }
    }

    /**
     * Runs from onFinishInflate. It binds each row if its view has the expected type, loads its
     * items, sets default colors, wires scroll saving and the edit buttons, then shows a default
     * spec. Rows whose views are missing stay null and are skipped everywhere else.
     */
    public void initViews() {

        Context context = getContext();

        // In the layout editor no application or controller is touched and custom lists are empty,
        // so the view can render as a preview.
        if (!isInEditMode()) {
            app = (FanApp) context.getApplicationContext();
            AppServices.getDiscoverController().addListener(this);
        }
        inflater = LayoutInflater.from(context);

        View genreChild = findViewById(R.id.discover_controls_genre);

        if (genreChild instanceof DiscoverSelectorDeux)// Do we have the new-style selector?
        {
            genreSelector = (DiscoverSelectorDeux) genreChild;

            List<DiscoverCustomItem> genres = isInEditMode() ? new ArrayList<>() : AppServices.getDiscoverController().getCustomGenres();
            genreSelector.loadItems(R.xml.discover_genre, "g", inflater, itemClickListener, "t", genres);
        }

        genreContainer = findViewById(R.id.discover_controls_genre_container);

        if (genreContainer != null) {

            // Each container starts with the "all" color for its row letter; updateControls later
            // recolors it by genre.
            genreContainer.setBackgroundColor(GenreColors.lookup("all", 'g'));

            if (genreContainer instanceof BCHorizontalScrollView) {
                BCHorizontalScrollView sv = (BCHorizontalScrollView) genreContainer;
                // Each scroll is saved in the controller. setSpec later restores a nonzero offset
                // and, when one exists, owes no scroll to the selection.
                sv.setOnScrollListener(new BCHorizontalScrollView.OnScrollListener() {
                    @Override
                    public void onScroll(int scrollX) {
                        AppServices.getDiscoverController().setGenreScrollX(scrollX);
                    }
                });
            }
        }

        // Here is the subgenre container and selector
        View subgenreChild = findViewById(R.id.discover_controls_subgenre);
        if (subgenreChild instanceof DiscoverSelector)// Do we have the new-style selector?
        {
            subgenreSelector = (DiscoverSelector) subgenreChild;
            // Starts with the acoustic subgenre list and records its id, so updateControls reloads
            // the row only when a genre needs a different list.
            subgenreXmlId = R.xml.discover_acoustic;
            subgenreSelector.loadFromXml(R.xml.discover_acoustic, "u", inflater, itemClickListener);
        }

        subgenreContainer = findViewById(R.id.discover_controls_subgenre_container);

        if (subgenreContainer != null) {

            AnimationUtil.observeVisibility(subgenreContainer, notifier, DiscoverSelectorGroup.this);

            subgenreContainer.setBackgroundColor(GenreColors.lookup("all", 'u'));
        }

        View locationChild = findViewById(R.id.discover_controls_location);
        if (locationChild instanceof DiscoverSelector) {
            locationSelector = (DiscoverSelector) locationChild;
            // Custom locations are loaded under key "gn" together with the XML ones, the same key
            // handleAddLocationResult selects with.
            List<DiscoverCustomItem> locations = isInEditMode() ? new ArrayList<>() : AppServices.getDiscoverController().getCustomLocations();
            locationSelector.loadFromXmlWithCustom(R.xml.discover_location, "gn", inflater, itemClickListener, "gn", locations);
        }

        locationContainer = findViewById(R.id.discover_controls_location_container);

        if (locationContainer != null) {

            AnimationUtil.observeVisibility(locationContainer, notifier, DiscoverSelectorGroup.this);

            locationContainer.setBackgroundColor(GenreColors.lookup("all", 'l'));

            if (locationContainer instanceof BCHorizontalScrollView) {
                BCHorizontalScrollView sv = (BCHorizontalScrollView) locationContainer;
                sv.setOnScrollListener(new BCHorizontalScrollView.OnScrollListener() {
                    @Override
                    public void onScroll(int scrollX) {
                        AppServices.getDiscoverController().setLocationScrollX(scrollX);
                    }
                });
            }
        }

        View formatChild = findViewById(R.id.discover_controls_format);
        if (formatChild instanceof DiscoverSelector) {
            formatSelector = (DiscoverSelector) formatChild;
            formatSelector.loadFromXml(R.xml.discover_format, "f", inflater, itemClickListener);
        }

        formatContainer = findViewById(R.id.discover_controls_format_container);

        if (formatContainer != null) {

            AnimationUtil.observeVisibility(formatContainer, notifier, DiscoverSelectorGroup.this);

            formatContainer.setBackgroundColor(GenreColors.lookup("all", 'f'));
        }

        // The edit containers receive the four button listeners that open the picker activities.
        genreEditContainer = (DiscoverSelectorEditContainer) findViewById(R.id.discover_genre_edit_wrapper);
        if (genreEditContainer != null) {
            genreEditContainer.setAddGenreClickListener(addGenreClickListener);
            genreEditContainer.setEditGenresClickListener(editGenresClickListener);
        }

        locationEditContainer = (DiscoverSelectorEditContainer) findViewById(R.id.discover_location_edit_wrapper);
        if (locationEditContainer != null) {
            locationEditContainer.setAddLocationClickListener(addLocationClickListener);
            locationEditContainer.setEditLocationsClickListener(editLocationsClickListener);
        }

        // A default spec lets updateControls run before any caller has set one; a spec set earlier
        // is kept.
        if (spec == null)
            spec = new DiscoverSpec();
        updateControls();
    }

    // if userOriginated, scrolls the formats into view or resets the format, and hides the pinned follow button
    public boolean showFormats(boolean show_em, boolean userOriginated) {

        // Shows or hides the format row and returns the resulting visibility, or false when there
        // is no format row. Repeating the current state returns at once without posting an event.
        log.debug("show_em =", show_em, "mFormatsVisible =", formatsVisible);

        if (formatContainer == null)
            return false;

        boolean originalFormatsVisible = formatsVisible;
        if (originalFormatsVisible == show_em)
            return show_em;

        formatsVisible = show_em;

        if (show_em != originalFormatsVisible) {

            AnimationUtil.animateVisibility(formatContainer, show_em, notifier, DiscoverSelectorGroup.this);
        }

        // formatsVisible is already written, so the nested updateControls reached through
        // modifySpec sees the row as hidden. A user hide resets "f" to "all", a user show scrolls
        // to the start, and both hide the pinned follow button.
        if (userOriginated) {
            if (formatsVisible)
                formatContainer.scrollTo(0, 0);
            else
                modifySpec("f", "all");

            setPinnedFollowVisibility(false);
        }

        // Posted only when the state actually changed, because of the early return above.
        notifier.notifyObservers(new DiscoverSelectorGroup.FormatsVisibilityEvent(formatsVisible, userOriginated));

        return formatsVisible;
    }

    @Override
    public void onFinishInflate() {
        // Children exist only after inflation finishes, so the rows are bound here rather than in
        // the constructor.
        super.onFinishInflate();
        initViews();
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // A spec applied before layout is applied again once the group has been laid out, and then
        // the flag is cleared.
        if (specChangePending) {
            setSpec(spec);
            specChangePending = false;
        }
    }

    /**
     * Like showFormats but with no early return. The flag is always written and a
     * LocationsVisibilityEvent is posted on every call, including each updateControls pass, while
     * the animation runs only on a change.
     */
    public boolean showLocations(boolean show_em, boolean userOriginated) {

        log.debug("show_em =", show_em, "mLocationsVisible =", locationsVisible);

        if (locationContainer == null)
            return false;

        boolean originalMLocationsVisible = locationsVisible;
        locationsVisible = show_em;

        if (show_em != originalMLocationsVisible)
            AnimationUtil.animateVisibility(locationContainer, show_em, notifier, DiscoverSelectorGroup.this);

        // A user hide sets "l" to "0" to drop the location filter, a user show scrolls to the
        // start, and both hide the pinned follow button.
        if (userOriginated) {
            if (locationsVisible)
                locationContainer.scrollTo(0, 0);
            else
                modifySpec("l", "0");

            setPinnedFollowVisibility(false);
        }

        notifier.notifyObservers(new DiscoverSelectorGroup.LocationsVisibilityEvent(locationsVisible, userOriginated));

        return locationsVisible;
    }

    /**
     * Inverts the format row as a user action, which may reset the format filter, and returns the
     * new state.
     */
    public boolean toggleFormats() {

        // invert current format visibility state
        showFormats(!formatsVisible, true);
        return formatsVisible;
    }

    // toggle location visibility
    public boolean toggleLocations() {

        showLocations(!locationsVisible, true);
        return locationsVisible;
    }

    /**
     * Pushes the current spec into every row: selection, subgenre list, background colors, row
     * visibility and the follow buttons. Returns at once while spec is null, and skips rows that
     * were not bound.
     */
    public void updateControls() {

        // Nothing to show until a spec is set
        if (spec == null)
            return;

        if (debugLogging)
            log.debug("DiscoverSelectorGroup updating controls for mSpec:", spec);

        String genreTag;          // tentative tag representing the current spec genre
        String subgenreTag;       // tentative tag representing the current subgenre

        // For example, mGenre "rock" with mTag "punk" gives genreTag "rock" and subgenreTag
        // "punk", while mGenre null with mTag "x" gives genreTag "x" and no subgenre.
        if (spec.mGenre == null || spec.mGenre.isEmpty()) // Only use subgenre if, we don't have a genre
        {
            genreTag = spec.mTag;
            subgenreTag = null;
        } else            // In this case, the tag is a subgenre
        {
            genreTag = spec.mGenre;
            subgenreTag = spec.mTag;
            // Because && binds tighter than ||, a null tag always falls back to the genre, while
            // an empty tag falls back only when isOwnSubgenre accepts the genre.
            if (subgenreTag == null || subgenreTag.isEmpty() && DiscoverController.isOwnSubgenre(genreTag))
                subgenreTag = spec.mGenre;
        }

        if (subgenreSelector != null) {
            boolean currentlyVisible = subgenreContainer.getVisibility() == View.VISIBLE;
            if (debugLogging)
                log.debug("mSubgenreContainer visible:", currentlyVisible);
            // The controller maps the genre to a subgenre list. Null means no subgenre row, and
            // the row is animated hidden. Integer and int compare by value here, so an unchanged
            // list is not reloaded.
            Integer requiredXml = genreTag != null ? AppServices.getDiscoverController().getSubgenreXml(genreTag) : null;
            if (requiredXml != null && requiredXml != subgenreXmlId) {
                if (debugLogging)
                    log.debug("Setting up subgenre items for", genreTag);
                subgenreXmlId = requiredXml;
                subgenreSelector.loadFromXml(requiredXml, "u", inflater, itemClickListener);
                subgenreContainer.scrollTo(0, 0);
            }
            AnimationUtil.animateVisibility(subgenreContainer, requiredXml != null, notifier, DiscoverSelectorGroup.this);

        }

        if (genreSelector != null) {

            // specChangePending goes along with the selection here and in the subgenre and format
            // rows; the location row uses locationSpecChanged instead.
            genreSelector.selectValueAndScroll(genreTag, specChangePending);
        }

        if (!limitedInteraction && genreContainer != null) {

            // Row colors come from GenreColors, keyed by genreTag plus a letter per row. In
            // limited interaction the genre row keeps its color.
            animateBackground(genreContainer, GenreColors.lookup(genreTag, 'g'));
        }

        if (subgenreSelector != null) {
            subgenreSelector.selectValueAndScroll(subgenreTag, specChangePending);
        }

        if (subgenreContainer != null) {
            animateBackground(subgenreContainer, GenreColors.lookup(genreTag, 'u'));
        }

        if (locationSelector != null) {
            // A geoname id other than "0" wins. Otherwise the free location is used, and with
            // neither the "0" item is selected.
            String newLocationSelection = spec.mGeonameId != null && !spec.mGeonameId.equals("0") ? spec.mGeonameId : spec.mLocation;
            if (newLocationSelection == null || newLocationSelection.isEmpty()) {
                newLocationSelection = "0";
            }

            locationSelector.selectValueAndScroll(newLocationSelection, locationSpecChanged);

            if (locationContainer != null) {

                animateBackground(locationContainer, GenreColors.lookup(genreTag, 'l'));

                // Once shown, the row stays shown from here, since the current flag is ORed with
                // the spec's request. Hiding takes an explicit showLocations(false, ...) call, and
                // the same holds for the format row below.
                showLocations(locationsVisible || spec.shouldShowLocations(), false);
            }

        }

        if (formatSelector != null) {

            String newSelection = (spec.mFormat != null && !spec.mFormat.isEmpty()) ? spec.mFormat : "all";
            formatSelector.selectValueAndScroll(newSelection, specChangePending);

            if (formatContainer != null) {
                animateBackground(formatContainer, GenreColors.lookup(genreTag, 'f'));

                showFormats(formatsVisible || spec.shouldShowFormats(), false);
            }

        }

        // the pending scroll is only cleared once the view has a width
        if (specChangePending && (getWidth() != 0)) {

            specChangePending = false;
        }

        // -- follow button --
        if (!spec.isFollowable()) {

            // Unfollowable specs hide both follow containers and set followHidden, which
            // isFollowHidden reports.
            followHidden = true;

            if (parentFollowContainer != null) {
                parentFollowContainer.setVisibility(View.GONE);
            }

            if (followContainer != null) {
                followContainer.setVisibility(View.GONE);
            }

        } else {

            followHidden = false;

            if (parentFollowButton != null) {

                // Both follow buttons get the same templates, the same tracking tags and a
                // followable looked up for the current spec.
                parentFollowButton.useLowercaseTemplates();
                parentFollowButton.setTrackingTags("discover_follow", "discover_unfollow");

                parentFollowButton.setFollowable(AppServices.getFollowController().getFollowable(spec));
                parentFollowButton.setClickable(true);
            }

            if (parentFollowContainer != null) {
                parentFollowContainer.setVisibility(View.VISIBLE);
                // Follow containers are colored from spec.mGenre rather than genreTag.
                animateBackground(parentFollowContainer, GenreColors.lookup(spec.mGenre, 'o'));
            }

            if (followButton != null) {

                followButton.useLowercaseTemplates();
                followButton.setTrackingTags("discover_follow", "discover_unfollow");
                followButton.setFollowable(AppServices.getFollowController().getFollowable(spec));
                followButton.setClickable(true);
                // The inner button is made transparent and fades in over 300 ms after a 1000 ms
                // delay on every update while the spec is followable.
                followButton.setAlpha(0);
                followButton.animate().setDuration(300).setStartDelay(1000).alpha(1).start();
            }

            // The pinned container is shown here only when setPinnedFollowVisibility has turned it
            // on; otherwise its visibility is left as it is.
            if (followContainer != null && pinnedFollowVisible) {
                followContainer.setVisibility(View.VISIBLE);
                animateBackground(followContainer, GenreColors.lookup(spec.mGenre, 'o'));
            }
        }
    }

    public void setHandler(OnSpecChangeListener h) {
        handler = h;
    }

    // Manually sets the limited interaction mode.
    // Entering limited interaction clears the selection of every selector.
    public void setLimitedInteraction(boolean limited) {
        // Leaving limited mode restores no selection; the rows pick it up on the next
        // updateControls.
        limitedInteraction = limited;
        if (limitedInteraction) {
            if (genreSelector != null)
                genreSelector.selectValue(null);
            if (subgenreSelector != null)
                subgenreSelector.selectValue(null);
            if (locationSelector != null)
                locationSelector.selectValue(null);
            if (formatSelector != null)
                formatSelector.selectValue(null);
        }
    }


    public void setOnStartActivityCallback(ActivityStarter activityCallback) {
        // Only a weak reference is kept, so the caller must hold the starter itself or the buttons
        // launch nothing.
        startActivityCallback = new WeakReference<>(activityCallback);
    }


    public void setPinnedFollowVisibility(boolean visible) {
        // Requires followContainer to have been bound by bindFollowViews. Only showing posts a
        // FollowVisibilityEvent and records a stat; the stored flag is what updateControls checks
        // later.
        if (visible) {
            notifier.notifyObservers(new DiscoverSelectorGroup.FollowVisibilityEvent());
            StatsController.getInstance().recordEvent("discover_follow_presented");
            followContainer.setVisibility(View.VISIBLE);
        } else
            followContainer.setVisibility(View.GONE);

        pinnedFollowVisible = visible;
    }

    /**
     * Applies a new spec; null is ignored. The spec is stored as given, not copied, and
     * genreContainer must already be bound.
     */
    public void setSpec(DiscoverSpec spec) {
        log.debug("set spec", spec);

        if (spec == null)
            return;

        // A nonzero saved genre offset means the row was scrolled by hand, so no scroll to the
        // selection is owed. Otherwise one is owed if already owed, on the first spec, when genre
        // or tag changes, or when the tag has a parent genre; for example, "rock" replaced by
        // "jazz" with offset 0 sets it.
        int scrollxGenres = AppServices.getDiscoverController().getGenreScrollX();
        if (scrollxGenres != 0)
            specChangePending = false;
        else {
            specChangePending = specChangePending
                    || this.spec == null
                    || spec.mGenre != null && !spec.mGenre.equals(this.spec.mGenre)
                    || spec.mTag != null && !spec.mTag.equals(this.spec.mTag)
                    || spec.mTag != null && DiscoverController.getParentGenre(spec.mTag) != null;

        }
        // The same rule applies to the location row, driven by the saved location offset and by
        // changes of geoname id or location.
        int scrollxLocations = AppServices.getDiscoverController().getLocationScrollX();
        if (scrollxLocations != 0)
            locationSpecChanged = false;
        else {
            locationSpecChanged = locationSpecChanged
                    || this.spec == null
                    || spec.mGeonameId != null && !spec.mGeonameId.equals(this.spec.mGeonameId)
                    || spec.mLocation != null && !spec.mLocation.equals(this.spec.mLocation);
        }

        // Restore the saved scroll positions of the containers once they have been laid out.
        genreContainer.post(new Runnable() {
            @Override
            public void run() {
                // A positive saved offset is reapplied and cancels the pending scroll to the
                // selection; an offset of zero leaves both alone.
                int scrollx = AppServices.getDiscoverController().getGenreScrollX();
                if (scrollx > 0) {
                    specChangePending = false;
                    log.debug("scrollTo:", scrollx);
                    genreContainer.scrollTo(scrollx, 0);
                }
            }
        });

        if (locationContainer != null) {
            locationContainer.post(new Runnable() {
                @Override
                public void run() {
                    int scrollx = AppServices.getDiscoverController().getLocationScrollX();
                    if (scrollx > 0) {
                        specChangePending = false;

                        locationContainer.scrollTo(scrollx, 0);
                    }
                }
            });
        }

        // A spec with a tag, no genre and a tag the controller knows as custom selects a custom
        // genre. Its tag and name are joined with a tab, for example x, a tab, then X, and the
        // reload below passes this to the controller.
        boolean editGenre = spec.mGenre == null && spec.mTag != null && AppServices.getDiscoverController().isCustomGenre(spec.mTag);
        if (editGenre)
            genreEditTag = spec.mTag + "\t" + AppServices.getDiscoverController().getCustomGenreName(spec.mTag);

        locationEditKey = null;
        // mGeonameId must be a decimal number here, since parseLong throws NumberFormatException
        // otherwise. locationEditKey is reset first, so a location that is not custom leaves it
        // null.
        if (spec.mGeonameId != null && AppServices.getDiscoverController().isCustomLocation(Long.parseLong(spec.mGeonameId, 10))) {
            locationEditKey = spec.mGeonameId + "\t" + DiscoverController.getDisplayName("gn", spec.mGeonameId);
            refreshLocationSelector();
        }

        // Selectors are reloaded before the spec is stored, so updateControls below finds the
        // custom item to select.
        if (editGenre)
            refreshGenreSelectors();

        this.spec = spec;

        // Only the first call sees null and sets TRUE, so that spec's colors are set without
        // animation; every later call leaves it FALSE.
        if (settingSpec == null)
            settingSpec = Boolean.TRUE;

        updateControls();
        updateEditContainers();

        settingSpec = Boolean.FALSE;

        // Observers are told only after the rows and edit containers show the new spec.
        notifier.notifyObservers(new SpecChangedEvent(this));
    }

    /**
     * Shows each edit button only while the controller has custom items of that kind.
     */
    public void updateEditContainers() {
        if (genreEditContainer != null) {
            if (debugLogging)
                log.debug("genre editContainer.showEdit(", AppServices.getDiscoverController().getCustomGenres(), ")");
            genreEditContainer.setEditVisibility(AppServices.getDiscoverController().hasCustomGenres());
        }

        if (locationEditContainer != null) {
            if (debugLogging)
                log.debug("location editContainer.showEdit(", AppServices.getDiscoverController().getCustomGenres(), ")");

            locationEditContainer.setEditVisibility(AppServices.getDiscoverController().hasCustomLocations());
        }
    }

    /**
     * Reloads the new-style genre row from XML plus the custom genres, asking the controller to
     * include the one in genreEditTag. Without that row, the fallback and secondary rows are
     * loaded instead.
     */
    public void refreshGenreSelectors() {
        if (genreSelector != null) {
            List<DiscoverCustomItem> genres = AppServices.getDiscoverController().getCustomGenresIncluding(genreEditTag);
            genreSelector.loadItems(R.xml.discover_genre, "g", inflater, itemClickListener, "t", genres);
        }
        else if (fallbackGenreSelector != null) {
            fallbackGenreSelector.loadFromXmlWithCustom(R.xml.discover_genre1, "g", inflater, itemClickListener, "t", AppServices.getDiscoverController().getCustomGenres());

            if (secondaryGenreSelector != null) {
                secondaryGenreSelector.loadFromXml(R.xml.discover_genre2, "g", inflater, itemClickListener);
            }
        }
    }

    /**
     * Reloads the location row from XML plus the custom locations, asking the controller to
     * include the one in locationEditKey.
     */
    public void refreshLocationSelector() {
        if (locationSelector != null) {

            List<DiscoverCustomItem> locations = AppServices.getDiscoverController().getCustomLocationsIncluding(locationEditKey);
            locationSelector.loadFromXmlWithCustom(R.xml.discover_location, "gn", inflater, itemClickListener, "gn", locations);
        }
    }
}
