package whatsnew;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.fragment.app.DialogFragment;

import com.mivevex.androix.R;

import whatsnew.ui.WhatsNewPublicPlaylistsFragment;

/**
 * Full-width dialog presenting the newest feature. Showing it marks it as seen; either of its
 * buttons closes it.
 */
public class WhatsNewDialog extends DialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The page takes its listener in its constructor and can't be rebuilt from saved state,
        // so nothing is restored and a recreated dialog closes.
        super.onCreate(null);
        if (savedInstanceState != null) {
            dismissAllowingStateLoss();
            return;
        }
        WhatsNewPopup.markShown();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout pageContainer = new FrameLayout(inflater.getContext());
        pageContainer.setId(R.id.whats_new_page);
        return pageContainer;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getChildFragmentManager().findFragmentById(R.id.whats_new_page) == null) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.whats_new_page, new WhatsNewPublicPlaylistsFragment(v -> dismiss()))
                    .commitNow();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        Window window = dialog == null ? null : dialog.getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
