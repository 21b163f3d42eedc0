package app.navigation;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.mivevex.shared.util.BCLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Architecture:
 * <p>
 * A Navigator keeps one or more stacks of fragments, each associated with a stack id, and shows the front fragment of a stack
 * in a container, using the fragment manager of its NavigationHost.
 * </p>
 * <p>
 * Changes to the stacks are made by calling pushFragment(), popFragment(), popToBase(), etc. Stack ids are anything the caller wants, they just need to be consistent.
 * </p>
 * <p>
 * Pressing the back button should result in the back event being forwarded to handleBackPressed().
 * </p>
 */
public abstract class ContainerNavigator implements FragmentManager.OnBackStackChangedListener {
  public static final BCLog log = BCLog.uiLog;

  /**
   * Each list runs from the root at index 0 to the front fragment at the end. Lists are created
   * lazily, with capacity 5, by getBaseFragment, getFragmentForStack and pushToStack.
   */
  public Map<Integer, List<AppGlobals>> stacks = new HashMap<>();
  public FragmentManager fragmentManager;
  /**
   * The host is held weakly, and each use re-reads host.get(). A null host makes callers return
   * early or return false.
   */
  public WeakReference<NavigationHost> host;
  public Map<Integer, Class<? extends AppGlobals>> rootClasses;
  public boolean paused;
  public boolean stateSaved = false;

  public abstract int getContainerId();

  public abstract int getTransitionAnim(boolean push, boolean fragmentIn);

  /**
   * The stack id stashed by selectStack() while paused or without a host.
   */
  public int pendingStack = -1;

  public ContainerNavigator(NavigationHost host, Map<Integer, Class<? extends AppGlobals>> rootClasses) {
    this.host = new WeakReference<>(host);
    this.rootClasses = rootClasses;
    // The manager is read once here. Later calls use this cached reference, even after the weak
    // host has been cleared.
    fragmentManager = host.getSupportFragmentManager();
    fragmentManager.addOnBackStackChangedListener(this);
  }

  /**
   * Back stack changed: tell the host about the fragment now at the front.
   */
  @Override
  public void onBackStackChanged() {
    if (fragmentManager == null) {
      return;
    }
    int count = fragmentManager.getBackStackEntryCount();
    // A count of 0 returns before getTopFragment, so the host gets no callback.
    if (count == 0) {
      return;
    }

    AppGlobals revealed = getTopFragment();
    if (log.isLoggable(BCLog.LogLevel.VERBOSE)) {
      log.verbose("entry: ", fragmentManager.getBackStackEntryAt(count - 1).toString());
      if (revealed != null) {
        log.verbose("current front ", revealed.getClass().getSimpleName());
      } else {
        log.verbose("- no current front");
      }
    }

    NavigationHost currentHost = host.get();
    // The host is told only when both it and a top fragment exist. setActiveStack always comes
    // before onFragmentChanged, as in handleBackPressed and commitTransition.
    if (currentHost != null && revealed != null) {
      currentHost.setActiveStack(revealed.getStackId());
      currentHost.onFragmentChanged(revealed);
    }
  }

  public AppGlobals getFrontFragment() {
    return getTopFragment();
  }

  /**
   * Returns the root fragment of the stack, creating it from the registered root class if the stack is empty.
   */
  public final AppGlobals getBaseFragment(int stackID) {
    List<AppGlobals> fragmentStack = stacks.get(stackID);
    if (fragmentStack == null) {
      fragmentStack = new ArrayList<>(5);
      stacks.put(stackID, fragmentStack);
    } else {
      // A non-empty stack returns its existing root and never creates a second one.
      if (!fragmentStack.isEmpty()) {
        return fragmentStack.get(0);
      }
    }

    // Both null returns leave the empty list in the map. A later call tries the creation again.
    Class<? extends AppGlobals> rootFragmentClass = rootClasses.get(stackID);
    if (rootFragmentClass == null) {
      log.warn("base class not found for id ", stackID);
      return null;
    }

    AppGlobals baseFragment;
    try {
      // getConstructor() only finds a public no-arg constructor, so a root class without one fails
      // here and null is returned.
      baseFragment = rootFragmentClass.getConstructor().newInstance();
    } catch (Exception e) {
      log.error("make fragment for id ", stackID, " failed with ", e);
      return null;
    }
    baseFragment.setStackId(stackID);
    fragmentStack.add(baseFragment);
    return baseFragment;
  }

