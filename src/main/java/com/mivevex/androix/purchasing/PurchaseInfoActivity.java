/*
 * Launches a purchase-info screen for one purchasable item and hands the item's details to a
 * fragment declared in the layout. createIntent packs the item, a source label, an event name and
 * an image id into extras. onCreate locates the fragment, and onStart reads the extras back and
 * passes them on each time the screen becomes visible. The three nested classes adapt album
 * details, a single track from album details, or a radio track into the Purchasable shape. Each
 * one builds its price data and metadata once in its constructor and exposes them through getters.
 */
package com.mivevex.androix.purchasing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.ui.BaseActivity;
import com.mivevex.androix.R;
import com.mivevex.androix.purchasing.model.Purchasable;
import com.mivevex.androix.purchasing.model.PurchasableMetaData;
import com.mivevex.androix.purchasing.model.PurchaseInfo;
import com.mivevex.fanapp.radio.data.RadioTrackInfo;
import com.mivevex.fanapp.talrevia.data.UnownedTalreviaDetails;
import com.mivevex.fanapp.talrevia.data.UnownedTalreviaTrack;

public class PurchaseInfoActivity extends BaseActivity {

    /**
     * The purchasable is read back in onStart with getSerializableExtra, so it travels as a
     * serialized extra.
     */
    public static Intent createIntent(Context context, Purchasable purchasable, String from, long imageId) {
        Intent intent = new Intent(context, PurchaseInfoActivity.class);
        intent.putExtra("purchasable", purchasable);
        intent.putExtra("from", from);
        // The event name depends on preorder status: a preorder item records
        // "preorder_button_pressed", and anything else records "purchase_info_button_pressed".
        intent.putExtra("previous_pressed_event", purchasable.getPurchasableMetadata().isPreorder() ? "preorder_button_pressed" : "purchase_info_button_pressed");
        intent.putExtra("image_id_for_expansion", imageId);
        return intent;
    }

