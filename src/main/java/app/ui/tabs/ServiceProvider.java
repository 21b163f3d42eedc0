package app.ui.tabs;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.LayoutRes;

/**
 * One page of a TabPagerAdapter: the tab's title, the fragment class shown on the page and the
 * arguments it is created with.
 */
public class ServiceProvider {
  public final CharSequence title;
  public final Class<?> fragmentClass;
  public final Bundle args;

  /**
   * Id of the tab's custom view once TabPagerAdapter has made it; View.NO_ID for plain tabs.
   */
  public int id = View.NO_ID;

  public ServiceProvider(CharSequence title, Class<?> fragmentClass, Bundle args) {
    this.title = title;
    this.fragmentClass = fragmentClass;
    this.args = args;
  }

  public CharSequence getTitle() {
    return title;
  }

  public int getId() {
    return id;
  }

  /**
   * Layout of a custom tab view, whose android.R.id.text1 shows the title; 0 keeps the plain
   * text tab.
   */
  public @LayoutRes int getLayoutResId() {
    return 0;
  }
}
