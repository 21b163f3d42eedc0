package banner.imagepicker;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.mivevex.androix.R;
import com.mivevex.androix.imager.model.Image;
import com.mivevex.androix.settings.model.PrecannedBanner;
import com.mivevex.shared.util.BCLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import androidx.fragment.app.DialogFragment;

/**
 * Dialog offering the banner image options (remove image, take photo, choose existing image)
 * followed by a list of precanned banners to pick from.
 */
public class BannerImagePickerDialog extends DialogFragment implements DialogInterface.OnClickListener {

    /**
     * Key for custom label string resource for dialog title bar.
     */
    private static final String KEY_TITLE_LABEL = "com.mivevex.androix.title";
    /**
     * Key for configuration of precanned bitmaps that the user may pick from
     */
    private static final String KEY_PRECANNED_OPTIONS = "com.mivevex.androix.precanned_options";
    /**
     * Key for a custom label string resource for a delete image option.
     */
    private static final String KEY_DELETE_LABEL = "com.mivevex.androix.delete_image";
    /**
     * Key for a custom label string resource for a take photo option.
     */
    private static final String KEY_TAKE_PHOTO_LABEL = "com.mivevex.androix.take_photo";
    /**
     * Key for a custom label string resource for a choose existing file option.
     */
    private static final String KEY_SELECT_IMAGE_LABEL = "com.mivevex.androix.select_image";
    /**
     * Key for a custom label string resource for a choose and existing precanned image option.
     */
    private static final String KEY_CHOOSE_PRECANNED_LABEL = "com.mivevex.androix.choose_precanned";

    // Identifiers of the menu options held in the options list, so that clicks and labels
    // are resolved by identifier rather than by list index.
    private static final String KEY_OPTIONS_DELETE_IMAGE = "com.mivevex.androix.delete_image";
    private static final String KEY_OPTIONS_TAKE_PHOTO = "com.mivevex.androix.take_photo";
    private static final String KEY_OPTIONS_SELECT_IMAGE = "com.mivevex.androix.select_image";
    private static final String KEY_OPTIONS_CHOOSE_PRECANNED = "com.mivevex.androix.choose_precanned";

    /**
     * Holds the option identifiers in display order, and the order sets the adapter positions.
     * With delete: 0 delete, 1 take photo, 2 select, 3 choose precanned, banners from 4. Without
     * delete the banners start at 3.
     */
    private List<String> options = new ArrayList<String>(5);
    private Listener listener;
    private PrecannedBanner[] precannedBanners;
    private int titleResId;
    private int deleteResId;
    private int takePhotoResId;
    private int selectImageResId;
    private int choosePrecannedResId;

    /**
     * The interface to receive callbacks on selection in the dialog.
     */
    public interface Listener {
        void onTakePhoto();
        void onSelectImage();
        void onDeleteImage();
        void onPrecannedSelected(PrecannedBanner precannedBanner);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Reads the fields filled in onCreate, so onCreate must have run before the dialog is built.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.DialogTheme);

        builder.setTitle(titleResId);
        // Clicks come back to onClick with the adapter position as "which", counted over options
        // first and then banners.
        builder.setAdapter(new PrecannedOptionsAdapter(precannedBanners, deleteResId, takePhotoResId, selectImageResId, choosePrecannedResId), this);

