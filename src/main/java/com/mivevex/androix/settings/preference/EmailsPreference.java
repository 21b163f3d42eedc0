/*
 * A settings row that lists the account's emails in sorted order above an "add another" row. When
 * the user is logged in, tapping that row opens an input dialog. The entered address goes to the
 * API client, and the result or error is shown as a message dialog on the main thread. When logged
 * out, the row instead shows a logged-out label in a faint color. populateEmails reads rootView,
 * so it only works after onCreateView has set it.
 */
package com.mivevex.androix.settings.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;
import com.mivevex.androix.util.Promise;
import com.mivevex.androix.util.ViewUtils;
import com.mivevex.shared.util.BCLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.auth.LoginController;
import androidx.core.content.ContextCompat;
import app.api.ApiClient;
import services.AppServices;

import org.json.JSONObject;

import util.StringUtils;

public class EmailsPreference extends Preference {
    public View rootView;

    public EmailsPreference(Context context , AttributeSet attrs) {
        super(context , attrs);
    }

    public final void populateEmails() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        ViewGroup container = (ViewGroup) rootView.findViewById(R.id.settings_fan_emails);
        // The "add another" row is found before the container is cleared, so it can be added back
        // as the only child before the email rows are inserted.
        View addAnotherEmail = container.findViewById(R.id.settings_email_add_another);

        container.removeAllViews();
        if (addAnotherEmail != null) {
            container.addView(addAnotherEmail);
        }

        boolean isFirst = true;
        // The emails are copied before sorting, so the account's own list is not reordered.
        List<String> emails = new ArrayList<>(AppServices.account().getEmails());
        Collections.sort(emails);

        for (String email : emails) {
            View emailItem = inflater.inflate(R.layout.settings_pref_email_item , container , false);
            View emailText = emailItem.findViewById(R.id.settings_pref_email_address);
            if (emailText instanceof TextView) {
                ((TextView) emailText).setText(email);
                // Only the first email row loses its top padding; later rows keep the padding from
                // the layout. isFirst is cleared only when a row was actually added.
                emailText.setPadding(emailText.getPaddingLeft() ,
                        isFirst ? 0 : emailText.getPaddingTop() ,
                        emailText.getPaddingRight() ,
                        emailText.getPaddingBottom());
                // keep the "add another" row last
                container.addView(emailItem , container.getChildCount() - 1);
                // With the "add another" row present, the first email goes in at index 0 (child
                // count 1 minus 1), and each later email goes in just before that row, so the
                // sorted order is kept.
                isFirst = false;
            }
        }
    }

    public View.OnClickListener addEmailClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AppServices.dialogs().showInputDialogWithText(getContext() ,
                    R.string.settings_prompt_new_email ,
                    "" ,
                    new ViewUtils.InputListener() {
                        @Override
                        public void onCancel() {

                        }

                        @Override
                        public void onSubmit(final String email) {
                            // Empty input is dropped without calling the API or showing any
                            // message.
                            if (StringUtils.isEmpty(email)) return;
                            ApiClient.getInstance().addEmail(email)
                                    .onValue(new Promise.MainThreadValueCallback<JSONObject>() {
                                        @Override
                                        public void acceptOnMain(JSONObject value) {
                                            AppServices.dialogs().showMessageDialogWithTitle(getContext() ,
                                                    String.format(FanApp.getInstance().getString(R.string.settings_prompt_new_email_success) , email) ,
                                                    FanApp.getInstance().getString(R.string.settings_prompt_new_email_title));
                                        }
                                    })
                                    .onError(new Promise.MainThreadErrorCallback() {
                                        @Override
                                        public void rejectOnMain(String errorMessage , Throwable e) {
                                            try {
                                                // The message shown is chosen by matching text in
                                                // the error: "dupe" is checked first, then "empty",
                                                // and anything else, including a null message, gets
                                                // the generic error.
                                                if (errorMessage != null && errorMessage.contains("dupe")) {
                                                    AppServices.dialogs().showMessageDialogById(getContext() , R.string.settings_prompt_new_email_error_dupe);
                                                } else if (errorMessage != null && errorMessage.contains("empty")) {
                                                    AppServices.dialogs().showMessageDialogById(getContext() , R.string.settings_prompt_new_email_error_nada);
                                                } else {
                                                    AppServices.dialogs().showMessageDialogById(getContext() , R.string.settings_prompt_new_email_error);
                                                }
                                            } catch (WindowManager.BadTokenException e_) {
                                                BCLog.uiLog.error(e_ , "Something happened when trying to popupMessage");
                                            }
                                        }
                                    });
                        }
                    });
        }
    };

    @Override
    public View onCreateView(ViewGroup parent) {
        rootView = super.onCreateView(parent);
        // In the layout editor, the row is returned without emails or click handling, because
        // those depend on account and login state.
        if (parent.isInEditMode()) return rootView;
        populateEmails();

        View addAnotherEmail = rootView.findViewById(R.id.settings_email_add_another);
        if (addAnotherEmail != null) {
            if (LoginController.isLoggedIn()) {
                addAnotherEmail.setOnClickListener(addEmailClickListener);
            } else if (addAnotherEmail instanceof TextView) {
                ((TextView) addAnotherEmail).setText(R.string.settings_label_logged_out);
                ((TextView) addAnotherEmail).setTextColor(ContextCompat.getColor(getContext() , R.color.listItemTextFaint));
            }
        }

        return rootView;
    }

}
