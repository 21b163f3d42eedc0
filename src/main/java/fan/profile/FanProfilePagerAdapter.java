/*
 * Builds the pages of a fan profile's tab pager from a FanBio, and lets callers jump to a tab with
 * an optional section to scroll to. buildPages adds a collection page only for a non-empty
 * collection, and a wishlist page only for a public, non-empty wishlist, so page indexes shift
 * with the data. tabIndexFor maps a FanProfileTab onto those indexes. A section from
 * selectTabAndSection waits in pendingSection until setPrimaryItem hands it to the page that
 * becomes current.
 */
package fan.profile;

import android.content.Context;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import app.fan.profile.FanSubtab;

import com.mivevex.androix.R;
import com.mivevex.fanapp.fan.FanController.FanProfileTab;
import com.mivevex.fanapp.fan.data.FanBio;
import com.mivevex.fanapp.model.ModelController;
import com.google.android.material.tabs.TabLayout;

import app.ui.tabs.ServiceProvider;
import app.ui.tabs.TabPagerAdapter;
import services.AppServices;
import state.AppState;

import java.util.ArrayList;
import java.util.List;
import androidx.fragment.app.FragmentManager;

public class FanProfilePagerAdapter extends TabPagerAdapter {
    public final FanBio fanBio;
    public final boolean viaSuggestion;
    public String pendingSection;

    public FanProfilePagerAdapter(Context context, FragmentManager fm, TabLayout tabLayout, ViewPager viewPager, FanBio fanBio, boolean viaSuggestion) {
        super(context, fm, tabLayout, viewPager);
        this.fanBio = fanBio;
        this.viaSuggestion = viaSuggestion;
    }

    @Override
    public List<ServiceProvider> buildPages() {
        List<ServiceProvider> tabs = new ArrayList<>();

        if (hasCollection()) {
            Bundle args = new Bundle();
            args.putLong(FanItemsFragment.FAN_ID_KEY, fanBio.getID());
            args.putBoolean(FanItemsFragment.VIA_SUGGESTION_KEY, viaSuggestion);
            String collectionSize = hasCollection() ? String.valueOf(fanBio.getCollectionSize()) : "";
            // The title shows the collection count as a superscript at size 11.5f.
            SpannableStringBuilder builder = AppServices.uiHelper()
                    .createSuperscriptString(getContext(), R.string.collection_tab_collection, collectionSize, 11.5f);
            // With a downloaded collection the page is FanCollectionFragment with its own
            // sub-tabs. Otherwise it is a plain FanItemsFragment list, which is the only case that
            // sets IS_WISHLIST to false.
            if (hasDownloadedCollection()) {
                tabs.add(new FanSubtab(builder, FanCollectionFragment.class, args));
            } else {
                args.putBoolean(FanItemsFragment.IS_WISHLIST, false);
                tabs.add(new FanSubtab(builder, FanItemsFragment.class, args));
            }
        }

        if (hasWishlist()) {
            Bundle args = new Bundle();
            args.putLong(FanItemsFragment.FAN_ID_KEY, fanBio.getID());
            args.putBoolean(FanItemsFragment.IS_WISHLIST, true);
            args.putBoolean(FanItemsFragment.VIA_SUGGESTION_KEY, viaSuggestion);
            tabs.add(new FanSubtab(getContext().getString(R.string.collection_tab_wishlist), FanItemsFragment.class, args));
        }

        return tabs;
    }

    /**
     * Example: a collection of 3 and a wishlist of 5 give 0 for COLLECTION and 1 for WISHLIST. An
     * empty collection moves WISHLIST to 0. Any other tab, or COLLECTION with no collection, also
     * gives 0.
     */
    public int tabIndexFor(FanProfileTab fanTab) {
        int tabIndex = 0;
        if (fanTab.equals(FanProfileTab.COLLECTION) && hasCollection()) {
            return 0;
        } else if (fanTab.equals(FanProfileTab.WISHLIST)) {
            return hasCollection() ? 1 : 0;
        } else {
            return tabIndex;
        }
    }

    public final boolean hasCollection() {
        return fanBio.getCollectionSize() > 0;
    }

    public final boolean hasDownloadedCollection() {
        // Gives false whenever AppState.busy is false, whatever collection IDs are stored.
        if (!AppState.busy) return false;
        else return ModelController.getInstance().getDefaultSortedCollectionIDs().size() > 0;
    }

    public final boolean hasWishlist() {
        return !fanBio.isWishlistPrivate() && fanBio.getWishlistSize() > 0;
    }

    public void selectTabAndSection(FanProfileTab fanTab, String section) {
        ViewPager vp = getViewPager();
        if (vp == null) return;

        int tabIndex = tabIndexFor(fanTab);
        // The section is stored before the page changes, so setPrimaryItem can find it when the
        // pager next reports its current page.
        pendingSection = section;
        vp.setCurrentItem(tabIndex, false);
    }

    public void selectTab(FanProfileTab fanTab) {
        ViewPager vp = getViewPager();
        if (vp == null) return;

        int tabIndex = tabIndexFor(fanTab);
        vp.setCurrentItem(tabIndex, false);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // The section is cleared even when the page isn't a FanItemsFragment, so it is delivered
        // at most once and never reaches a page selected later.
        if (pendingSection != null) {
            if (object instanceof FanItemsFragment) {
                ((FanItemsFragment) object).scrollToSection(pendingSection);
            }
            pendingSection = null;
        }
    }
}