  public void removeFromStack(AppGlobals fragment2Remove) {
    int id = fragment2Remove.getStackId();
    List<AppGlobals> stack = stacks.get(id);
    if (stack == null) {
      log.warn("", fragment2Remove, " id ", id, " not found");
      return;
    }

    // The search runs from the top and compares by identity. Only the topmost occurrence is
    // removed; an absent fragment is a no-op.
    for (int idx = stack.size() - 1; idx >= 0; --idx) {
      AppGlobals stacked = stack.get(idx);
      if (stacked == fragment2Remove) {
        log.info("", fragment2Remove, " id ", id, " removed at index ", idx);
        stack.remove(idx);
        break;
      }
    }
  }

  public final String tagFor(int count) {
    // For example, tagFor(3) gives "tag3". The tag depends only on the number, so equal numbers
    // give equal tags.
    return "tag" + Integer.toString(count);
  }

  public AppGlobals getFragmentForStack(int id) {
    List<AppGlobals> stack = stacks.get(id);
    if (stack == null) {
      stack = new ArrayList<>(5);
      stacks.put(id, stack);
    }

    // An empty or new stack falls back to getBaseFragment, which can return null.
    if (stack.isEmpty()) {
      log.verbose("returning base fragment for stack id ", id);
      return getBaseFragment(id);
    }

    AppGlobals frontFragment = stack.get(stack.size() - 1);
    log.verbose("returning fragment ", frontFragment.getClass().getSimpleName(), " from stack id ", id);
    return stack.get(stack.size() - 1);
  }


  public final AppGlobals getTopFragment() {
    // getFragmentAt accepts this index only when the getBackStackEntryCount() value is at least 1; otherwise this
    // returns null.
    AppGlobals topFragment = getFragmentAt(fragmentManager.getBackStackEntryCount() - 1);
    if (topFragment != null) {
      log.verbose("seeing", fragmentManager.getBackStackEntryCount(), "back entries, returning", topFragment, "with tag", topFragment.getTag());
    } else {
      log.verbose("seeing null");
    }
    return topFragment;
  }

  public int getTopStackId() {
    AppGlobals topFragment = getTopFragment();
    // -1 is the same "no stack" value that pendingStack uses.
    return topFragment != null ? topFragment.getStackId() : -1;
  }

  /**
   * The expected way to get a screen is:
   * 1. Get the back stack entry count (aka count)
   * 2. Get the back stack entry at count - 1 to get the top entry.
   * 3. Find the fragment by the tag from the top entry.
   *
   * @param index back stack index; the topmost entry is count - 1
   */

  public final AppGlobals getFragmentAt(int index) {
    int count = fragmentManager.getBackStackEntryCount();
    // Valid indexes are 0 to count - 1. Anything else returns null.
    if (index < 0 || index > count - 1) {
      log.warn("stack appears empty");
      return null;
    }

    FragmentManager.BackStackEntry topEntry = fragmentManager.getBackStackEntryAt(index);
    log.verbose("stack top entry tag: ", topEntry.getName());

    // The cast throws ClassCastException if the fragment found under this name is not an
    // AppGlobals.
    return (AppGlobals) fragmentManager.findFragmentByTag(topEntry.getName());
  }


  /**
   *
   * @return true if this navigator handled the back press, false if it wants to navigate activities.
   */
  public boolean handleBackPressed() {
    log.debug("ContainerNavigator.onBackPressed");
    // This block only logs; its result does not affect what is returned.
    List<Fragment> topFragments = fragmentManager.getFragments();
    if (topFragments != null && topFragments.size() - 1 >= 0) {
      Fragment maybeTopFragment = topFragments.get(topFragments.size() - 1);
      if (maybeTopFragment != null) {
        if (log.isLoggable(BCLog.LogLevel.VERBOSE)) {
          log.verbose("current list front ", maybeTopFragment.getClass().getSimpleName(), " tag ", maybeTopFragment.getTag());
        }
      }
    }


    AppGlobals revealed = getTopFragment();
    if (log.isLoggable(BCLog.LogLevel.VERBOSE)) {
      if (revealed != null) {
        log.verbose("current front ", revealed.getClass().getSimpleName(), " tag ", revealed.getTag());
      } else {
        log.verbose("- no current front");
      }
    }

    try {
      NavigationHost currentHost = host.get();
      if (currentHost == null) {
        log.warn("from activity, ignoring back press.");
        return false;
      }

      // popBackStackImmediate() is tried only when getBackStackEntryCount() exceeds 1. With one entry or none, the press is left to the
      // activity by returning false.
      if (fragmentManager.getBackStackEntryCount() > 1 && fragmentManager.popBackStackImmediate()) {
        log.verbose("handled by fragment manager");
        AppGlobals newCurrentFragment = getTopFragment();
        if (newCurrentFragment != null) {
          if (log.isLoggable(BCLog.LogLevel.VERBOSE)) {
            log.debug("- new current front", newCurrentFragment.getClass().getSimpleName(), " tag ", newCurrentFragment.getTag());
          }
          currentHost.setActiveStack(newCurrentFragment.getStackId());
          currentHost.onFragmentChanged(newCurrentFragment);
        } else {
          log.verbose("- no current front");
        }
        return true;
      } else {
        log.verbose("calling Activity superclass");
        return false;
      }
    } catch (IllegalStateException ise) {
      // Any IllegalStateException from the above is swallowed and reported as not handled.
      log.error(ise, "exception: Maybe we tried to press back after going through a cycle?");
      return false;
    }
  }

