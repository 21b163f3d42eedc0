/*
 * Prepares a download of a purchasable item and lets the user pick a format before opening that
 * format's URL. onCreate binds the views and calls loadPurchasable. That method shows the item's
 * image and text and asks the download controller for download info, adding email, country and
 * postal code when the purchase requires an email. When the promise settles on the main thread, it
 * switches between the progress, details and error panels. showDownloadFormats picks an initial
 * format and wires a chooser dialog backed by FormatListAdapter. The chosen format is held in
 * selectedFormat, which startDownload reads and also stores as the preferred format for next time.
 */
package com.mivevex.androix.purchasing;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.ui.BaseActivity;
import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;
import com.mivevex.androix.imager.model.Artwork;
import com.mivevex.androix.imager.model.Image;
import com.mivevex.androix.purchasing.model.DownloadInfo;
import com.mivevex.androix.purchasing.model.Purchasable;
import com.mivevex.androix.purchasing.model.PurchasableMetaData;
import com.mivevex.androix.util.Promise;
import androidx.core.content.ContextCompat;
import services.AppServices;

import java.lang.ref.WeakReference;
import java.util.List;

public class ThanksForNothingActivity extends BaseActivity {

    private FanApp app;

    private ImageView itemImage;
    private TextView titleText;
    private TextView subtitleText;
    private TextView detailsText;
    private View formatContainer;
    private TextView formatText;
    private Button downloadButton;
    private View helpLink;

    /**
     * Set by showDownloadFormats and by the format dialog; it stays null when no format is
     * available.
     */
    private DownloadInfo.Format selectedFormat;
    private View preparingProgress;
    private View downloadDetailsView;
    private View errorContainer;

    /**
     * Read from the intent's "purchasable" extra in loadPurchasable; both the view binding and the
     * download request depend on it.
     */
    private Purchasable purchasable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (FanApp) getApplicationContext();
        setContentView(R.layout.purchase_flow_activity_nyp0_download);

        setSupportActionBar((Toolbar)findViewById(R.id.toolbar));
        AppServices.getUiController().setupActionBarById(this, R.layout.action_bar_text, R.string.purchase_flow_title_download);

