/*
 * Shows a confirmation bottom sheet with a title, a message and two buttons, all fixed in the
 * constructor before onCreateView() builds the view from those final fields. Each button gets a
 * wrapper listener that runs the caller's callback and then closes the sheet, so either choice
 * ends the dialog. The sheet uses the rounded bottom-sheet theme and shows the cancel label
 * underlined.
 */
package app.ui2;

import app.ui.BaseBottomSheet;

import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.mivevex.androix.R;

public class ConfirmBottomSheet extends BaseBottomSheet {
    public final String title;
    public final String message;
    public final String confirmLabel;
    public final String cancelLabel;

    public final View.OnClickListener confirmClickListener;
    public final View.OnClickListener cancelClickListener;

    public ConfirmBottomSheet(Context context, String title, String message,
                              String confirmLabel, View.OnClickListener confirmClickListener,
                              String cancelLabel, View.OnClickListener cancelClickListener) {
        this.title = title;
        this.message = message;
        this.confirmLabel = confirmLabel;
        // A null cancel label falls back to the cancel_capital string, while the other labels are
        // stored as given.
        this.cancelLabel = cancelLabel == null ? context.getString(R.string.cancel_capital) : cancelLabel;
        // The stored listeners are wrappers that run the caller's callback and then dismiss(). The
        // buttons never get the caller's listener directly.
        this.confirmClickListener = view -> {
            invokeConfirmAndDismiss(confirmClickListener, view);
        };
        this.cancelClickListener = view -> {
            invokeCancelAndDismiss(cancelClickListener, view);
        };
    }

    /**
     * The confirm callback is called without a null check, so the caller must pass one. It runs
     * before dismiss(), while the sheet is still showing.
     */
    private void invokeConfirmAndDismiss(View.OnClickListener confirmListener, View view) {
        confirmListener.onClick(view);
        dismiss();
    }

    /**
     * A null cancel callback still reaches dismiss().
     */
    private void invokeCancelAndDismiss(View.OnClickListener cancelListener, View view) {
        if (cancelListener != null) {
            cancelListener.onClick(view);
        }
        dismiss();
    }

    // dialog theme of the sheet
    @Override
    public int getTheme() {
        return R.style.RoundedBottomSheetDialogTheme;
    }

    // builds the sheet's content view
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View baseView = inflater.inflate(R.layout.confirm_dialog_bottom_sheet, container, false);

        TextView titleView = baseView.findViewById(R.id.title);
        titleView.setText(title);
        TextView messageView = baseView.findViewById(R.id.message);
        messageView.setText(message);

        Button confirmButton = baseView.findViewById(R.id.confirm_button);
        confirmButton.setText(confirmLabel);
        // This is the wrapper built in the constructor, so a tap runs the caller's callback and
        // then dismisses the sheet.
        confirmButton.setOnClickListener(confirmClickListener);

        Button cancelButton = baseView.findViewById(R.id.cancel_button);
        cancelButton.setText(cancelLabel);
        // OR-ing the underline flag into the current paint flags keeps any flags the button
        // already has.
        cancelButton.setPaintFlags(cancelButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        cancelButton.setOnClickListener(cancelClickListener);

        return baseView;
    }
}
