package app.startup;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.mivevex.androix.R;

import java.util.Map;

import app.navigation.AppGlobals;
import app.navigation.ContainerNavigator;
import app.navigation.NavigationHost;

/**
 * The root activity's tab stacks, shown in its window container. It follows the host activity's
 * lifecycle: a stack selected while the host is paused is shown once it resumes.
 */
public class RootFragmentStack extends ContainerNavigator implements Application.ActivityLifecycleCallbacks {
  public final Application application;

  public RootFragmentStack(Application application, NavigationHost host, Map<Integer, Class<? extends AppGlobals>> rootClasses) {
    super(host, rootClasses);
    this.application = application;
    application.registerActivityLifecycleCallbacks(this);
  }

  @Override
  public int getContainerId() {
    return R.id.window_container;
  }

  /**
   * A pushed screen slides in from the right over the one it covers; popping reverses that.
   *
   * @param push true for the screen coming in, false for the one going out
   * @param fragmentIn the direction: true when moving forward to a new screen
   */
  @Override
  public int getTransitionAnim(boolean push, boolean fragmentIn) {
    if (push) {
      return fragmentIn ? R.anim.slide_in_right : R.anim.slide_in_left;
    }
    return fragmentIn ? R.anim.slide_out_right : R.anim.slide_out_left;
  }

  public final boolean isHost(Activity activity) {
    return host.get() == activity;
  }

  @Override
  public void onActivityResumed(Activity activity) {
    if (!isHost(activity)) {
      return;
    }
    paused = false;
    if (pendingStack != -1) {
      int stack = pendingStack;
      pendingStack = -1;
      selectStack(stack);
    }
  }

  @Override
  public void onActivityPaused(Activity activity) {
    if (isHost(activity)) {
      paused = true;
    }
  }

  @Override
  public void onActivityDestroyed(Activity activity) {
    // A destroyed host is never resumed again, and a recreated one builds its own stacks.
    if (isHost(activity) || host.get() == null) {
      application.unregisterActivityLifecycleCallbacks(this);
    }
  }

  @Override
  public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

  @Override
  public void onActivityStarted(Activity activity) { }

  @Override
  public void onActivityStopped(Activity activity) { }

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
}
