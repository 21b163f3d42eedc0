package app.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.mivevex.androix.R;

/**
 * Dialog with one text field for editing a value. The fragment that shows it (the Host) supplies
 * a Request, which sets up the field, validates the text and applies it when saved; the request
 * code passed to show() tells the host which value is being edited.
 */
public class EditTextDialogFragment extends DialogFragment {
    public static final String ARG_HINT = "hint";
    public static final String ARG_VALUE = "value";
    public static final String ARG_LAYOUT = "layout";
    public static final String ARG_POSITIVE_TEXT = "positive_text";

    public interface Host {
        Request createEditDialogRequest(EditTextDialogFragment dialog);
    }

    /**
     * What one edit does: the field's limits and what saving does with the text.
     */
    public abstract static class Request {
        public final EditTextDialogFragment dialog;

        public Request(EditTextDialogFragment dialog) {
            this.dialog = dialog;
        }

        public abstract boolean isRequired();

        /**
         * The longest text allowed; 0 or less for no limit.
         */
        public abstract int getMaxLength();

        /**
         * Stores the dialog's current text; the request dismisses the dialog when done.
         */
        public abstract void applyValue();

        public void configureEditText(EditText view) {
            if (getMaxLength() > 0) {
                view.setFilters(new InputFilter[] {new InputFilter.LengthFilter(getMaxLength())});
            }
        }

        public boolean isValid() {
            String text = dialog.getCurrentText();
            return !(isRequired() && TextUtils.isEmpty(text)) && (getMaxLength() <= 0 || text.length() <= getMaxLength());
        }

        public void dismiss() {
            dialog.dismiss();
        }
    }

    /**
     * Holds the dialog's settings; each show() makes a new dialog from them.
     */
    public static class Builder {
        public int hintRes;
        public String value;
        public int layoutRes = R.layout.edit_text_dialog_fragment;
        public int positiveTextRes = android.R.string.ok;
        public int styleRes;

        public Builder(int hintRes) {
            this.hintRes = hintRes;
        }

        public Builder setHint(int hintRes) {
            this.hintRes = hintRes;
            return this;
        }

        public Builder setValue(String value) {
            this.value = value;
            return this;
        }

        public Builder setLayout(int layoutRes) {
            this.layoutRes = layoutRes;
            return this;
        }

        public Builder setPositiveText(int positiveTextRes) {
            this.positiveTextRes = positiveTextRes;
            return this;
        }

        public Builder setStyle(int styleRes) {
            this.styleRes = styleRes;
            return this;
        }

        /**
         * @param host the fragment implementing Host
         * @param requestCode tells the host which value is edited
         */
        public EditTextDialogFragment show(FragmentManager fm, Fragment host, int requestCode) {
            EditTextDialogFragment dialog = new EditTextDialogFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_HINT, hintRes);
            args.putString(ARG_VALUE, value);
            args.putInt(ARG_LAYOUT, layoutRes);
            args.putInt(ARG_POSITIVE_TEXT, positiveTextRes);
            dialog.setArguments(args);
            dialog.setStyle(STYLE_NORMAL, styleRes);
            dialog.setTargetFragment(host, requestCode);
            dialog.show(fm, "edit_text_dialog");
            return dialog;
        }
    }

    public EditText editText;
    public Request request;

    public String getCurrentText() {
        return editText == null ? "" : editText.getText().toString();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        request = ((Host) getTargetFragment()).createEditDialogRequest(this);

        View view = getLayoutInflater().inflate(args.getInt(ARG_LAYOUT), null);
        editText = view.findViewById(R.id.edit_text);
        editText.setHint(args.getInt(ARG_HINT));
        request.configureEditText(editText);
        // After a recreation the field restores what was typed; only a new dialog starts from the
        // stored value.
        if (savedInstanceState == null) {
            editText.setText(args.getString(ARG_VALUE));
            editText.setSelection(editText.length());
        }

        AlertDialog dialog = new AlertDialog.Builder(requireContext(), getTheme())
                .setView(view)
                .setPositiveButton(args.getInt(ARG_POSITIVE_TEXT), null)
                .setNegativeButton(android.R.string.cancel, (d, which) -> dismiss())
                .create();
        // The positive button is wired after showing, so invalid text keeps the dialog open.
        dialog.setOnShowListener(d -> {
            Button save = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            save.setOnClickListener(v -> request.applyValue());
            save.setEnabled(request.isValid());
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) { }

                @Override
                public void afterTextChanged(Editable s) {
                    save.setEnabled(request.isValid());
                }
            });
        });
        return dialog;
    }
}
