/*
 * Shows and edits the user's comment on a collection item in one of three panels: a no-comment
 * button, the rendered comment, or an editor. applyItem binds an item and picks the panel.
 * bindComment fills the display text and the editor from the item's why text, or from its unsaved
 * why-edited draft when one exists. Saving trims the input, rebinds and notifies a weakly held
 * listener. Touches on the entry points and the editor ask for login when the user is signed out.
 * Unsaved text is kept on the item at detach and in CommentState across instance-state saves.
 */
package com.mivevex.androix.talrevia.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivevex.androix.R;
import com.mivevex.androix.imager.model.Image;
import com.mivevex.androix.shared.util.Utils;
import com.mivevex.androix.widget.RoundedCornerImageView;
import com.mivevex.fanapp.collection.data.CollectionItem;
import com.mivevex.shared.network.Login;

import java.lang.ref.WeakReference;

import androidx.core.content.ContextCompat;
import services.AppServices;

public class SupporterCommentView extends LinearLayout {

    public interface CommentSubmitListener {
        void onCommentSubmitted(SupporterCommentView view, String comment);
    }


    /**
     * Mode values taken by setMode and stored in editMode.
     */
    private static final int NO_COMMENT_MODE = 0;
    private static final int IDLE_MODE = 1;
    private static final int EDIT_MODE = 2;


    public InputMethodManager inputMethodManager;

    public CollectionItem collectionItem;

    public Button noCommentButton;
    public View commentContent;
    public View commentEditor;
    public RoundedCornerImageView fanImage, editorFanImage;
    public TextView commentText;
    public EditText commentInput;
    public Button saveButton;
    public Button cancelButton;
    public TextView charsRemainingView;

    /**
     * Holds the last mode passed to setMode. Before any call it is 0, the NO_COMMENT_MODE value.
     */
    public int editMode;
    public boolean suppressChanges;
    /**
     * Set by setOnChangedListener. It must be set before save is clicked, because the save handler
     * calls get() on it without a null check. Being weak, it does not keep the listener alive.
     */
    public WeakReference<CommentSubmitListener> listenerRef;

    /**
     * The comment last bound. onTextChanged compares the trimmed input against it to decide
     * whether save is enabled.
     */
    public String savedComment;


    public SupporterCommentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    @SuppressLint("ClickableViewAccessibility")
    public void initViews() {
        inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.talrevia_comment_editor, this, true);

        noCommentButton = findViewById(R.id.no_comment_button);
        commentContent = findViewById(R.id.comment_content);
        commentEditor = findViewById(R.id.comment_editor);

        fanImage = findViewById(R.id.comment_fan_image);
        editorFanImage = findViewById(R.id.comment_editor_fan_image);
        commentText = findViewById(R.id.comment_content_text);
        commentInput = findViewById(R.id.comment_editor_content);
        saveButton = findViewById(R.id.comment_editor_save);
        cancelButton = findViewById(R.id.comment_editor_cancel);
        charsRemainingView = findViewById(R.id.sjv_chars_remaining);

        // savedComment is still null during construction, so the counter starts at 0 of 500.
        updateCharsRemaining(savedComment == null ? 0 : savedComment.length(), 500);

