/*
 * A settings row with login and signup buttons that start the shared login or signup flow. After
 * either flow starts, an optional LoginCallback is told that an auth button was clicked. The
 * callback can be set at any time, because each click reads it at that moment.
 */
package com.mivevex.androix.settings.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.mivevex.androix.R;
import com.mivevex.androix.shared.util.Utils;

import androidx.core.content.ContextCompat;

import login.LoginClickListener;
import login.SignupClickListener;

public class LoginPreference extends Preference {
    /**
     * A static accessor for the callback field, used by the click listeners to read it at click
     * time.
     */
    public static LoginCallback callbackOf(LoginPreference preference) {
        return preference.callback;
    }

    public LoginCallback callback;

    public LoginPreference(Context context , AttributeSet attrs) {
        super(context , attrs);
    }

    public void setCallback(LoginCallback callback) {
        this.callback = callback;
    }

    @Override
    public View onCreateView(ViewGroup parent) {
        View view = super.onCreateView(parent);
        if (view.isInEditMode()) return view;

        TextView loginButton = (TextView) view.findViewById(R.id.settings_pref_button_login);

        if (loginButton != null) {
            // The call-to-action string is passed through Utils.colorizeLinks with the link color
            // before it is set on the button.
            CharSequence clickableLogin = Utils.colorizeLinks(getContext().getString(R.string.settings_login_call_to_action) , null , ContextCompat.getColor(getContext() , R.color.bcLink));
            loginButton.setText(clickableLogin);

            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The login flow starts first; the callback runs afterwards, and only if one
                    // is set.
                    new LoginClickListener().onClick(view);
                    if (callbackOf(LoginPreference.this) != null) {
                        callbackOf(LoginPreference.this).onAuthButtonClicked();
                    }
                }
            });
        }

        Button signUpButton = (Button) view.findViewById(R.id.settings_pref_button_signup);

        if (signUpButton != null) {
            signUpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new SignupClickListener().onClick(view);
                    if (callbackOf(LoginPreference.this) != null) {
                        callbackOf(LoginPreference.this).onAuthButtonClicked();
                    }
                }
            });
        }

        return view;
    }

    /**
     * The single method of this interface is called after either auth button has started its flow.
     */
    public interface LoginCallback {
        void onAuthButtonClicked();
    }
}
