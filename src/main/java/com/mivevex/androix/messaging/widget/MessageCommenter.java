/*
 * Compound LinearLayout that inflates the message_commenter layout, binds its child views and
 * switches among input, no-photo, upload-progress and no-input views by mode. init reads the
 * styled attributes, then picks a starting mode from whether the account's fan id is positive.
 * Typing enables the post button only for non-blank text, and posting hands the text to a
 * PostCommentListener and reacts to the returned Promise on the main thread. Focus, image-picker
 * and post clicks reach the three optional listener fields through the notify methods.
 */
package com.mivevex.androix.messaging.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivevex.androix.R;
import com.mivevex.androix.imager.model.Image;
import com.mivevex.androix.util.Promise;
import com.mivevex.shared.util.BCLog;

import services.AppServices;


/**
 * The commenter for messages and replies, with callbacks for picking a profile image,
 * focus changes and posting comments.
 */
public class MessageCommenter extends LinearLayout {

    public static final BCLog log = BCLog.uiLog;

    /**
     * The three mode containers; in every case of setMode exactly one of them is visible.
     */
    public View inputMode;
    public View noPhotoMode;
    public View photoUploadProgressMode;

    public EditText commentField;
    public ImageView userImage;
    /**
     * Bound to the set_profile_image_button view, which also receives the image-picker click
     * listener.
     */
    public TextView noBioMessageView;
    public Button postCommentButton;

    /**
     * setMode writes this only after its switch has accepted the value.
     */
    public int mode;

    // Set in xml attributes:
    public boolean allowNoBioImage = true;
    public boolean photoUploadEnabled = true;

    /**
     * The MODE_* values are the cases of setMode; any other int throws there.
     */
    private static final int MODE_INPUT = 1;
    public static final int MODE_NO_PHOTO = 2;
    public static final int MODE_PHOTO_UPLOAD_PROGRESS = 3;
    /**
     * Shows the input area but hides the user image; grabFocus does nothing in this mode because
     * it only acts in MODE_INPUT.
     */
    public static final int MODE_NO_INPUT = 4;

    public interface ImagePickerRequestListener {
        void onImagePickerRequested();
    }

    /**
     * Optional; notifyImagePickerRequested skips the call when this is null.
     */
    public ImagePickerRequestListener imagePickerRequestListener;

    public interface FocusGrabbedListener {
        void onFocusGrabbed();
    }

    /**
     * Optional; notifyFocusGrabbed skips the call when this is null.
     */
    public FocusGrabbedListener focusGrabbedListener;


    public MessageCommenter(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    /**
     * Sets the bio image, or clears it when id is null. Chooses the appropriate mode.
     */
    public void setFanImageId(final Long id) {
        // A null id means no bio image, so the no-photo prompt replaces the input area.
        if (id == null) {
            setMode(MODE_NO_PHOTO);
        } else {
            Image.loadFanImageInto(userImage, id);
            // MODE_INPUT also makes userImage visible again, which MODE_NO_INPUT may have hidden.
            setMode(MODE_INPUT);
        }
    }

    public void grabFocus() {
        // Only the input mode grabs focus; in any other mode the call is ignored and no focus
        // listener is notified.
        if (getMode() == MODE_INPUT) {
            log.debug("MessageCommenter grabbing focus.");
            // focus on our comment field
            commentField.requestFocus();

            // show keyboard
            post(new Runnable() {
                @Override
                public void run() {
                    // Runs later through post, after focus has been requested on the field, and
                    // the focus listener is notified only after the keyboard request.
                    final InputMethodManager imm = (InputMethodManager)getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);

                    imm.showSoftInput(commentField, InputMethodManager.SHOW_IMPLICIT);
                    runFocusGrabbed(MessageCommenter.this);
                }
            } );
        }
    }

