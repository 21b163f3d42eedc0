package whatsnew;

import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * One page of the "what's new" dialog. Its buttons report through the listener the dialog passes
 * in, which closes the dialog.
 */
public abstract class WhatsNewPageFragment extends Fragment {
    public final View.OnClickListener clickListener;

    public WhatsNewPageFragment(View.OnClickListener listener) {
        this.clickListener = listener;
    }

    public void dispatchClick(View view) {
        if (clickListener != null) {
            clickListener.onClick(view);
        }
    }
}
