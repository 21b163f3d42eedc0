/*
 * Bottom sheet for editing a playlist description; the caller sets the save listener and any
 * original text before showing it. Done passes the current text to the listener and closes the
 * sheet. Cancel closes it at once when the text is unchanged, and asks for confirmation first when
 * it has changed. The text size is 24sp while the field is empty and 16sp once it has text, and a
 * counter appears past 1500 characters.
 */
package playlist.edit;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.ui.RoundedBottomSheetFragment;

import com.mivevex.androix.R;

import addtoplaylist.PlaylistActionListener;

public class PlaylistDescriptionSheet extends RoundedBottomSheetFragment {
    public TextView promptView;
    public LinearLayout descriptionBox;
    public EditText descriptionEdit;
    public TextView doneButton;
    public TextView cancelButton;
    public TextView charCountView;
    public PlaylistActionListener saveListener;

    /**
     * Compared with the current text on Cancel; because it defaults to "", a sheet opened from the
     * add row treats any typed text as a change.
     */
    public String originalDescription = "";

    private void onDoneClick(View v) {
        // saveListener is used without a null check, so it must be set before the sheet is shown.
        saveListener.onDescriptionChanged(descriptionEdit.getText().toString());
        dismiss();
    }

    /**
     * Closes only the confirmation dialog and leaves the sheet open for more editing.
     */
    public static void onKeepEditing(DialogInterface d, int i) {
        d.dismiss();
    }
    /**
     * Dismisses both the sheet and the confirmation dialog, dropping the edit.
     */
    private void onDiscardConfirmed(DialogInterface d, int i) {
        dismiss();
        d.dismiss();
    }

    private void onCancelClick(View v) {
        // With changes but no context, the condition fails and the sheet closes without asking.
        if (!originalDescription.equals(descriptionEdit.getText().toString()) && getContext() != null) {
            new AlertDialog.Builder(getContext(), R.style.DialogTheme)
                    .setTitle(R.string.playlist_discard_changes_title)
                    .setMessage(R.string.playlist_description_edit_discard)
                    .setNegativeButton(R.string.cancel, (d, i) -> onKeepEditing(d, i))
                    .setPositiveButton(R.string.discard, (d, i) -> onDiscardConfirmed(d, i))
                    .show();
        } else {
            dismiss();
        }
    }

    private void onDescriptionBoxClick(View v) {
        descriptionEdit.requestFocus();
        // Puts the cursor after the last character so that typing continues the existing text.
        descriptionEdit.setSelection(descriptionEdit.getText().length());
        // open keyboard
        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(descriptionEdit, InputMethodManager.SHOW_FORCED);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        makeNonCancelable();

        View v = inflater.inflate(R.layout.playlist_description_bottom_sheet, container, false);

        promptView = v.findViewById(R.id.tell_your_story);
        descriptionBox = v.findViewById(R.id.description_box);
        doneButton = v.findViewById(R.id.done_button);
        cancelButton = v.findViewById(R.id.cancel_button);
        charCountView = v.findViewById(R.id.max_count);
        descriptionEdit = v.findViewById(R.id.description);
        // The text is set before the watcher is added, so the initial value does not trigger it,
        // and the same sizing rules are applied here by hand.
        descriptionEdit.setText(originalDescription);
        if (descriptionEdit.getText().length() != 0) {
            descriptionEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            // With 1501 characters, the text is 16sp and the counter is visible; with exactly
            // 1500, the counter is hidden.
            if (descriptionEdit.getText().length() > 1500) {
                charCountView.setVisibility(View.VISIBLE);
            } else {
                charCountView.setVisibility(View.INVISIBLE);
            }
        } else {
            descriptionEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        }

        // The four prompt strings are joined with no separator into one content description.
        promptView.setContentDescription(getString(R.string.playlist_description_prompt)
                + getString(R.string.playlist_description_prompt_2)
                + getString(R.string.playlist_description_prompt_3)
                + getString(R.string.playlist_description_prompt_4));

        // Must run after the findViewById calls above, since it sets listeners on those views.
        bindClicks();

        descriptionEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Repeats the sizing rules from onCreateView on every edit, so the text size and
                // counter follow the current length.
                if (s.length() != 0) {
                    descriptionEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    if (s.length() > 1500) {
                        charCountView.setVisibility(View.VISIBLE);
                    } else {
                        charCountView.setVisibility(View.INVISIBLE);
                    }
                } else {
                    descriptionEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                }
            }
        });

        return v;
    }

    /**
     * Must be called before the view is created, because onCreateView copies this value into the
     * edit field.
     */
    public void setOriginalDescription(String desc) {
        originalDescription = desc;
    }

    public void setSaveListener(PlaylistActionListener saveListener) {
        this.saveListener = saveListener;
    }

    public final void bindClicks() {
        doneButton.setOnClickListener(this::onDoneClick);
        cancelButton.setOnClickListener(this::onCancelClick);
        descriptionBox.setOnClickListener(this::onDescriptionBoxClick);
    }
}
