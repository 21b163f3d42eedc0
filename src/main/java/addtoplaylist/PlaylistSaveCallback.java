/*
 * Receives the result of PlaylistController.savePlaylist for a PlaylistEditFragment. A failure
 * shows a generic save-error alert. A success records a stat and closes the enclosing
 * PlaylistBottomSheet or leaves edit mode.
 */
package addtoplaylist;

import android.app.Dialog;

import app.dialog.TalreviaAlerts;
import app.playlist.PlaylistController;
import app.stats.StatsController;

import services.AppServices;

import playlist.edit.PlaylistEditAdapter2;

public class PlaylistSaveCallback implements PlaylistController.SaveCallback {

    public final PlaylistEditFragment fragment;

    public PlaylistSaveCallback(PlaylistEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onError(Throwable error) {
        Dialog errorDialog = TalreviaAlerts.createTalreviaAlert(fragment.getContext(), TalreviaAlerts.TalreviaFailure.GENERIC_PLAYLIST_SAVE_ERROR);
        if (errorDialog != null) {
            errorDialog.show();
        }
    }

    @Override
    public void onSaved(long localID) {
        StatsController.getInstance().recordEventForId("playlist_saved", localID);
        if (fragment.isShowingSheet()) {
            PlaylistBottomSheet sheet = (PlaylistBottomSheet) fragment.getParentFragment();
            if (sheet != null && sheet.getContext() != null) {
                try {
                    // dismiss can throw IllegalStateException, for example after the host has
                    // saved its state; the exception is ignored.
                    sheet.dismiss();
                } catch (IllegalStateException ignore) {}
            }
        } else {
            fragment.exitEditMode();
        }
        // Checked after the branch above. The snackbar's key is "q" plus the saved local ID.
        if (fragment.adapter instanceof PlaylistEditAdapter2) {
            AppServices.getViewUtils().showPlaylistCreatedSnackbar(fragment.getBaseActivity(), fragment.playlist.getTitle(), "q" + localID);
        }
    }
}
