package login;

import android.view.View;

import com.mivevex.androix.auth.model.AuthReferrer;

/**
 * Opens the auth screen on its sign-up step.
 */
public class SignupClickListener implements View.OnClickListener {

    @Override
    public void onClick(View view) {
        LoginClickListener.open(view.getContext(), AuthReferrer.NONE, true);
    }
}
