/*
 * Shows a one-time tooltip dialog that points at a screen position, and closes it on a tap on its
 * background. Constructing the dialog records the shown flag in shared preferences. The static
 * helpers read, set and clear that same flag, so callers can check it before creating the dialog.
 */
package app.talrevia;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;
import com.mivevex.androix.view.BCTooltip;

import app.ui2.FlingDismissDialog;

public class QueueOnboardingDialog extends FlingDismissDialog {
  @Override
  public int getLayoutResId() {
    return R.layout.queue_onboarding;
  }

  /**
   * x and y are screen coordinates for the tooltip. The flag is set before the view lookup, so a
   * dialog whose layout has no background view still counts as shown.
   */
  public QueueOnboardingDialog(Context context, int x, int y, int themeResId) {
    super(context, themeResId);
    markQueueOnboardingShown();
    ViewGroup root = findViewById(R.id.background);
    // Without the background view, no tooltip placement or tap-to-dismiss listener is installed.
    if (root == null) {
      return;
    }

    // Placement waits for a layout pass, because screen locations are only valid once the view has
    // been laid out.
    root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        // The listener removes itself at once, so the tooltip is placed only on the first layout.
        root.getViewTreeObserver().removeOnGlobalLayoutListener(this);

        int[] location = new int[2];
        int[] windowShift = new int[2];
        root.getLocationOnScreen(location);
        root.getLocationInWindow(windowShift);
        int topBound = location[1];

        BCTooltip tip = findViewById(R.id.tooltip);
        tip.setArrow(1, 0);
        tip.setTranslationX(x + 40);
        // Subtracting the root's top on screen turns the screen y into the root's coordinates; for
        // example, y=900 with the root top at 80 gives a translation of 900-340-80=480, and x=200
        // gives 240.
        tip.setTranslationY(y - 340 - topBound);
      }
    });
    root.setOnClickListener(this::onBackgroundClick);
  }

  private void onBackgroundClick(View v) {
    dismiss();
  }

  public static boolean isQueueOnboardingShown() {
    SharedPreferences prefs = FanApp.getInstance().getSharedPreferences("clientprefs", Context.MODE_PRIVATE);
    return prefs.getBoolean("com.mivevex.queueOnboardingShown", false);
  }

  public static void markQueueOnboardingShown() {
    SharedPreferences prefs = FanApp.getInstance().getSharedPreferences("clientprefs", Context.MODE_PRIVATE);
    SharedPreferences.Editor edit = prefs.edit();
    edit.putBoolean("com.mivevex.queueOnboardingShown", true);
    // apply updates the in-memory value at once, so isQueueOnboardingShown sees true right away,
    // even before the write reaches disk.
    edit.apply();
  }

  // Resets the flag so the onboarding is shown again
  public static void clearQueueOnboardingShown() {
    SharedPreferences prefs = FanApp.getInstance().getSharedPreferences("clientprefs", Context.MODE_PRIVATE);
    SharedPreferences.Editor edit = prefs.edit();
    // Removing the key, rather than writing false, makes reads fall back to the default of false.
    edit.remove("com.mivevex.queueOnboardingShown");
    edit.apply();
  }
}