  public final String nextTag() {
    return tagFor(fragmentManager.getBackStackEntryCount());
  }

  /**
   * @param id
   * @return the fragment at the root of the specified stack.
   */
  public AppGlobals popToBase(int id) {
    List<AppGlobals> stack = stacks.get(id);
    if (stack == null || stack.size() == 0) {
      log.warn("id ", id, " not found");
      return null;
    }
    // With only the root left, the manager is not touched.
    if (stack.size() < 2) {
      log.debug("id ", id, " already at base");
      return stack.get(0);
    }

    // use same removal logic as always.
    AppGlobals top = stack.get(1);
    // Popping the entry just above the root reuses popFragment's rules: it refuses an unknown
    // stack, a fragment not in it, and index 0.
    popFragment(top);
    return stack.get(0);
  }

  public boolean popTop() {
    AppGlobals top = getTopFragment();
    if (top == null) {
      return false;
    }
    // This returns true whatever popFragment did.
    popFragment(top);
    return true;
  }

  public final void popFragment(AppGlobals fragment2pop) {
    int id = fragment2pop.getStackId();
    log.warn("called on fragment", fragment2pop, "with tag", fragment2pop.getTag(), fragment2pop, "and tag", id);
    List<AppGlobals> stack = stacks.get(id);
    if (stack == null) {
      log.warn("popFragment ", fragment2pop, " id ", id, " not found");
      return;
    }

    int idx = stack.indexOf(fragment2pop);
    if (idx == -1) {
      log.warn("popFragment ", fragment2pop, " not found in stack id ", id);
      return;
    }

    if (idx == 0) {
      log.warn("popFragment ", fragment2pop, " can't be popped, it's the bottom of stack id ", id);
      return;
    }

    // The fragment below the popped one supplies the name passed to popBackStackImmediate().
    AppGlobals popReturn = stack.get(idx - 1);
    if (popReturn == null) {
      log.warn("popFragment got unexpected null fragment from stack id ", id);
      return;
    }

    log.warn("calling popBackStackImmediate with tag", popReturn.getTag());
    log.warn("popBackStackImmediate did something?:", fragmentManager.popBackStackImmediate(popReturn.getTag(), 0));


    int fragmentSize = stack.size();
    if (fragmentSize > idx) {
      FragmentTransaction transaction = fragmentManager.beginTransaction();
      transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
      // The entry at idx and every entry above it leave the list, as the manager popped them all.
      while (stack.size() > idx) {
        AppGlobals removed = stack.remove(stack.size() - 1);
        transaction.remove(removed);
        log.warn("with index", stack.size(), " removed fragment from fragmentManager:", removed, "with tag:", removed.getTag());
      }
      transaction.commit();
    }
  }


  /**
   * Push a fragment onto the stack of the current front fragment, and affect the fragmentManager.
   */
  public void pushFragment(AppGlobals fragment) {
    AppGlobals currentFront = getTopFragment();
    // Without a top fragment there is no stack id to push onto, so nothing changes.
    if (currentFront == null) {
      // This shouldn't happen.
      log.error("Current fragment was null.. we can't push on top of that.");
      return;
    }
    pushToStack(fragment, currentFront.getStackId());
  }

