package com.mivevex.androix.shared;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * WebView set up for the store's own pages (card form, legal pages): their scripts run, may keep
 * DOM storage, and talk back through the interfaces the screens add.
 */
public class BCWebView extends WebView {

    @SuppressLint("SetJavaScriptEnabled")
    public BCWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // The pages are sized for phones; no pinch zoom.
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
    }
}
