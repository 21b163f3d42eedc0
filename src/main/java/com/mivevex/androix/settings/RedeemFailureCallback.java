/*
 * Handles a failed code redemption on the main thread by opening the fragment's redeem error
 * dialog, passing along the code the user typed.
 */
package com.mivevex.androix.settings;

import android.content.Context;
import android.widget.EditText;

import com.mivevex.androix.util.Promise;

public class RedeemFailureCallback extends Promise.MainThreadErrorCallback {
    private final SettingsFragment fragment;
    private final Context context;
    private final EditText text;

    public RedeemFailureCallback(SettingsFragment fragment, Context context, EditText text) {
        this.fragment = fragment;
        this.context = context;
        this.text = text;
    }

    @Override
    public void rejectOnMain(String message, Throwable error) {
        // The message and error are ignored. The field is read when the failure arrives, and the
        // retry dialog is prefilled with what it holds then.
        fragment.showRedeemError(context, text.getText().toString());
    }
}