    public final void init(final AttributeSet attrs) {
        // Order matters: views must be inflated before bindViews, and bound before the click
        // listeners, attributes or setMode touch them.
        inflate(getContext(), R.layout.message_commenter, this);
        bindViews();
        setOrientation(VERTICAL);
        setClickListeners();
        // Starts disabled because the field starts empty; the text watcher keeps it in sync
        // afterwards.
        postCommentButton.setEnabled(false);
        // Without attributes the defaults stay: both flags true and the layout's own no-bio text.
        if (attrs != null) {
            Context context = getContext();
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.MessageCommenter, 0, 0);
            try {
                // Indices follow the order of R.styleable.MessageCommenter: 2 is allowNoBioImage, 0 is
                // photoUploadEnabled and 1 is the DM flag.
                allowNoBioImage = ta.getBoolean(2, true);
                photoUploadEnabled = ta.getBoolean(0, true);

                // if use case is dm, show dm no bio image message:
                boolean isDM = ta.getBoolean(1, false);
                int stringID = isDM? R.string.message_commenter_no_bio_image_message_dm:
                    R.string.message_commenter_no_bio_image_message;
                noBioMessageView.setText(stringID);
            } finally {
                // Releases the TypedArray; the finally block runs this even if a read throws.
                ta.recycle();
            }

        }

        // In the layout editor AppServices is not consulted and the input mode is shown.
        if (!isInEditMode()) {
            // A fan id above zero selects input mode; otherwise allowNoBioImage, already read from
            // the attributes above, chooses between no-input and the no-photo prompt. Example: fan
            // id 0 with allowNoBioImage false gives MODE_NO_INPUT.
            if (AppServices.getAccount().getFanId() > 0) {
                Image.loadBioImageInto(userImage);
                // we have a fan logged in, which means they may have a bioImageId
                setMode(MODE_INPUT);
            } else if (!allowNoBioImage) {
                setMode(MODE_NO_INPUT);
            } else {
                setMode(MODE_NO_PHOTO);
            }
        } else {
            setMode(MODE_INPUT);
        }

        // Every later edit, including the clearing after a successful post, reruns
        // updatePostButtonState.
        commentField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updatePostButtonState(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });


        log.debug("MessageCommenter initialized.");
    }

    public void setOnFocusGrabbedListener(final FocusGrabbedListener l) {
        this.focusGrabbedListener = l;
    }

    public void setImagePickerRequestListener(final ImagePickerRequestListener l) {
        imagePickerRequestListener = l;
    }

    public int getMode() {
        return mode;
    }

    /**
     * Switches which part of the commenter is visible.
     *
     * @param mode One of the MessageCommenter.MODE_* modes.
     */
    public void setMode(final int mode) {
        // Only MODE_INPUT and MODE_NO_INPUT set userImage visibility; the other two modes leave it
        // as it was.
        switch(mode) {
            case MODE_INPUT:
                inputMode.setVisibility(View.VISIBLE);
                noPhotoMode.setVisibility(View.GONE);
                photoUploadProgressMode.setVisibility(View.GONE);
                userImage.setVisibility(View.VISIBLE);
                break;
            case MODE_NO_PHOTO:
                inputMode.setVisibility(View.GONE);
                noPhotoMode.setVisibility(View.VISIBLE);
                photoUploadProgressMode.setVisibility(View.GONE);
                break;
            case MODE_PHOTO_UPLOAD_PROGRESS:
                inputMode.setVisibility(View.GONE);
                noPhotoMode.setVisibility(View.GONE);
                photoUploadProgressMode.setVisibility(View.VISIBLE);
                break;
            case MODE_NO_INPUT:
                inputMode.setVisibility(View.VISIBLE);
                noPhotoMode.setVisibility(View.GONE);
                photoUploadProgressMode.setVisibility(View.GONE);
                userImage.setVisibility(View.GONE);
                break;
            default:
                throw new IllegalArgumentException("Invalid MessageCommenter mode.");
        }
        // An unknown value has already thrown by here, so the stored mode stays unchanged in that
        // case.
        this.mode = mode;
    }

/**
 * Static helper that forwards to notifyFocusGrabbed; grabFocus calls it from its posted Runnable.
 */
