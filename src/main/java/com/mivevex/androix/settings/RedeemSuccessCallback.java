package com.mivevex.androix.settings;

import android.content.Context;

import com.mivevex.androix.model.YumResponse;
import com.mivevex.androix.util.Promise;

import app.api.collection.BandCache;

/**
 * Brings the redeemed item into the app's collection through the collection sync, then hands it
 * to the fragment on the main thread, using the context the redeem dialog was opened with.
 */
public class RedeemSuccessCallback extends Promise.MainThreadValueCallback<YumResponse> {
    private final SettingsFragment fragment;
    private final Context context;

    public RedeemSuccessCallback(SettingsFragment fragment, Context context) {
        this.fragment = fragment;
        this.context = context;
    }

    @Override
    public void acceptOnMain(YumResponse result) {
        BandCache.getInstance().sync(error -> fragment.showRedeemSuccess(context, result));
    }
}