  /**
   * Add one fragment to one stack with a known id. Does the transition/animation.
   */
  public final void pushToStack(AppGlobals fragment, int id) {
    List<AppGlobals> stack = stacks.get(id);
    if (stack == null) {
      stack = new ArrayList<>(5);
      stacks.put(id, stack);
    }
    // A duplicate is only logged. It is still appended, so the list can hold the same fragment
    // twice.
    if (stack.contains(fragment)) {
      log.error("error, fragment ", fragment, " already in stack id ", id);
    }

    // The id is set before the commit, so the host callback in commitTransition sees the new
    // stack.
    fragment.setStackId(id);

    log.debug("adding fragment ", fragment.getClass().getSimpleName(), " to stack id ", id);
    stack.add(fragment);

    commitTransition(fragment, FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
  }

  public void detachFragment(AppGlobals fragment) {
    // Unlike commitTransition, this does not check the host and records nothing for the back
    // stack.
    FragmentTransaction transaction = fragmentManager.beginTransaction();
    transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
    transaction.remove(fragment);
    transaction.commit();
  }

  /**
   * Shows the fragment in the container: an already added fragment is just shown, otherwise it replaces
   * the container's fragment, with the animations for the given transition.
   * <p>
   * Every transition except TRANSIT_FRAGMENT_CLOSE is added to the back stack.
   */
  public final void commitTransition(AppGlobals next, int transition) {
    NavigationHost currentHost = host.get();
    if (currentHost == null) {
      return;
    }

    FragmentTransaction transaction = fragmentManager.beginTransaction();
    // Transitions other than these three get no animation or transition setting.
    switch (transition) {
      case FragmentTransaction.TRANSIT_FRAGMENT_OPEN:
        transaction.setCustomAnimations(getTransitionAnim(true, true),
            getTransitionAnim(false, false),
            getTransitionAnim(true, false),
            getTransitionAnim(false, true));
        break;
      case FragmentTransaction.TRANSIT_FRAGMENT_CLOSE:
        transaction.setCustomAnimations(getTransitionAnim(true, false),
            getTransitionAnim(false, true));
        break;
      case FragmentTransaction.TRANSIT_FRAGMENT_FADE:
        transaction.setTransition(transition);
        break;
    }

    String nextTag = next.getTag();

    if (next.isAdded()) {
      // fragment already added and should stay in place. No replace required.
      log.debug("fragment already added, just showing it:", next, "with tag", nextTag);
      transaction.show(next);

    } else {
      // A generated tag is passed to replace(). An existing tag is kept by the two-argument replace(). Either way the same
      // string goes to addToBackStack(). getFragmentAt finds fragments by entry name, so tag and name must
      // match.
      if (nextTag == null) {
        nextTag = nextTag();
        log.debug("replacing fragment in container", getContainerId(), ":", next, "with new tag", nextTag);
        transaction.replace(getContainerId(), next, nextTag);
      } else {
        log.debug("replacing fragment in container", getContainerId(), ":", next, "with existing tag", nextTag);
        transaction.replace(getContainerId(), next);
      }
    }

    if (transition != FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
      log.debug("adding fragment to backstack with tag", nextTag);
      transaction.addToBackStack(nextTag);
    }

    try {
      transaction.commit();
      fragmentManager.executePendingTransactions();
      // Once true, stateSaved is never reset in this class.
      if (!stateSaved) {
        stateSaved = true;
      }

      // The host hears of the change only after a successful commit. On the exception path nothing
      // is notified, and a fragment already appended by pushToStack stays in its list.
      currentHost.setActiveStack(next.getStackId());
      currentHost.onFragmentChanged(next);

    } catch (IllegalStateException ise) {
      log.error(ise, "Attempted to commit a fragment transaction after onStaveInstanceState was called. We are doing nothing, rather than crashing. The intended fragment was:", next, "transition type:", transition);
    }
  }

  /**
   * Brings the front fragment of the given stack into the container.
   * While paused or without a host, the id is stashed in pendingStack and null is returned.
   */

  public AppGlobals selectStack(int id) {
    NavigationHost currentHost = host.get();
    if (currentHost == null || paused) {
      log.debug("ContainerNavigator selectStack() while paused or deallocated; stashing stack id", id);
      pendingStack = id;
      return null;
    }
    AppGlobals newScreen = getFragmentForStack(id);

    if (newScreen == null) {
      log.warn("no front fragment found for selectStack id ", id);
    } else if (newScreen == getTopFragment()) {
      log.debug("selectStack:", id, "fragment", newScreen.getClass().getSimpleName(), "already at front");
      // Reselecting the current front fires a callback instead of a transaction.
      host.get().onFragmentReselected(newScreen);
    } else {
      log.debug("selectStack: inserting", id, "fragment", newScreen.getClass().getSimpleName());
      // FADE is not CLOSE, so switching stacks adds a back stack entry.
      commitTransition(newScreen, FragmentTransaction.TRANSIT_FRAGMENT_FADE);
    }
    return newScreen;
  }

  public void discardFragment(AppGlobals fragment) {
    AppGlobals top = getTopFragment();
    // popBackStackImmediate() runs only while the fragment is still on top, before it is detached and dropped from
    // its stack.
    if (top == fragment) {
      fragmentManager.popBackStackImmediate();
    }
    detachFragment(fragment);
    removeFromStack(fragment);
  }
}