public static void runFocusGrabbed(final MessageCommenter messageCommenter) {
        messageCommenter.notifyFocusGrabbed();
    }

    public void postComment() {
        // With no listener set nothing happens: focus is not grabbed and the controls stay
        // enabled.
        if (postCommentListener == null) {
            return;
        }

        // grabFocus runs before the controls are disabled, so in input mode the field requests
        // focus while still enabled.
        grabFocus();

        // Both controls stay disabled while the Promise is pending, which blocks a second post of
        // the same text.
        postCommentButton.setEnabled(false);
        commentField.setEnabled(false);
        // Each callback runs on the main thread and first checks getWindowToken, skipping UI work
        // once the view is no longer attached to a window.
        postCommentListener.submitComment(commentField.getText().toString())
            .onValue(new Promise.MainThreadValueCallback<Void>() {
                @Override
                public void acceptOnMain(Void value) {
                    if (MessageCommenter.this.getWindowToken() == null) {
                        return;
                    }
                    // Clearing the text fires the watcher, which leaves the post button disabled
                    // since the text is now empty.
                    commentField.setText(null);
                }
            })
            .onError(new Promise.MainThreadErrorCallback() {
                @Override
                public void rejectOnMain(String errorCode, Throwable error) {
                    if (MessageCommenter.this.getWindowToken() == null) {
                        return;
                    }
                    // On failure the text is kept and the button is re-enabled so the user can
                    // post again.
                    postCommentButton.setEnabled(true);
                }
            })
            .onCompletion(new Promise.MainThreadCompletionCallback() {
                @Override
                public void runOnMain() {
                    if (MessageCommenter.this.getWindowToken() == null) {
                        return;
                    }
                    // Runs after either outcome, re-enabling the field that postComment disabled.
                    commentField.setEnabled(true);
                }
            })
        ;
    }

    public void focusCommentField() {
        grabFocus();
    }

    public void requestImagePicker() {
        notifyImagePickerRequested();
    }

    public void updatePostButtonState(CharSequence s) {
        // Whitespace-only input counts as empty: "  " trims to "" and disables the button, while "
        // hi " trims to "hi" and enables it.
        String cmt = s.toString().trim();
        postCommentButton.setEnabled(!cmt.isEmpty());
    }

    public interface PostCommentListener {
        /**
         * The returned Promise drives the success, error and completion handling in postComment.
         */
        Promise<Void> submitComment(final String text);
    }

    public PostCommentListener postCommentListener;

    public void setOnPostCommentListener(final PostCommentListener l) {
        postCommentListener = l;
    }

    public final void notifyImagePickerRequested() {
        if (imagePickerRequestListener != null) {
            imagePickerRequestListener.onImagePickerRequested();
        }
    }

    public final void notifyFocusGrabbed() {
        if (focusGrabbedListener != null) {
            focusGrabbedListener.onFocusGrabbed();
        }
    }

    /**
     * Must run after inflate in init, since findViewById searches this view's inflated children.
     */
    public final void bindViews() {
        inputMode = findViewById(R.id.input_mode);

        noPhotoMode = findViewById(R.id.no_photo_mode);

        photoUploadProgressMode = findViewById(R.id.photo_upload_progress_mode);

        commentField = (EditText)findViewById(R.id.comment_field);

        userImage = (ImageView)findViewById(R.id.user_image);

        // noBioMessageView and the image-picker click target are the same set_profile_image_button
        // view.
        noBioMessageView = (TextView) findViewById(R.id.set_profile_image_button);

        postCommentButton = (Button)findViewById(R.id.post_comment_button);
    }

    private void onCommentFieldClicked(View v) {
        focusCommentField();
    }

    private void onSetProfileImageClicked(View v) {
        requestImagePicker();
    }

    private void onPostCommentClicked(View v) {
        postComment();

    }

    /**
     * Each click goes through a private handler to the public method for that action: image
     * picker, focus or post.
     */
    public final void setClickListeners() {
        findViewById(R.id.set_profile_image_button).setOnClickListener(
            MessageCommenter.this::onSetProfileImageClicked);

        findViewById(R.id.comment_field).setOnClickListener(
            this::onCommentFieldClicked
        );

        findViewById(R.id.post_comment_button).setOnClickListener(
            this::onPostCommentClicked
        );
    }

    @Override
    public boolean fitSystemWindows(Rect insets) {
        //Disable setting top padding from insets (explicitly set top as 0)
        insets.top=0;
        return super.fitSystemWindows(insets);
    }

    @Override
    public WindowInsets dispatchApplyWindowInsets(WindowInsets insets) {
        // Drop the top inset; WindowInsets is immutable, so keep the returned copy
        insets = insets.replaceSystemWindowInsets(insets.getSystemWindowInsetLeft(),
                                        0,
                                        insets.getSystemWindowInsetRight(),
                                        insets.getSystemWindowInsetBottom());
        return super.dispatchApplyWindowInsets(insets);
    }
}