        return builder.create();
    }

    /**
     * Set the listener for selection callbacks.
     * @param listener the listener to receive callbacks
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        titleResId = args.getInt(KEY_TITLE_LABEL, R.string.settings_label_set_banner_image);

        // Without the key an empty array is used, so the adapter count and banner indexing never
        // see a missing array.
        if (args.containsKey(KEY_PRECANNED_OPTIONS)) {
            Parcelable[] parcelables = args.getParcelableArray(KEY_PRECANNED_OPTIONS);
            precannedBanners = Arrays.copyOf(parcelables, parcelables.length, PrecannedBanner[].class);
        } else {
            precannedBanners = new PrecannedBanner[0];
        }

        // A caller that passes 0 for the delete label drops the delete option entirely; the other
        // labels have no such check.
        deleteResId = args.getInt(KEY_DELETE_LABEL, R.string.shared_imagepicker_remove_image);
        takePhotoResId = args.getInt(KEY_TAKE_PHOTO_LABEL, R.string.shared_imagepicker_take_photo);
        selectImageResId =  args.getInt(KEY_SELECT_IMAGE_LABEL, R.string.shared_imagepicker_choose_existing);
        choosePrecannedResId = args.getInt(KEY_CHOOSE_PRECANNED_LABEL, R.string.choose_from_precanned_banners);

        // Delete is added only when it has a label. Because it goes first, leaving it out shifts
        // every later position down by one.
        if (deleteResId != 0) { options.add(KEY_OPTIONS_DELETE_IMAGE); }
        options.add(KEY_OPTIONS_TAKE_PHOTO);
        options.add(KEY_OPTIONS_SELECT_IMAGE);
        options.add(KEY_OPTIONS_CHOOSE_PRECANNED);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // With no listener the click is ignored and the dialog stays open.
        if (listener == null) {
            return;
        }

        // Positions below options.size() are text options; all others are precanned banners.
        if (which < options.size()) {
            String selectedOption = options.get(which);

            switch(selectedOption) {
                case KEY_OPTIONS_TAKE_PHOTO:
                    listener.onTakePhoto();
                    dialog.dismiss();
                    break;
                case KEY_OPTIONS_SELECT_IMAGE:
                    listener.onSelectImage();
                    dialog.dismiss();
                    break;
                case KEY_OPTIONS_DELETE_IMAGE:
                    listener.onDeleteImage();
                    dialog.dismiss();
                    break;
                // The choose-precanned row is a disabled header, so a click on it does nothing and
                // the dialog stays open.
                case KEY_OPTIONS_CHOOSE_PRECANNED:
                    break;
                default:
                    BCLog.uiLog.warn("unknown command selected in BannerImagePickerDialog");
                    dialog.dismiss();
                    break;
            }
        } else {
            // Positions after the options are the precanned banners
            listener.onPrecannedSelected(precannedBanners[which - options.size()]);
            dialog.dismiss();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Cleared on dismiss so the dialog stops holding the caller's listener, and clicks
        // arriving later fall into the null check in onClick.
        listener = null;
    }

    /**
     * Lists the text options first, followed by the precanned banner images.
     */
    private class PrecannedOptionsAdapter extends BaseAdapter {
        private final PrecannedBanner[] precannedBanners;
        private final int deleteLabelResId;
        private final int takePhotoLabelResId;
        private final int selectImageLabelResId;
        private final int choosePrecannedLabelResId;

        private PrecannedOptionsAdapter(PrecannedBanner[] precannedBanners, int deleteLabelResId, int takePhotoLabelResId, int selectImageLabelResId, int choosePrecannedLabelResId) {
            this.precannedBanners = precannedBanners;
            this.deleteLabelResId = deleteLabelResId;
            this.takePhotoLabelResId = takePhotoLabelResId;
            this.selectImageLabelResId = selectImageLabelResId;
            this.choosePrecannedLabelResId = choosePrecannedLabelResId;
        }

        @Override
        public int getCount() { return precannedBanners.length + options.size(); }

        @Override
        public Object getItem(int position) { return null; }

        @Override
        public long getItemId(int position) {
            // Precanned banners use their image id
            if (position >= options.size()) {
                return precannedBanners[position - options.size()].getImageId();
            }

            // Text options use their position
            return position;
        }

        @Override
        public int getViewTypeCount() { return 2; }

        @Override
        public int getItemViewType(int position) {
            if (position >= options.size()) {
                return 0;
            } else {
                return 1;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            int viewType = getItemViewType(position);
            switch(viewType) {
                case 1:
                    if (convertView == null) {
                        convertView = layoutInflater.inflate(R.layout.banner_image_picker_adapter_text_item, parent, false);
                    }

                    // The text item layout's root must be a TextView for this cast.
                    TextView textView = (TextView)(convertView);
                    // Re-enabled on every bind because a recycled row may have been the disabled
                    // header.
                    textView.setEnabled(true);
                    String selectedOption = options.get(position);
                    switch(selectedOption) {
                        case KEY_OPTIONS_TAKE_PHOTO:
                            textView.setText(takePhotoLabelResId);
                            break;
                        case KEY_OPTIONS_SELECT_IMAGE:
                            textView.setText(selectImageLabelResId);
                            break;
                        case KEY_OPTIONS_DELETE_IMAGE:
                            textView.setText(deleteLabelResId);
                            break;
                        // Covers the choose-precanned identifier, which is shown as a disabled
                        // header rather than an action.
                        default:
                            textView.setText(choosePrecannedLabelResId);
                            textView.setEnabled(false);
                            break;
                    }
                    break;
                case 0:
                    if (convertView == null) {
                        convertView = layoutInflater.inflate(R.layout.banner_image_picker_adapter_precanned, parent, false);
                    }

                    ImageView imageView = convertView.findViewById(R.id.img);
                    // The banner at this position is loaded by its image id, using the same offset
                    // as onClick.
                    Image.loadBannerImageInto(imageView, precannedBanners[position - options.size()].getImageId(), false);
            }

            return convertView;
        }
    }
}