        itemImage = (ImageView) findViewById(R.id.item_image);
        titleText = (TextView) findViewById(R.id.title);
        subtitleText = (TextView)findViewById(R.id.subtitle);
        detailsText = (TextView)findViewById(R.id.details);
        formatContainer = findViewById(R.id.download_format_container);
        formatText = (TextView)findViewById(R.id.download_format_text);
        downloadButton = (Button)findViewById(R.id.download_button);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDownload(v);
            }
        });
        helpLink = findViewById(R.id.download_help);
        helpLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDownloadHelp(v);
            }
        });

        preparingProgress = findViewById(R.id.download_preparing_progress);
        downloadDetailsView = findViewById(R.id.download_details);
        errorContainer = findViewById(R.id.error_container);

        loadPurchasable(getIntent());
    }

    private void loadPurchasable(Intent intent) {
        purchasable = (Purchasable) intent.getSerializableExtra("purchasable");
        // Only the progress panel is visible until the promise settles. The value callback then
        // shows the details, and the error callback shows the error panel.
        preparingProgress.setVisibility(View.VISIBLE);
        downloadDetailsView.setVisibility(View.GONE);
        errorContainer.setVisibility(View.GONE);
        bindPurchasableDetails();

        Promise<DownloadInfo> promise = null;
        // Purchases that require an email send the email, country and postal code from the intent
        // extras along with the request.
        if (purchasable.getPurchaseInfo().requiresEmail()) {
            String email = intent.getStringExtra("email");
            String country = intent.getStringExtra("country");
            String postal = intent.getStringExtra("postal_code");
            promise = AppServices.getDownloadController().requestDownloadWithEmail(purchasable, email, country, postal);
        } else {
            promise = AppServices.getDownloadController().requestDownload(purchasable);
        }

        // Both callbacks run on the main thread, so they can update views directly.
        promise.onValue(new Promise.MainThreadValueCallback<DownloadInfo>() {
            @Override
            public void acceptOnMain(DownloadInfo downloadInfo) {
                preparingProgress.setVisibility(View.GONE);
                downloadDetailsView.setVisibility(View.VISIBLE);
                errorContainer.setVisibility(View.GONE);
                showDownloadFormats(downloadInfo);
            }
        })
        .onError(new Promise.MainThreadErrorCallback() {
            @Override
            public void rejectOnMain(String message, Throwable cause) {
                preparingProgress.setVisibility(View.GONE);
                downloadDetailsView.setVisibility(View.GONE);
                errorContainer.setVisibility(View.VISIBLE);
            }
        });
    }

    private void startDownload(View v) {
        // When offline, an alert is shown instead of opening anything, and the preferred format is
        // left unchanged.
        if (online) {
            // Saving the format name makes showDownloadFormats try the same format first next
            // time.
            AppServices.getPreferences().setLastDownloadFormat(selectedFormat.getName());
            AppServices.getUiController().openUrl(v.getContext(), selectedFormat.getURL());
        } else {
            AppServices.getUiController().showOfflineAlert(v.getContext());
        }
    }

    private void openDownloadHelp(View v) {
        if (online) {
            AppServices.getUiController().openUrl(v.getContext(), "https://music.example/faq_downloading");
        } else {
            AppServices.getUiController().showOfflineAlert(v.getContext());
        }
    }    

    private void bindPurchasableDetails() {
        PurchasableMetaData metaData = purchasable.getPurchasableMetadata();

        // Only the first image id is shown. Art ids and merch image ids go through different
        // loaders, and an item with no ids gets a bordered placeholder.
        if (metaData.getImageIds().length > 0) {
            if (metaData.imagesAreArt()) {
                Artwork.loadIntoPurchasingImage(itemImage, metaData.getImageIds()[0]);
            } else {
                Image.loadMerchIntoPurchasingImage(itemImage, metaData.getImageIds()[0]);
            }
        } else {
            itemImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.image_border));
        }

        titleText.setText(metaData.getTitle());
        subtitleText.setText(getString(R.string.purchase_flow_by_artist, metaData.getArtist()));
        detailsText.setText(metaData.isAlbum() ? R.string.digital_album : R.string.digital_track);
    }

    private void showDownloadFormats(final DownloadInfo info) {
        // The format choice falls back in order: the last used format by name, then the first
        // standard format, then the first extra format. For example, with no saved preference, no
        // standard formats and one extra format, the extra format is selected.
        DownloadInfo.Format format = info.getFormat(AppServices.getPreferences().getLastDownloadFormat());
        if (format == null && !info.getFormats(false).isEmpty()) {
            format = info.getFormats(false).get(0);
        }
        if (format == null && !info.getFormats(true).isEmpty()) {
            format = info.getFormats(true).get(0);
        }

        // Having no format at all is treated as an error: the details panel is replaced by the
        // error panel and no chooser is wired.
        if (format == null) {
            downloadDetailsView.setVisibility(View.GONE);
            errorContainer.setVisibility(View.VISIBLE);
            return;
        }

        selectedFormat = format;

        formatText.setText(getString(R.string.nyp0_download_format, format.getDescription(), format.getSize()));

        formatContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                // A new adapter is built on each tap from the same DownloadInfo.
                final FormatListAdapter adapter = new FormatListAdapter(info, v.getContext());
                int checked = -1;
                // isEnabled is tested first so that getItem is never asked about a label row. The
                // match is by reference; if none is found, checked stays -1 and no row starts out
                // selected.
                for (int i = 0; i < adapter.getCount(); i++) {
                    if (adapter.isEnabled(i) && adapter.getItem(i) == selectedFormat) {
                        checked = i;
                        break;
                    }
                }
                builder.setSingleChoiceItems(adapter, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is a list position; label rows are not enabled, so it maps to a
                        // format through getItem.
                        selectedFormat = adapter.getItem(which);
                        formatText.setText(getString(R.string.nyp0_download_format, selectedFormat.getDescription(), selectedFormat.getSize()));
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        });
    }

    // Rows 0 and standardFormats.size() + 1 are section labels; the others are formats.
    public static class FormatListAdapter extends BaseAdapter {

        /**
         * Standard formats fill rows 1 to S and extra formats fill rows S + 2 onward, where S is
         * the size of the standard list.
         */
        private final List<DownloadInfo.Format> standardFormats;
        private final List<DownloadInfo.Format> extraFormats;
        /**
         * The context is held weakly so the adapter does not keep it alive; getView skips binding
         * text once it has been cleared.
         */
        private final WeakReference<Context> contextRef;
        private final LayoutInflater inflater;

        public FormatListAdapter(DownloadInfo info, Context context) {
            standardFormats = info.getFormats(false);
            extraFormats = info.getFormats(true);
            contextRef = new WeakReference<>(context);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getViewTypeCount() {
            // Two view types, label and format, let the list recycle each row only into a row of
            // its own layout.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
           return (position == 0 || position == standardFormats.size() + 1) ? 0 : 1;
        }

        @Override
        public boolean isEnabled(int position) {
            return position != 0 && position != standardFormats.size() + 1;
        }

        @Override
        public int getCount() {
            // The two extra rows are the section labels; for 3 standard and 2 extra formats the
            // count is 7.
            return standardFormats.size() + extraFormats.size() + 2;
        }

        @Override
        public DownloadInfo.Format getItem(int position) {
            // Positions after the standard block are shifted by the standard count plus both
            // labels. With 3 standard formats, position 5 maps to extras index 0 and position 2
            // maps to standard index 1.
            if (position > standardFormats.size()) {
                return extraFormats.get(position - standardFormats.size() - 2);
            } else {
                return standardFormats.get(position - 1);
            }
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = contextRef.get();

            // Label rows show the first heading at position 0 and the second heading at position S
            // + 1.
            if (position == 0 || position == standardFormats.size() + 1) {
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.download_format_label_item, parent, false);
                }

                ((TextView)convertView).setText(position == 0 ? R.string.download_format_label_jocks : R.string.download_format_label_nerds);
            } else {
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.download_format_item, parent, false);
                }

                DownloadInfo.Format format = getItem(position);
                // Without a context, the inflated or recycled row is returned with whatever text
                // it last held.
                if (context == null) {
                    return convertView;
                }

                ((TextView)convertView).setText(context.getString(R.string.nyp0_download_format, format.getDescription(), format.getSize()));
            }

            return convertView;
        }
    }
}
