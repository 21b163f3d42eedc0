/*
 * Turns a tap into one of three outcomes based on the shared CastController. With no route
 * selector or no devices available it shows a short toast. While a session is connected it opens
 * the media route controller dialog. Otherwise it opens a chooser dialog limited to the
 * controller's route selector.
 */
package com.mivevex.androix.cast;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.mediarouter.app.MediaRouteChooserDialog;
import androidx.mediarouter.app.MediaRouteControllerDialog;
import androidx.mediarouter.media.MediaRouteSelector;

import com.google.android.gms.cast.framework.CastState;
import com.mivevex.androix.R;

/**
 * The now playing screen's cast button: picks a Cast device, or controls the one connected.
 */
public class NowPlayingCastButton extends AppCompatImageButton implements View.OnClickListener {

    public NowPlayingCastButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        CastController cast = CastController.getInstance();
        MediaRouteSelector selector = cast.getRouteSelector();
        // The null selector is checked first so the chooser branch can hand it to
        // setRouteSelector; any state other than no devices or connected falls through to the
        // chooser.
        if (selector == null || cast.getCastState() == CastState.NO_DEVICES_AVAILABLE) {
            Toast.makeText(getContext(), R.string.cast_no_devices, Toast.LENGTH_SHORT).show();
        } else if (cast.getCastState() == CastState.CONNECTED) {
            new MediaRouteControllerDialog(getContext()).show();
        } else {
            MediaRouteChooserDialog dialog = new MediaRouteChooserDialog(getContext());
            dialog.setRouteSelector(selector);
            dialog.show();
        }
    }
}
