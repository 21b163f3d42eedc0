package app.ui2;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.mivevex.androix.R;

public abstract class FlingDismissDialog extends Dialog {
    public GestureDetector gestureDetector;
    public boolean contentReady = false;

    public FlingDismissDialog(Context context) {
        this(context, R.style.FullscreenDialog);
    }

    public FlingDismissDialog(Context context, int themeResId) {
        super(context, themeResId);

        init();
    }

    /**
     * Subclasses must override this to specify which layout resource ID to attach to dialog view.
     */
    public abstract int getLayoutResId();

    /**
     * Get the ID of the view used to trigger the dialog dismiss.
     */
    public int getDismissButtonId() {
        return R.id.dismiss;
    }

    /**
     * Runs from the superclass constructor. So getLayoutResId() and onSetupViews() overrides run
     * before any subclass constructor body or field initializer, and must not rely on state set
     * there.
     */
    public final void init() {
        // downward fling dismisses the dialog
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (!canDismissOnFling()) {
                    return false;
                }

                // Dismisses only on a downward fling steeper than 45 degrees. A straight vertical
                // fling with velocityX 0 gives an infinite ratio, which passes.
                if (velocityY > 0 && Math.abs(velocityY / velocityX) > 1.0f) {
                    dismiss();
                    return true;
                }
                return false;
            }
        });

        setContentView(getLayoutResId());
        // Set before onSetupViews() so the hook already sees the content as ready.
        contentReady = true;

        onSetupViews();

        // The dismiss view is optional. Layouts without it simply get no click handler.
        View dismissView = findViewById(getDismissButtonId());
        if (dismissView != null) {
            dismissView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
    }

    public boolean isContentReady() {
        return contentReady;
    }

    /**
     * Hook for view setup after dialog is configured with layout resource ID.
     */
    public void onSetupViews() {

    }

    /**
     * Subclasses can override this to specify that fling motion cannot dismiss the dialog under
     * certain conditions.
     */
    public boolean canDismissOnFling() {
        return true;
    }

    /**
     * Passes touches to gesture detector.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    public void show() {
        // Attributes are copied before show() and applied after it, making the window fill the
        // screen and locking it to portrait.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;

        lp.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

        super.show();

        getWindow().setAttributes(lp);
    }
}
