package com.mivevex.androix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import services.AppServices;

import com.mivevex.androix.R;
import com.mivevex.androix.support.LegalWebviewActivity2;

public class LegalListFooter extends LinearLayout {
    public LegalListFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout();
    }

    private void onTermsClicked(View v) {
        openTermsOfService();
    }

    private void onPrivacyClicked(View v) {
        openPrivacyPolicy(v);
    }

    private void onCopyrightClicked(View v) {
        openCopyrightPolicy();
    }

    /**
     * Needs the inflated layout to contain all three button ids. Rebinding on a later attach
     * replaces the earlier listeners.
     */
    public final void bindClickListeners() {
        findViewById(R.id.terms_of_use_button).setOnClickListener(v -> onTermsClicked(v));
        findViewById(R.id.privacy_button).setOnClickListener(v -> onPrivacyClicked(v));
        findViewById(R.id.copyright_policy_button).setOnClickListener(v -> onCopyrightClicked(v));
    }

    /**
     * Inflating with attachToRoot true adds the layout's views as children of this view, where
     * bindClickListeners then finds them.
     */
    public void inflateLayout() {
        // ensure we always use a horizontal alignment for this container
        setOrientation(HORIZONTAL);

        // inflate the inner container
        LayoutInflater.from(getContext()).inflate(R.layout.legal_list_footer, this, true);
    }

    public void openCopyrightPolicy() {
        LegalWebviewActivity2.start(getContext(), R.string.copyright_policy_activity_title, AppServices.legalLinks().copyrightPolicyUrl());
    }

    /**
     * The view argument is not used.
     */
    public void openPrivacyPolicy(@SuppressWarnings("UNUSED_PARAM") View v) {
        LegalWebviewActivity2.start(getContext(), R.string.privacy_policy_activity_title, AppServices.legalLinks().privacyPolicyUrl());
    }

    public void openTermsOfService() {
        LegalWebviewActivity2.start(getContext(), R.string.terms_of_service_activity_title, AppServices.legalLinks().termsOfServiceUrl());
    }


    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Listeners are set on every attach, after the constructor has already inflated the
        // buttons.
        bindClickListeners();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }
}
