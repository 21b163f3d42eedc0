/*
 * Shows one step of a three-step tooltip walkthrough (EDIT, then MORE, then SHARE) as a
 * full-screen dialog that closes on a background tap. Progress is stored in shared preferences as
 * the name of the last step shown. A static flag limits the walkthrough to one step per process
 * until clearShown resets it. Callers ask getNextStep which step is due, then construct the dialog
 * for that step with an anchor position.
 */
package addtoplaylist;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;
import com.mivevex.androix.view.BCTooltip;

import app.ui2.FlingDismissDialog;

public class PublicPlaylistsOnboardingDialog extends FlingDismissDialog {

    /**
     * Set by markShown and cleared by clearShown; while true, getNextStep returns null whatever
     * the stored progress says.
     */
    public static boolean shown;

    public enum OnboardingStep {
        EDIT, MORE, SHARE;

        public int text() {
            switch(this) {
                case SHARE:
                    return R.string.public_playlists_tooltip_share;
                case MORE:
                    return R.string.public_playlists_tooltip_more;
                default:
                    return R.string.public_playlists_tooltip_edit;
            }
        }

        /**
         * Arrow side and offset per step are passed unchanged to BCTooltip.setArrow.
         */
        public int side() {
            switch(this) {
                case SHARE:
                    return 3;
                default:
                    return 0;
            }
        }

        public int offset() {
            switch(this) {
                case MORE:
                    return 440;
                case SHARE:
                    return -25;
                default:
                    return 0;
            }
        }
    }

    public PublicPlaylistsOnboardingDialog(Context context, final OnboardingStep step, final int anchorX, final int anchorY) {
        super(context, R.style.FullscreenDialogWithFade);
        // Progress is recorded as soon as the dialog is constructed, before it is shown.
        markShown(step);

        BCTooltip tooltip = findViewById(R.id.tooltip);
        tooltip.setArrow(step.side(), step.offset());

        TextView text = findViewById(R.id.text);
        text.setText(step.text());

        final ViewGroup background = findViewById(R.id.background);
        background.setOnClickListener(this::onBackgroundClick);
        background.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first so the positioning runs only on the first layout pass.
                background.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                int[] backgroundOffset = new int[2];
                background.getLocationOnScreen(backgroundOffset);

                final BCTooltip t = findViewById(R.id.tooltip);
                if (t == null) {
                    return;
                }

                // Place the tooltip next to its anchor, relative to the background's screen position
                switch(step) {
                    case EDIT:
                        t.setTranslationX(anchorX + 35);
                        // Anchor coordinates are on-screen, so the background's screen Y is
                        // subtracted; for example, anchorY 500 with the background at screen Y 60
                        // gives a translation of 500 + 172 - 60 = 612.
                        t.setTranslationY(anchorY + 172 - backgroundOffset[1]);
                        break;
                    case MORE:
                        t.setTranslationX(anchorX - 400);
                        t.setTranslationY(anchorY + 172 - backgroundOffset[1]);
                        break;
                    case SHARE:
                        t.setTranslationX(anchorX - 660);
                        t.setTranslationY(anchorY - backgroundOffset[1]);
                        break;
                }
            }
        });
    }

    private void onBackgroundClick(View v) {
        dismiss();
    }

    @Override
    public int getLayoutResId() { return R.layout.public_playlists_onboarding; }

    public static void markShown(OnboardingStep step) {
        shown = true;

        SharedPreferences.Editor editor = FanApp.getInstance().getSharedPreferences("clientprefs", Context.MODE_PRIVATE).edit();
        // Stores the enum name of the step just shown, which getNextStep later parses with
        // valueOf. apply writes asynchronously, while the static flag is set synchronously.
        editor.putString("com.mivevex.PublicPlaylistsOnboarding.hasShown", step.toString());
        editor.apply();
    }

    public static void clearShown() {
        shown = false;

        SharedPreferences.Editor editor = FanApp.getInstance().getSharedPreferences("clientprefs", Context.MODE_PRIVATE).edit();
        editor.remove("com.mivevex.PublicPlaylistsOnboarding.hasShown");
        editor.apply();
    }

    public static OnboardingStep getNextStep() {
        if (shown) {
            return null;
        }

        SharedPreferences preferences = FanApp.getInstance().getSharedPreferences("clientprefs", Context.MODE_PRIVATE);
        // A missing key yields the empty default. valueOf then throws, step stays null, and the
        // walkthrough starts at EDIT.
        String stepString = preferences.getString("com.mivevex.PublicPlaylistsOnboarding.hasShown", "");
        OnboardingStep step = null;
        try {
            step = OnboardingStep.valueOf(stepString);
        } catch(IllegalArgumentException e) {
            // ignore
        }

        if (step == null) {
            return OnboardingStep.EDIT;
        }

        // Advances one step past the stored one; after SHARE the walkthrough is finished and null
        // is returned.
        switch(step) {
            case EDIT:
                return OnboardingStep.MORE;
            case MORE:
                return OnboardingStep.SHARE;
            default:
                return null;
        }
    }
}