        // Reacts only to the finger lift. Returning true consumes the event, so the click or focus
        // that would open editing never happens while signed out.
        View.OnTouchListener loginTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    if (Login.getInstance().isLoggedIn()) {
                        // do not consume click for edit view, in order to let the
                        // default onClick() handler show the edit view
                        return false;
                    } else {
                        // user is not logged in, so prompt for login
                        AppServices.getLoginController().requireLogin(null, null);
                        return true;
                    }
                }

                return false;
            }
        };

        commentInput.setOnTouchListener(loginTouchListener);

        commentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String comment = s.toString().trim();
                // Save is enabled when the trimmed text differs from savedComment, or when there
                // is no saved comment and the text is not blank. For example, saved "Great" and
                // input "Great  " trim to the same value, so save stays disabled.
                if (savedComment == null ? !comment.isEmpty() : !comment.equals(savedComment)) {
                    saveButton.setEnabled(true);
                } else {
                    saveButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The counter uses the untrimmed length, unlike the save check, so spaces count
                // toward the 500 limit.
                int length = s == null ? 0 : s.length();
                updateCharsRemaining(length, 500);

                // The counter turns to the error color once fewer than 20 characters remain, i.e.
                // from 481 characters on (500 − 481 = 19).
                if (500 - length < 20) {
                    charsRemainingView.setTextColor(getResources().getColor(R.color.purchase_flow_validation_error));
                } else {
                    charsRemainingView.setTextColor(getResources().getColor(R.color.darkgray));
                }
            }
        });

        // Caps typed input at the same 500 that the counter reports as the maximum.
        commentInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(500)});

        // Cancel starts disabled, and the focus listener below turns it on and off.
        cancelButton.setEnabled(false);

        OnClickListener cancelListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forcing the update rebinds even when the item is the same. bindComment still
                // puts any draft into the editor, so the draft is cleared afterward and the stored
                // why text is written back over it. collectionItem must be set by then.
                applyItem(collectionItem, true);
                collectionItem.setWhyEdited(null);
                commentInput.clearFocus();
                commentInput.setText(collectionItem.getWhy());

                inputMethodManager
                        .hideSoftInputFromWindow(
                            commentInput.getWindowToken(), 0);
            }
        };

        cancelButton.setOnClickListener(cancelListener);

        OnClickListener saveListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Login.getInstance().isLoggedIn()) {
                    AppServices.getLoginController().requireLogin(null, null);
                } else {
                    // The draft is cleared before bindComment so the editor shows the saved text
                    // rather than the old draft. An empty comment keeps the editor open instead of
                    // showing an empty panel.
                    String comment = commentInput.getText().toString().trim();
                    collectionItem.setWhyEdited(null);
                    bindComment(comment);
                    setMode(comment.isEmpty() ? EDIT_MODE : IDLE_MODE, false);

                    CommentSubmitListener listener = listenerRef.get();
                    if (listener != null) {
                        listener.onCommentSubmitted(SupporterCommentView.this, comment);
                    }

                    commentInput.clearFocus();
                    inputMethodManager
                            .hideSoftInputFromWindow(
                                    commentInput.getWindowToken(), 0);
                }
            }
        };

        saveButton.setOnClickListener(saveListener);

        OnClickListener editListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the editor with focus and the cursor at the end, then asks for the soft
                // keyboard.
                setMode(EDIT_MODE, true);

                inputMethodManager
                        .showSoftInput(commentInput, 0);
            }
        };

        noCommentButton.setOnClickListener(editListener);

        commentContent.setOnClickListener(editListener);

        // The login touch listener is also put on both entry points, so tapping them while signed
        // out prompts for login instead of opening the editor.
        noCommentButton.setOnTouchListener(loginTouchListener);
        commentContent.setOnTouchListener(loginTouchListener);

        commentInput.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Cancel is usable only while the editor has focus, and its color follows that
                // state.
                if (hasFocus) {
                    // Enable cancel button
                    cancelButton.setEnabled(true);
                    cancelButton.setTextColor(
                            ContextCompat.getColor(getContext(), R.color.bcLink));
                } else {
                    // Disable cancel button
                    cancelButton.setEnabled(false);
                    cancelButton.setTextColor(
                            ContextCompat.getColor(getContext(), R.color.toggle_off));
                }
            }
        });
    }

    /**
     * Formats the count typed so far and the limit into one string, e.g. 37 and 500. It does not
     * show the difference between them.
     */
    public void updateCharsRemaining(int charCount, int maxChars) {
        charsRemainingView.setText(getResources().getString(R.string.purchase_note_chars_remaining, charCount, maxChars));
    }

    /**
     * Shows exactly one of the three panels. immediateFocus matters only in EDIT_MODE, where it
     * focuses the input and puts the cursor after the last character. An unknown mode leaves the
     * panels as they are but is still stored in editMode.
     */
    public void setMode(int mode, boolean immediateFocus) {
        suppressChanges = true;

        switch (mode) {
            case NO_COMMENT_MODE:
                noCommentButton.setVisibility(VISIBLE);
                commentContent.setVisibility(GONE);
                commentEditor.setVisibility(GONE);
                break;

            case IDLE_MODE:
                noCommentButton.setVisibility(GONE);
                commentContent.setVisibility(VISIBLE);
                commentEditor.setVisibility(GONE);
                break;

            case EDIT_MODE:
                noCommentButton.setVisibility(GONE);
                commentContent.setVisibility(GONE);
                commentEditor.setVisibility(VISIBLE);
                if (immediateFocus) {
                    commentInput.requestFocus();
                    commentInput.setSelection(
                            commentInput.getText().length()); // place the cursor at end
                }
                break;
        }

        editMode = mode;

        suppressChanges = false;
    }

    /**
     * The same item without forceUpdate only refreshes the text and keeps the current mode. A new
     * item, which must be non-null, or a forced update picks the editor when the why text is null
     * or blank, and the rendered comment otherwise.
     */
    public final void applyItem(CollectionItem item, boolean forceUpdate) {
        // if supplied item is different, update the text field including any edits...
        if (!forceUpdate && collectionItem == item) {
            refresh();
            return;
        }

        collectionItem = item;
        setMode(collectionItem.getWhy() == null || collectionItem.getWhy().trim().isEmpty() ? EDIT_MODE : IDLE_MODE, false);
        refresh();
    }

    /**
     * Does nothing until an item has been bound, which can be the case on the first attach.
     */
    public void refresh() {
        if (collectionItem == null) {
            return;
        }

        bindComment(collectionItem.getWhy());
    }

    /**
     * Loads the session fan's image into both image views. It shows the comment linkified, and
     * gives the editor the draft if there is one, otherwise the comment. collectionItem must be
     * non-null, because its draft and band info are read.
     */
    public void bindComment(String comment) {
        long fanId = AppServices.session().getFanId();
        Image.loadFanImageInto(fanImage, fanId);
        Image.loadFanImageInto(editorFanImage, fanId);

        commentText.setText((comment == null ? "" : Utils.linkify(comment, false)));

        commentInput.setText(collectionItem.getWhyEdited() != null ? collectionItem.getWhyEdited() : comment);
        // capture the current value so we can compare when the user edits the field.
        savedComment = comment;
        // don't allow the user to save an unchanged comment.
        saveButton.setEnabled(collectionItem.getWhyEdited() != null
                && !collectionItem.getWhyEdited().equals(comment));

        if (editMode == EDIT_MODE) {
            commentInput.setSelection(commentInput.getText().length()); // place the cursor at end

            // The focus request is wrapped in suppressChanges, like the calls made inside setMode.
            suppressChanges = true;
            commentInput.requestFocus();
            suppressChanges = false;
        }

        // The hint is built from the band's name and its display form.
        String bandName = collectionItem.getBandInfo().getName();
        commentInput.setHint(getResources().getString(R.string.collection_item_comment_hint, bandName, Utils.toDisplayName(bandName)));
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        refresh();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Stores whatever is typed as the item's draft, so a later bind of the same item puts it
        // back into the editor.
        if (collectionItem != null && commentInput != null) {
            Editable editedText = commentInput.getText();
            if (editedText != null) {
                collectionItem.setWhyEdited(editedText.toString());
            }
        }
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // The cast assumes the state came from onSaveInstanceState here. Setting the text fires
        // the TextWatcher, which updates the counter and the save button.
        CommentState ss = (CommentState) state;
        super.onRestoreInstanceState(ss.getSuperState());

        commentInput.setText(ss.getComment());
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        CommentState ss = new CommentState(superState);
        String comment = commentInput.getText().toString();
        ss.setComment(comment);

        return ss;
    }

    public void setOnChangedListener(CommentSubmitListener listener) {
        listenerRef = new WeakReference<>(listener);
    }

    public void setTalrevia(CollectionItem item) {
        applyItem(item, false);
    }

    /**
     * Adds the editor's text to the superclass state. writeToParcel writes the super state first
     * and then the string, and the Parcel constructor reads them in that same order.
     */
    public static class CommentState extends BaseSavedState {
        public static final Creator<CommentState> CREATOR = new Creator<CommentState>() {
            @Override
            public CommentState createFromParcel(Parcel in) {
                return new CommentState(in);
            }

            @Override
            public CommentState[] newArray(int size) {
                return new CommentState[size];
            }
        };
        public String comment;

        public CommentState(Parcelable superState) {
            super(superState);
        }

        public CommentState(Parcel in) {
            super(in);
            comment = in.readString();
        }

        public String getComment() {
            return comment;
        }

        public void setComment(String comment) {
            this.comment = comment;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeString(comment);
        }
    }

}
