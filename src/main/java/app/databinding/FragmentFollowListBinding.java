/*
 * Gives typed access to the fragment_follow_list toolbar, top container, tab layout and ViewPager2
 * pager, all found from the root when the binding is constructed. inflate and bind are the two
 * entry points, and both finish in the constructor.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager2.widget.ViewPager2;
import com.google.android.material.tabs.TabLayout;

import com.mivevex.androix.R;

/**
 * View binding of R.layout.fragment_follow_list: its root and the views its screen uses.
 */
public final class FragmentFollowListBinding {
  public final View rootView;
  public final Toolbar toolbar;
  public final View topContainer;
  public final TabLayout tabLayout;
  public final ViewPager2 pager;

  public FragmentFollowListBinding(View rootView) {
    this.rootView = rootView;
    toolbar = rootView.findViewById(R.id.toolbar);
    topContainer = rootView.findViewById(R.id.top_container);
    tabLayout = rootView.findViewById(R.id.tab_layout);
    // The field is typed ViewPager2, so the view under pager must be a ViewPager2; any other class
    // fails the cast at this assignment.
    pager = rootView.findViewById(R.id.pager);
  }

  public View getRoot() {
    return rootView;
  }

  public static FragmentFollowListBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_follow_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static FragmentFollowListBinding bind(View rootView) {
    return new FragmentFollowListBinding(rootView);
  }
}
