/*
 * Shows an offline message with a downloads prompt that opens the fan collection. It keeps the
 * most recent instance in a static field, so showOfflineDialog can show the offline alert without
 * a view reference. Inflation and each attach set the field, and detaching clears it only if it
 * still points at that view.
 */
package com.mivevex.androix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.auth.LoginController;
import services.AppServices;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;
import com.mivevex.shared.platform.Platform;

public class OfflineMessageView extends LinearLayout {

    /**
     * This static field is shared by all instances and holds the most recently inflated or attached
     * view, and is cleared when that view is detached from its window.
     * showOfflineDialog needs at least one instance to be inflated and attached.
     */
    public static View messageView;

    /**
     * The prompt is hidden when no user is logged in; this check runs once, at inflation.
     */
    public static void setupDownloadsPrompt(View messageView) {
        TextView downloadsPrompt = messageView.findViewById(R.id.offline_message_downloads_prompt);
        downloadsPrompt.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FanApp.getInstance().openCollectionFans();
            }
        });
        if (!LoginController.isLoggedIn()) {
            downloadsPrompt.setVisibility(GONE);
        }
    }

    /**
     * Does nothing while online or when no instance is set.
     */
    public static void showOfflineDialog() {
        View view = messageView;
        if (view != null && !Platform.getNetwork().isOnline()) {
            AppServices.alerts().showOfflineAlert(view.getContext());
        }
    }

    public OfflineMessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateMessage();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        messageView = this;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (messageView == this) {
            messageView = null;
        }
    }

    public void inflateMessage() {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true, inflate returns this view itself. The static field therefore
        // holds this instance, and the prompt is looked up among its children.
        messageView = inflater.inflate(R.layout.offline_message, this, true);

        setupDownloadsPrompt(messageView);
    }
}
