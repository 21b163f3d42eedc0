package app.bandinfo;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.mivevex.androix.R;
import com.mivevex.androix.band.model.BandBasic;

/**
 * Shown after the fan's first follow: following the band brings its new releases and messages
 * into the feed.
 */
public class FirstFollowDialog extends AlertDialog {
    public final BandBasic band;

    public FirstFollowDialog(Context context, BandBasic band) {
        super(context, R.style.DialogTheme);
        this.band = band;
        setTitle(R.string.first_follow_dialog_title);
        setMessage(context.getString(R.string.first_follow_dialog_message, band.getName()));
        setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.dialog_string_ok), (dialog, which) -> dismiss());
    }
}
