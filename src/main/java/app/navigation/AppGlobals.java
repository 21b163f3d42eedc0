package app.navigation;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.mivevex.androix.root.RootActivity;
import com.mivevex.shared.util.BCLog;

import app.ui.BaseActivity;

/**
 * Base of every screen kept in a ContainerNavigator stack: the stack it belongs to, what it does
 * with the host's action bar and options menu while it is resumed, and typed access to its host.
 */
public abstract class AppGlobals extends Fragment {
  public static final BCLog LOG = BCLog.uiLog;

  /**
   * What a top-level screen does with the host's action bar when it resumes.
   */
  public enum ActionBarVisibility {
    UNCHANGED,
    SHOW
  }

  /**
   * The navigator sets this before the screen is committed; -1 means not in any stack.
   */
  public int stackId = -1;

  public int getStackId() {
    return stackId;
  }

  public void setStackId(int stackId) {
    this.stackId = stackId;
  }

  /**
   * Id of the view that shows this screen's title in the action bar.
   */
  public abstract int getActionBarTitleId();

  public ActionBarVisibility getActionBarVisibility() {
    return ActionBarVisibility.UNCHANGED;
  }

  /**
   * The options menu this screen inflates in onCreateOptionsMenu, or null while it has none.
   */
  public Integer getMenuResId() {
    return null;
  }

  /**
   * A screen nested in another fragment (a pager page) leaves the action bar and menu to its
   * parent.
   */
  public boolean isTopLevelScreen() {
    return getParentFragment() == null;
  }

  /**
   * Screens of the same class show the same kind of content, so pushing one onto another is
   * replaced by handing the new arguments to the one in front.
   */
  public boolean isSameAs(AppGlobals other) {
    return other != null && other.getClass() == getClass();
  }

  /**
   * Lets the front screen consume a back press before its stack is popped.
   *
   * @return true if the press was handled here
   */
  public boolean onBackPressed() {
    return false;
  }

  @Override
  public void onResume() {
    super.onResume();
    if (!isTopLevelScreen()) {
      return;
    }
    // Only turns the menu on: screens without a menu id may still enable one themselves.
    if (getMenuResId() != null) {
      setHasOptionsMenu(true);
    }
    if (getActionBarVisibility() == ActionBarVisibility.SHOW && getActivity() instanceof AppCompatActivity) {
      ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
      if (actionBar != null) {
        actionBar.show();
      }
    }
  }

  /**
   * Called by screens from onStop: a stopped screen keeps no soft keyboard open.
   */
  public void onScreenStopped() {
    View view = getView();
    if (view != null) {
      hideKeyboard(view);
    }
  }

  public BaseActivity getBaseActivity() {
    return (BaseActivity) getActivity();
  }

  public NavigationActivity getNavigationActivity() {
    return (NavigationActivity) getActivity();
  }

  public RootActivity getRootActivity() {
    return (RootActivity) getActivity();
  }

  public AppCompatActivity getAppCompatActivity() {
    return (AppCompatActivity) getActivity();
  }

  /**
   * Focuses the view and opens the soft keyboard for it.
   */
  public static void showKeyboard(View view) {
    view.requestFocus();
    InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
  }

  /**
   * Opens the soft keyboard for the fragment's focused view, focusing its first focusable view
   * when none has focus. Does nothing before the fragment has a view.
   */
  public static void showKeyboard(Fragment fragment) {
    View root = fragment.getView();
    if (root == null) {
      return;
    }
    View focused = root.findFocus();
    if (focused == null && root.requestFocus(View.FOCUS_DOWN)) {
      focused = root.findFocus();
    }
    if (focused != null) {
      showKeyboard(focused);
    }
  }

  /**
   * Shows the soft keyboard when the fragment's focused view takes text input, and hides it
   * otherwise.
   */
  public static void updateKeyboard(Fragment fragment) {
    View root = fragment.getView();
    if (root == null) {
      return;
    }
    View focused = root.findFocus();
    if (focused != null && focused.onCheckIsTextEditor()) {
      showKeyboard(focused);
    } else {
      hideKeyboard(root);
    }
  }

  public static void hideKeyboard(View view) {
    InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
  }
}
