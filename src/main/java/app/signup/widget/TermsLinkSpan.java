package app.signup.widget;

import android.view.View;

import com.mivevex.androix.R;
import com.mivevex.androix.support.LegalWebviewActivity2;

import services.AppServices;

/**
 * The link in the "I accept the terms" label: opens the terms of service page.
 */
public class TermsLinkSpan implements View.OnClickListener {

    @Override
    public void onClick(View widget) {
        LegalWebviewActivity2.start(widget.getContext(), R.string.terms_of_service_activity_title, AppServices.legalLinks().termsOfServiceUrl());
    }
}
