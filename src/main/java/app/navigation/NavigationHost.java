package app.navigation;

import androidx.fragment.app.FragmentManager;

/**
 * ContainerNavigator calls setActiveStack before onFragmentChanged whenever the front changes, and
 * holds its host only through a weak reference.
 */
public interface NavigationHost {
  /**
   * Inform the host which stack will be displayed.
   */
  void setActiveStack(int stackId);

  /**
   * Inform the host that the fragment is now the front fragment.
   */
  void onFragmentChanged(AppGlobals screen);

  /**
   * Inform the host that the fragment already at the front was selected again.
   *
   * @param screen the current front fragment.
   */
  void onFragmentReselected(AppGlobals screen);

  /**
   * Inform the host that a fragment has been added.
   */
  void onFragmentAdded(AppGlobals screen);

  /**
   * Inform the host that the fragment is no longer active.
   */
  void onFragmentDetached(AppGlobals fragment);

  /**
   * ContainerNavigator uses the fragment manager of its host.
   */
  FragmentManager getSupportFragmentManager();
}
