package login;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.mivevex.androix.auth.AuthActivity;
import com.mivevex.androix.auth.model.AuthReferrer;

import app.auth.LoginController;

/**
 * Opens the login screen, counted under the given referrer.
 */
public class LoginClickListener implements View.OnClickListener {
    private final AuthReferrer referrer;

    public LoginClickListener() {
        this(AuthReferrer.NONE);
    }

    public LoginClickListener(AuthReferrer referrer) {
        this.referrer = referrer;
    }

    @Override
    public void onClick(View view) {
        open(view.getContext(), referrer, false);
    }

    /** Starts the auth screen on its login step, or its sign-up step. */
    static void open(Context context, AuthReferrer referrer, boolean forSignup) {
        LoginController.getInstance().setReferrer(referrer);
        Intent intent = new Intent(context, AuthActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra("is_for_signup", forSignup);
        context.startActivity(intent);
    }
}
