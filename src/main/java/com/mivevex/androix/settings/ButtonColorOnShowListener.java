/*
 * Colors the buttons of an AlertDialog once it is on screen: the positive button takes the error
 * red and the neutral button takes black, both read through the fragment's resources.
 */
package com.mivevex.androix.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;

import com.mivevex.androix.R;

public class ButtonColorOnShowListener implements DialogInterface.OnShowListener{
    private final SettingsFragment fragment;
    private final AlertDialog dialog;

    public ButtonColorOnShowListener(SettingsFragment fragment, AlertDialog dialog) {

        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        // The colors are set here and not in the constructor because the dialog's buttons can only
        // be looked up after it has been shown.
        Button btnPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        btnPositive.setTextColor(fragment.getResources().getColor(R.color.error_red));

        Button btnNeutral = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        btnNeutral.setTextColor(fragment.getResources().getColor(R.color.black));
    }
}
