/*
 * A toggle button that follows or unfollows a Followable through its controller, showing an
 * icon-plus-text label for each state. setFollowable binds the entity, builds the on and off
 * labels, and calls refreshState, which asks the controller for the current state and sets the
 * checked state, colour and enabled flag. User toggles reach onCheckedChanged, which calls follow
 * or unfollow, optionally after a confirm dialog, and the checked state is reverted if the request
 * fails. Programmatic setChecked calls are wrapped in suppressListener so they recolour without
 * starting a request, and FollowOrigin notifications from FollowController.followControllers
 * trigger refreshState on the main thread.
 */
package com.mivevex.androix.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;

import androidx.core.content.ContextCompat;
import services.AppServices;
import app.stats.StatsController;

import com.mivevex.androix.R;
import com.mivevex.androix.band.model.BandBasic;
import com.mivevex.androix.controller.FollowController;
import com.mivevex.androix.util.Promise;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;

import java.util.Observable;
import java.util.Observer;

/**
 * Implements a custom {@link ToggleButton} with pre-built On/Off {@link ImageSpan} text for use with fan follow buttons
 */
public class FollowButton extends ToggleButton implements CompoundButton.OnCheckedChangeListener, Observer {
    // Boolean to suppress listener when auto-check data bound
    public boolean suppressListener = false;

    /**
     * Set by the first refreshState result that gets past the early return. Once it is true, later
     * non-null results return right after setting the checked state and skip the enable and colour
     * updates.
     */
    public boolean syncing;

    /**
     * Bound by setFollowable and null until then. onCheckedChanged and refreshState do no request
     * work while it is null.
     */
    public FollowController.Followable followable;
    /**
     * Taken from followable.getController() in setFollowable and queried by refreshState. follow
     * and unfollow fetch the controller from followable again instead of using this field.
     */
    public FollowController<FollowController.Followable> controller;

    /**
     * Drawn as an ImageSpan over the first padding space of the off label; followingIcon plays the
     * same role in the on label.
     */
    public Drawable followIcon;
    public Drawable followingIcon;

    // templates are set via attrs (or defaulted, if not set)
    public String followTemplate;
    /**
     * Texts in which {{name}} is replaced by the followable's name. useLowercaseTemplates
     * overwrites both, including values that came from attributes.
     */
    public String unfollowTemplate;
    /**
     * Optional event names recorded through StatsController after a successful follow or unfollow.
     * Null skips the recording.
     */
    public String followTrackingTag;
    public String unfollowTrackingTag;
    public boolean useLowercaseTemplates = false;

    /**
     * When true, unchecking opens a confirm dialog before unfollow runs. It is false unless
     * setShouldConfirmUnfollow changes it.
     */
    public boolean shouldConfirmUnfollow;
    /**
     * onColor is the text colour while checked, and offColor while unchecked.
     */
    public int onColor;
    public int offColor;

