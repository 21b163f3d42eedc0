package com.mivevex.androix.settings;

import android.content.Context;

import com.mivevex.androix.model.YumResponse;
import com.mivevex.androix.util.Promise;

/**
 * Hands the redeemed item to the fragment on the main thread, using the context the redeem dialog
 * was opened with.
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
        fragment.showRedeemSuccess(context, result);
    }
}
