package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * A bare spinner shown over the screen while a request runs.
 */
public class ProgressDialog extends Dialog {
    /**
     * Back presses while the dialog shows go to this activity, which decides whether to leave.
     */
    public Activity host;

    public ProgressDialog(Context context) {
        super(context);
    }

    public void setHost(Activity host) {
        this.host = host;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(new ProgressBar(getContext()));
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    @Override
    public void onBackPressed() {
        if (host != null) {
            host.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }
}