    /**
     * Attributes load before initView, so the templates, colours and icons exist before the
     * checked listener is installed.
     */
    public FollowButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs);
        initView();
    }

    /**
     * These static accessors take the button explicitly and are called from the anonymous
     * callbacks with FollowButton.this. The setters return the value they were given.
     */
    public static int getOnColor(FollowButton button) {
        return button.onColor;
    }

    public static boolean setSuppressListener(FollowButton button, boolean suppressListener) {
        button.suppressListener = suppressListener;
        return suppressListener;
    }

    public static boolean isSyncing(FollowButton button) {
        return button.syncing;
    }

    public static boolean setSyncing(FollowButton button, boolean syncing) {
        button.syncing = syncing;
        return syncing;
    }

    public static FollowController.Followable getFollowable(FollowButton button) {
        return button.followable;
    }

    public static int getOffColor(FollowButton button) {
        return button.offColor;
    }

    public static String getFollowTrackingTag(FollowButton button) {
        return button.followTrackingTag;
    }

    public static String getUnfollowTrackingTag(FollowButton button) {
        return button.unfollowTrackingTag;
    }

    /**
     * Picks the lowercase or regular template resource. It is used when no template attribute is
     * set, and by useLowercaseTemplates.
     */
    private String getFollowTemplate() {
        return getResources().getString(useLowercaseTemplates ? R.string.follow_template_lowercase : R.string.follow_template);
    }

    private String getUnfollowTemplate() {
        return getResources().getString(useLowercaseTemplates ? R.string.unfollow_template_lowercase : R.string.unfollow_template);
    }

    /**
     * Builds the unchecked label from two leading spaces plus the follow text. The first space is
     * then covered by the icon, so the second space separates icon and text. For example, with a
     * template "Follow {{name}}" and name "Ann", the text is "  Follow Ann" before the span goes
     * on.
     */
    public CharSequence getTextOffContent() {
        // create a string builder w/ an image span of our follow icon plus the localized and user-formatted follow prompt
        // note: always pad on left for formatting.
        Spannable sb = new SpannableString("  " + getResources().getString(useLowercaseTemplates ? R.string.follow_lowercase : R.string.follow));
        // A null or empty name keeps the plain follow label.
        if (followable != null && !TextUtils.isEmpty(followable.getName())) {
            sb = new SpannableString("  " + followTemplate.replace("{{name}}", followable.getName()));
        }

        ImageSpan span;
        // A BitmapDrawable is wrapped through its bitmap and the context. Any other drawable gets
        // explicit bounds first, because ImageSpan sizes a drawable from its bounds.
        if (followIcon instanceof BitmapDrawable) {
            span = new ImageSpan(getContext(), ((BitmapDrawable)followIcon).getBitmap(), ImageSpan.ALIGN_BASELINE);
        } else {
            followIcon.setBounds(0, 0, followIcon.getIntrinsicWidth(), followIcon.getMinimumHeight());
            span = new ImageSpan(followIcon, ImageSpan.ALIGN_BASELINE);
        }
        // The span covers index 0 to 1, which is the first padding space.
        sb.setSpan(span, 0, 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        // Lets the followable apply its own changes to the finished text.
        followable.postProcessFollowText(sb);

        return sb;
    }

    /**
     * Builds the checked label the same way as getTextOffContent, using the following icon and the
     * unfollow texts.
     */
    public CharSequence getTextOnContent() {
        // create a string builder w/ an image span of our following icon plus the localized and user-formatted following prompt
        // note: always pad on left for formatting.
        Spannable sb = new SpannableString("  " + getResources().getString(useLowercaseTemplates ? R.string.unfollow_lowercase : R.string.unfollow));
        // A subscribed BandBasic shows the subscribed string instead of the name template. Other
        // followables with a non-null name, even an empty one, use unfollowTemplate.
        if (followable instanceof BandBasic && AppServices.subscriptions().isSubscribedToBand(followable.getID())) {
            if (AppServices.subscriptions().isSubscribedToBand(followable.getID())) {
                sb = new SpannableString("  " + getResources().getString(R.string.subscribed));
            }
        } else if (followable != null && followable.getName() != null) {
            sb = new SpannableString("  " + unfollowTemplate.replace("{{name}}", followable.getName()));
        }

        ImageSpan span;
        if (followingIcon instanceof BitmapDrawable) {
            span = new ImageSpan(getContext(), ((BitmapDrawable)followingIcon).getBitmap(), ImageSpan.ALIGN_BASELINE);
        } else {
            followingIcon.setBounds(0, 0, followingIcon.getIntrinsicWidth(), followingIcon.getMinimumHeight());
            span = new ImageSpan(followingIcon, ImageSpan.ALIGN_BASELINE);
        }
        sb.setSpan(span, 0, 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        followable.postProcessFollowText(sb);
        return sb;
    }

    /**
     * Starts a follow request through the followable's controller and passes this button to it.
     * The success callback runs on the main thread, shows the controller's follow prompt, and then
     * records followTrackingTag if it is set.
     */
    public final void follow() {
        this.followable.getController().follow(this.followable, this, false)
            .onValue(new Promise.MainThreadValueCallback<Boolean>() {
                @Override
                public void acceptOnMain(Boolean value) {
                    // If we successfully follow, prompt user if they want to enable notifications
                    getFollowable(FollowButton.this).getController().showFollowPrompt(getContext(), getFollowable(FollowButton.this));
                    if (getFollowTrackingTag(FollowButton.this) != null) {
                        StatsController.getInstance().recordEvent(getFollowTrackingTag(FollowButton.this));
                    }
                }
            })
            .onError(new Promise.MainThreadErrorCallback() {
                @Override
                public void rejectOnMain(String description, Throwable cause) {
                    // We experienced a follow failure, update the display of the follow button back to "unfollowed" state
                    setSuppressListener(FollowButton.this, true);
                    setChecked(false);
                    setTextColor(getOffColor(FollowButton.this));
                    setSuppressListener(FollowButton.this, false);
                }
            });
    }

    /**
     * Starts an unfollow request. Its success callback is a plain ValueCallback rather than a
     * main-thread one and only records unfollowTrackingTag; failure restores the checked state and
     * on colour under suppression.
     */
    public final void unfollow() {
        this.followable.getController().unfollow(this.followable)
            .onValue(new Promise.ValueCallback<Boolean>() {
                @Override
                public void accept(Boolean value) {
                    // If we successfully unfollow, record the appropriate event if needed
                    if (getUnfollowTrackingTag(FollowButton.this) != null) {
                        StatsController.getInstance().recordEvent(getUnfollowTrackingTag(FollowButton.this));
                    }
                }
            })
            .onError(new Promise.MainThreadErrorCallback() {
                @Override
                public void rejectOnMain(String description, Throwable cause) {
                    // We experienced an unfollow failure, update the display of the follow button back to "followed" state
                    setSuppressListener(FollowButton.this, true);
                    setChecked(true);
                    setTextColor(getOnColor(FollowButton.this));
                    setSuppressListener(FollowButton.this, false);
                }
            });
    }

    public void initView() {
        // Show the checked version of the button in the layout editor
        if (isInEditMode()) {
            setChecked(true);
        }

        setOnCheckedChangeListener(this);
        setElevation(0f);
    }

    public void loadAttributes(Context context, AttributeSet attrs) {
        // Attribute indexes are 0 off colour, 1 follow icon, 2 follow template, 3 on colour, 4
        // following icon and 5 unfollow template. Each falls back to a resource when absent.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FollowButtonAttrs, 0, 0);
        this.followTemplate = a.getString(2);
        if (this.followTemplate == null) {
            this.followTemplate = getFollowTemplate();
        }
        this.unfollowTemplate = a.getString(5);
        if (this.unfollowTemplate == null) {
            this.unfollowTemplate = getUnfollowTemplate();
        }
        this.offColor = a.getColor(0, ContextCompat.getColor(context, R.color.toggle_on));
        this.onColor = a.getColor(3, ContextCompat.getColor(context, R.color.shared_white));

        this.followIcon = a.getDrawable(1);
        if (this.followIcon == null) {
            this.followIcon = ContextCompat.getDrawable(context, R.drawable.follow_plus);
        }
        this.followingIcon = a.getDrawable(4);
        if (this.followingIcon == null) {
            this.followingIcon = ContextCompat.getDrawable(context, R.drawable.following_check);
        }
        a.recycle();

        // Registers for follow-change notifications at construction. onAttachedToWindow registers
        // again and onDetachedFromWindow removes the registration.
        FollowController.followControllers.addObserver(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        FollowController.followControllers.addObserver(this);
        // Catches up on changes reported while detached.
        refreshState();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops update calls while the view is detached.
        FollowController.followControllers.deleteObserver(this);
        super.onDetachedFromWindow();
    }

    /**
     * Either tag may be null, which skips recording that event.
     */
    public void setTrackingTags(String followTag, String unfollowTag) {
        this.followTrackingTag = followTag;
        this.unfollowTrackingTag = unfollowTag;
    }

    /**
     * Asks the controller whether the followable is followed and applies the answer on the main
     * thread.
     */
    public void refreshState() {
        // Returns without work if no follow icon is set, or before setFollowable has bound both a
        // followable and a controller.
        if (this.followIcon == null) {
            return;
        }

        if (this.followable == null || this.controller == null) {
            return;
        }

        // bind the data
        this.controller.checkFollowed(this.followable)
            .onValue(new Promise.MainThreadValueCallback<Boolean>() {
                @Override
                public void acceptOnMain(Boolean isFollowed) {
                    // The checked state is set under suppression, so binding data never issues a
                    // follow or unfollow. A null result counts as unchecked.
                    setSuppressListener(FollowButton.this, true);
                    setChecked(isFollowed != null && isFollowed);
                    setSuppressListener(FollowButton.this, false);

                    // If we are already synced, don't do any fixup
                    if (isFollowed != null && FollowButton.this.isChecked() == isFollowed && isSyncing(FollowButton.this)) {
                        return;
                    }
                    // Past the early return, syncing is marked so that later matching non-null
                    // results stop before this point.
                    setSyncing(FollowButton.this, true);

                    // If followable given previously is a BandBasic, check if the band is subscribed to
                    if (getFollowable(FollowButton.this) instanceof BandBasic && AppServices.subscriptions().isSubscribedToBand(getFollowable(FollowButton.this).getID())) {
                        // The button is disabled and forced checked. Because onCheckedChanged
                        // returns at once for a disabled button, the on colour is set here
                        // directly.
                        setEnabled(false);
                        // If subscribed, update UI to reflect following subscribed band
                        setSuppressListener(FollowButton.this, true);
                        setChecked(true);
                        setSuppressListener(FollowButton.this, false);
                        setTextColor(getOnColor(FollowButton.this));
                    } else if (isFollowed != null) {
                        setEnabled(true);
                        setTextColor(!isFollowed ? getOffColor(FollowButton.this) : getOnColor(FollowButton.this));
                    } else {
                        // A null result leaves the button disabled and unchecked.
                        setEnabled(false);
                    }
                }
            })
            .onError(new Promise.MainThreadErrorCallback() {
                @Override
                public void rejectOnMain(String description, Throwable cause) {
                    // On failure the error is logged and the button shows as unfollowed, with the
                    // listener suppressed.
                    BCLog.rootLog.error(cause, description);
                    setTextColor(getOffColor(FollowButton.this));
                    setSuppressListener(FollowButton.this, true);
                    setChecked(false);
                    setSuppressListener(FollowButton.this, false);
                }
            });
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        // A disabled button ignores checked changes entirely, including the recolour below.
        if (!isEnabled()) {
            return;
        }

        // A user press while offline shows the offline alert and flips the state back without
        // sending a request.
        if (button.isPressed() && !Platform.getNetwork().isOnline()) {
            AppServices.alerts().showOfflineAlert(getContext());
            setChecked(!isChecked);
            return;
        }

        // Colour follows the new state before the suppression check, so programmatic changes still
        // recolour.
        setTextColor(!isChecked ? this.offColor : this.onColor);

        if (suppressListener) {
            return;
        }

        // Prevent null-pointer exceptions if followable is not yet bound
        if (followable == null) {
            return;
        }

        // Don't allow followable to change states in edit mode
        if (isInEditMode()) {
            // Edit mode flips the state back and never issues a request.
            setChecked(!isChecked);
            return;
        }

        // Checking follows. Unchecking unfollows, going through a confirm dialog titled with the
        // followable's name when shouldConfirmUnfollow is set.
        if (isChecked) {
            follow();
        } else {
            if (this.shouldConfirmUnfollow) {
                // Confirm that the user wants to unfollow this entity
                new AlertDialog.Builder(getContext())
                        .setTitle(followable.getName())
                        .setPositiveButton(R.string.unfollow_literal_caps, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                unfollow();
                            }
                        })
                        .setNegativeButton(R.string.cancel_capital, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                // Dismissing from the negative button does not fire the cancel
                                // listener. So both this path and onCancel restore the checked
                                // state under suppression, and no follow request is sent.
                                setSuppressListener(FollowButton.this, true);
                                setChecked(true);
                                setSuppressListener(FollowButton.this, false);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                setSuppressListener(FollowButton.this, true);
                                setChecked(true);
                                setSuppressListener(FollowButton.this, false);
                            }
                        })
                        .show();
            } else {
                unfollow();
            }
        }
    }

    /**
     * Switches to the lowercase templates, replacing any templates from attributes. Labels are
     * built in setFollowable, so this must run before it for the change to show.
     */
    public void useLowercaseTemplates() {
        this.useLowercaseTemplates = true;
        this.followTemplate = getFollowTemplate();
        this.unfollowTemplate = getUnfollowTemplate();
    }

    /**
     * f must be non-null, because its controller is read at once. The labels are built before
     * refreshState, so the on and off text exists when the checked state is set.
     */
    public void setFollowable(FollowController.Followable f) {
        this.followable = f;
        this.controller = f.getController();
        setTextOn(getTextOnContent());
        setTextOff(getTextOffContent());
        refreshState();
    }

    public void setShouldConfirmUnfollow(boolean shouldConfirmUnfollow) {
        this.shouldConfirmUnfollow = shouldConfirmUnfollow;
    }

    @Override
    public void update(Observable observable, Object data) {
        // Only FollowOrigin notifications trigger a refresh; any other data is ignored.
        if (data instanceof FollowController.FollowOrigin) {
            // Refreshes directly when already on the main thread. Otherwise it posts the call, so
            // refreshState always starts on the main thread.
            if (Looper.getMainLooper().equals(Looper.myLooper())) {
                refreshState();
            } else {
                post(new Runnable() {
                    @Override
                    public void run() {
                        refreshState();
                    }
                });
            }
        }
    }
}
