/*
 * A single AlertDialog stepped through three stages: email prompt, success and error. The
 * constructor builds and shows the dialog, then enters the prompt stage. The buttons exist only
 * after show, so each stage installs this object as their click listener, replacing the builder's
 * default, which would close the dialog. At the prompt, Send stores the email and calls
 * forgotPassword with this as the listener. onForgotPasswordResult then moves to the success or
 * error stage, and any other click dismisses. Dismissal clears dialog, so the stage methods do
 * nothing after it.
 */
package app.messages;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.auth.LoginPresenter;
import com.mivevex.androix.R;
import com.mivevex.fanapp.user.data.ForgotPasswordResponse;
import com.mivevex.shared.network.exception.GsonErrorResponseException;
import com.mivevex.shared.util.BCLog;

import app.api.UserApi;

import util.StringUtils;

/**
 * A series of dialogs used to step the user through the password reset process.
 */
public class ForgotPasswordDialog implements View.OnClickListener, UserApi.SignupResultListener
{
    /**
     * Stage codes; the field starts at 0, so the first setStage call never returns early.
     */
    private static final int STAGE_FORGOT_PROMPT = 1;
    private static final int STAGE_FORGOT_SUCCESS = 2;
    private static final int STAGE_FORGOT_ERROR = 3;

    public final LoginPresenter account;

    /**
     * Taken from the presenter once, at construction, and written into the field each time the
     * prompt stage is shown.
     */
    public final String prefillEmail;

    public TextView messageView;
    public EditText emailField;
    public int stage;
    /**
     * Filled from the failed response and matched against fixed server strings in showErrorStage.
     */
    public String errorMessage;

    public AlertDialog dialog;

    public ForgotPasswordDialog(Context c, LoginPresenter account, final DialogInterface.OnDismissListener listener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(c, R.style.DialogTheme);

        LayoutInflater inflater = LayoutInflater.from(c);
        View contents = inflater.inflate(R.layout.forgot_password_dialog_contents, null, false);

        builder.setView(contents);
        // Null listeners here; the real handlers are attached per stage once the dialog has been
        // shown.
        builder.setPositiveButton(R.string.dialog_string_send, null);
        builder.setNegativeButton(R.string.dialog_string_cancel, null);

        this.account = account;

        // Must run before the watcher is attached, which uses emailField.
        bindViews(contents);
        this.prefillEmail = account.getEmail();

        emailField.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                onEmailTextChanged(s);
            }
            @Override
            public void afterTextChanged(Editable s)
            { }
        });

        dialog = builder.create();
        dialog.setOnDismissListener(di ->
        {
            listener.onDismiss(di);
            // Clearing the field makes a late network result leave the closed dialog untouched.
            dialog = null;
        });
        dialog.show();

        // Runs after show, because AlertDialog.getButton returns buttons only after the dialog has
        // been created.
        this.setStage(STAGE_FORGOT_PROMPT);
    }

    public final void bindViews(View contents)
    {
        messageView = contents.findViewById(R.id.message);
        emailField = contents.findViewById(R.id.username_email);
    }



    @Override
    public void onForgotPasswordResult(ForgotPasswordResponse response, Throwable e)
    {
        if (response != null && response.isOk())
        {
            setStage(STAGE_FORGOT_SUCCESS);
        }
        else
        {
            // Validation errors yield the server's first message; other exceptions yield their own
            // message. If e is null and the response is not ok, errorMessage keeps its earlier
            // value, which is null the first time, and the unknown-error text is shown.
            if (e instanceof GsonErrorResponseException)
            {
                errorMessage = ((GsonErrorResponseException) e).getErrorResponse().getFirstValidationError();
            }
            else if (e != null)
            {
                errorMessage = e.getMessage();
                BCLog.dataLog.warn(e, "Unexpected exception from forgot password endpoint.");
            }
            setStage(STAGE_FORGOT_ERROR);
        }
    }

    public void onEmailTextChanged(CharSequence charSequence)
    {
        // Only the prompt stage has an editable field whose content matters.
        if (stage != STAGE_FORGOT_PROMPT)
        {
            return;
        }

        Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        button.setEnabled(!StringUtils.isEmpty(charSequence));
    }

    public void setStage(int newStage)
    {
        // Example: a second failure while already in the error stage updates errorMessage but does
        // not redraw, so the earlier message stays.
        if (newStage == this.stage)
        {
            return;
        }

        // Assigned before the redraw, so the watcher sees the new stage while the prefill
        // text is set.
        this.stage = newStage;

        switch (newStage)
        {
            case STAGE_FORGOT_PROMPT:
                showEntryStage();
                break;

            case STAGE_FORGOT_SUCCESS:
                showSuccessStage();
                break;

            case STAGE_FORGOT_ERROR:
                showErrorStage();
                break;
        }
    }

    public final void showEntryStage()
    {
        if (dialog == null)
        {
            return;
        }

        messageView.setText(R.string.login_forgot_prompt);
        emailField.setVisibility(View.VISIBLE);

        Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);

        positiveButton.setText(R.string.dialog_string_send);
        positiveButton.setVisibility(View.VISIBLE);
        negativeButton.setVisibility(View.VISIBLE);
        negativeButton.setText(R.string.dialog_string_cancel);
        // Tags let onClick tell Send from Cancel, since both buttons share this listener.
        positiveButton.setTag(R.id.positive);
        negativeButton.setTag(R.id.negative);

        positiveButton.setOnClickListener(this);
        negativeButton.setOnClickListener(this);

        // Set last, after the stage is assigned, so the watcher enables Send for a non-empty
        // prefill.
        emailField.setText(this.prefillEmail);
    }

    public final void showErrorStage()
    {
        if (dialog == null)
        {
            return;
        }

        // Only these two exact strings get specific messages; anything else, including null, shows
        // the generic one.
        if ("user not found".equals(errorMessage))
        {
            messageView.setText(R.string.login_forgot_not_found);
        }
        else if ("user is disabled".equals(errorMessage))
        {
            messageView.setText(R.string.login_forgot_disabled);
        }
        else
        {
            messageView.setText(R.string.login_forgot_unknown);
        }

        emailField.setVisibility(View.GONE);

        Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);

        positiveButton.setText(R.string.dialog_string_ok);
        positiveButton.setVisibility(View.VISIBLE);
        // Only one button remains, and any tap on it dismisses.
        negativeButton.setVisibility(View.GONE);

        positiveButton.setOnClickListener(this);
    }

    public final void showSuccessStage()
    {
        if (dialog == null)
        {
            return;
        }

        messageView.setText(R.string.login_forgot_success);

        emailField.setVisibility(View.GONE);

        Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);

        positiveButton.setText(R.string.got_it);
        positiveButton.setVisibility(View.VISIBLE);
        negativeButton.setVisibility(View.GONE);

        positiveButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        // Only Send during the prompt stage starts a request; Cancel, or the single button in the
        // success or error stage, dismisses.
        if (stage == STAGE_FORGOT_PROMPT && (int) v.getTag() == R.id.positive)
        {
            // Saved on the presenter before the request, so the typed address is kept whatever the
            // result.
            account.setEmail(emailField.getText().toString());

            // The result comes back through onForgotPasswordResult; the stage stays at the prompt
            // until it arrives.
            UserApi.getInstance().forgotPassword(emailField.getText().toString(), this);
        }
        else
        {
            dialog.dismiss();
        }
    }

}
