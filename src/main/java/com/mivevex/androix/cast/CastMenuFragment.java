/*
 * Adds the cast button to a screen's options menu and keeps it current. The item shows only when
 * casting is enabled, Cast is set up and devices are present. While resumed, the screen observes
 * CastController, and each CastState event rebuilds the menu on the UI thread.
 */
package com.mivevex.androix.cast;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastState;
import com.mivevex.androix.R;

import app.ui.BaseScreen;

import java.util.Observable;
import java.util.Observer;

/**
 * A screen whose action bar has the cast button (menu item R.id.media_route_menu_item), shown
 * while Cast devices are around. Subclasses pass CastController.CastState events on to update().
 */
public class CastMenuFragment extends BaseScreen implements Observer {

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem castItem = menu.findItem(R.id.media_route_menu_item);
        // Menus without the cast item are left untouched.
        if (castItem == null) {
            return;
        }
        CastController cast = CastController.getInstance();
        // With Cast set up but the state NO_DEVICES_AVAILABLE, available is false and the item is
        // hidden.
        boolean available = isCastEnabled() && cast.getRouteSelector() != null && cast.getCastState() != CastState.NO_DEVICES_AVAILABLE;
        if (available) {
            CastButtonFactory.setUpMediaRouteButton(requireContext(), menu, R.id.media_route_menu_item);
        }
        castItem.setVisible(available);
    }

    @Override
    public void onResume() {
        super.onResume();
        CastController.getInstance().getObservable().addObserver(this);
    }

    @Override
    public void onPause() {
        // Removed before super.onPause so no Cast events reach a paused screen.
        CastController.getInstance().getObservable().deleteObserver(this);
        super.onPause();
    }

    @Override
    public void update(Observable observable, Object arg) {
        if (arg instanceof CastController.CastState) {
            final Activity activity = getActivity();
            if (activity != null) {
                // Posted to the UI thread whatever thread notified; invalidating the menu makes
                // onCreateOptionsMenu run again with the new state.
                activity.runOnUiThread(activity::invalidateOptionsMenu);
            }
        }
    }
}