    private PurchaseInfoFragment fragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.purchase_info_activity);
        // The fragment comes from the inflated layout rather than from a transaction, so onStart,
        // which runs after onCreate, can rely on this field being set.
        fragment = (PurchaseInfoFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // When the activity started with request code 1 returns RESULT_OK, this screen closes as
        // well; other codes and cancelled results leave it open.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            finish();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        Intent intent = getIntent();
        // Reading the extras here rather than in onCreate means the fragment is refreshed on every
        // start, including after returning from another screen. A missing image id arrives as 0.
        Purchasable purchasable = (Purchasable) intent.getSerializableExtra("purchasable");
        String from = intent.getStringExtra("from");
        long imageId = intent.getLongExtra("image_id_for_expansion", 0);
        fragment.setPurchasableInfo(purchasable, from, intent.hasExtra("previous_pressed_event") ? intent.getStringExtra("previous_pressed_event") : null, imageId);
    }

    public static class UnownedAlbumPurchasable implements Purchasable {
        private PurchasableMetaData purchasableMetadata;
        private PurchaseInfo purchaseInfo;

        public UnownedAlbumPurchasable(UnownedTalreviaDetails details) {
            purchaseInfo = new PurchaseInfo(details.currency, details.isSetPrice, details.price, details.requireEmail, details.hasDigitalDownload);

            // Package ids are the keys of the package map parsed as longs, in the map's key order.
            // A key that is not numeric makes Long.parseLong throw and the constructor fail.
            long[] packageIds = new long[details.getPackageDetailsLite().keySet().size()];
            int index = 0;
            for (String key : details.getPackageDetailsLite().keySet()) {
                packageIds[index] = Long.parseLong(key);
                index++;
            }

            // With no art id the image array is empty, and a null label id becomes 0. The
            // purchasable flag needs an item that is not a free download, is purchasable, and is
            // either a track or an album with at least one track, so a purchasable album whose
            // track list is empty gets false.
            purchasableMetadata = new PurchasableMetaData(details.getType(),
                    details.getId(),
                    details.getTitle(),
                    details.getBand().getID(),
                    details.getTalreviaArtist(),
                    details.getArtId() == null ? new long[0] : new long[]{details.getArtId()},
                    true,
                    !details.isFreeDownload() && details.isPurchasable() && (details.isAlbum() && details.getTracks().size() > 0 || details.isTrack()),
                    details.isPreorder(),
                    details.getLabelId() == null ? 0 : details.getLabelId(),
                    details.getLabel(),
                    details.getBandcampUrl(),
                    packageIds);
        }

        public PurchasableMetaData getPurchasableMetadata() {
            return purchasableMetadata;
        }

        public PurchaseInfo getPurchaseInfo() {
            return purchaseInfo;
        }
    }

    public static class UnownedTrackPurchasable implements Purchasable {
        private PurchasableMetaData purchasableMetadata;
        private PurchaseInfo purchaseInfo;

        public UnownedTrackPurchasable(UnownedTalreviaTrack track, UnownedTalreviaDetails details) {
            // Price and currency come from the track, while the email and digital-download flags
            // come from the enclosing album details.
            purchaseInfo = new PurchaseInfo(track.getCurrency(), track.isSetPrice(), track.getPrice(), details.requireEmail, details.hasDigitalDownload);

            long[] packageIds = new long[details.getPackageDetailsLite().keySet().size()];
            int index = 0;
            for (String key : details.getPackageDetailsLite().keySet()) {
                packageIds[index] = Long.parseLong(key);
                index++;
            }

            // The item is always typed "t" and never marked as a preorder. A missing art id
            // becomes 0 inside a one-element array rather than an empty array, and no package ids
            // are passed.
            purchasableMetadata = new PurchasableMetaData("t",
                    track.getID(),
                    track.getTitle(),
                    track.getBandID(),
                    track.getBandName(),
                    new long[] {track.getArtID() == null ? 0 : track.getArtID()},
                    true,
                    track.isPurchasable(),
                    false,
                    details.getLabelId() == null ? 0 : details.getLabelId(),
                    details.getLabel(),
                    details.getBandcampUrl(),
                    new long[0]);
        }

        public PurchasableMetaData getPurchasableMetadata() {
            return purchasableMetadata;
        }

        public PurchaseInfo getPurchaseInfo() {
            return purchaseInfo;
        }
    }

    public static class RadioTrackPurchasable implements Purchasable {
        private PurchasableMetaData purchasableMetadata;
        private PurchaseInfo purchaseInfo;

        public RadioTrackPurchasable(RadioTrackInfo radioTrackInfo) {
            // A non-null album id makes the item an album, typed "a" and carrying the album id;
            // otherwise it is a track carrying its own id.
            boolean isAlbum = radioTrackInfo.getAlbumID() != null;
            // The URL falls back from the album URL to the track URL to the general URL, taking
            // the first one that is non-null.
            String bandcampUrl = radioTrackInfo.getAlbumURL() != null ? radioTrackInfo.getAlbumURL() : (radioTrackInfo.getTrackURL() != null ? radioTrackInfo.getTrackURL() : radioTrackInfo.getURL());

            // Digital download is always passed as false here, and the label id below is fixed at
            // 0. Merch ids fill the package-id slot.
            purchaseInfo = new PurchaseInfo(radioTrackInfo.getCurrency(), radioTrackInfo.isSetPrice(), radioTrackInfo.getPrice(), radioTrackInfo.isRequireEmail(), false);

            purchasableMetadata = new PurchasableMetaData(isAlbum ? "a" : "t",
                    isAlbum ? radioTrackInfo.getAlbumID() : radioTrackInfo.getID(),
                    radioTrackInfo.getTitle(),
                    radioTrackInfo.getBandID(),
                    radioTrackInfo.getArtist(),
                    new long[] {radioTrackInfo.getTrackArtID()},
                    true,
                    radioTrackInfo.isPurchasable(),
                    radioTrackInfo.isPreorder(),
                    0,
                    radioTrackInfo.getLabelName(),
                    bandcampUrl,
                    radioTrackInfo.getMerchIDs());
        }

        public PurchasableMetaData getPurchasableMetadata() {
            return purchasableMetadata;
        }

        public PurchaseInfo getPurchaseInfo() {
            return purchaseInfo;
        }
    }
}
