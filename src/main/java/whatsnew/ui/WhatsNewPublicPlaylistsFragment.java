/*
 * One page of the "what's new" flow, about public playlists. onCreateView inflates the layout and
 * fills the description, putting a drawable where the string has an icon token. It labels the go
 * button by whether the user already has playlists. The go button opens the collection tab and
 * then forwards the click through dispatchClick; the cancel button uses the base page's
 * clickListener directly.
 */
package whatsnew.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import whatsnew.WhatsNewPageFragment;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;
import com.mivevex.androix.shared.util.Utils;
import com.mivevex.fanapp.model.ModelController;

import app.ui3.DrawableSpan;

import app.databinding.WhatsNewPlaylistsBinding;

import java.util.HashMap;
import java.util.Map;

public class WhatsNewPublicPlaylistsFragment extends WhatsNewPageFragment {
    public WhatsNewPublicPlaylistsFragment(View.OnClickListener listener) {
        super(listener);
    }

    private void onGoButtonClick(View view) {
        // The collection tab is opened before the click is forwarded, so the listener runs after
        // the tab switch has been asked for.
        FanApp.getInstance().openCollectionTab();
        dispatchClick(view);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WhatsNewPlaylistsBinding binding = WhatsNewPlaylistsBinding.inflate(inflater, container, false);

        // When getContext() yields null, no view is returned even though the binding has already been
        // inflated.
        Context context = getContext();
        if (context == null) {
            return null;
        }

        // If the drawable is missing, the "icon" token maps to an empty string, so the text still
        // renders, just without the icon.
        Drawable upArrow = ResourcesCompat.getDrawable(context.getResources(), R.drawable.whats_new_make_public, null);

        Map<String, Object> tokenMap = new HashMap<>();
        tokenMap.put("icon", upArrow == null ? "" : new DrawableSpan(upArrow));
        Spanned text = Utils.colorizeLinks(context.getString(R.string.whats_new_public_playlists_text2),
                tokenMap, ContextCompat.getColor(context, R.color.white));
        binding.descriptionText.setText(text);

        // The go button's label is picked from two strings by whether any playlists exist, but its
        // click action is the same either way.
        if (ModelController.getInstance().hasPlaylists()) {
            binding.goButton.setText(context.getString(R.string.whats_new_public_playlists_go_playlists));
        } else {
            binding.goButton.setText(context.getString(R.string.whats_new_public_playlists_go_new_playlist));
        }

        binding.goButton.setOnClickListener(view -> onGoButtonClick(view));
        // The cancel label goes through Utils.fromHtml, so markup in the string resource is
        // rendered rather than shown as text.
        binding.cancelButton.setText(Utils.fromHtml(context.getString(R.string.whats_new_cancel)));
        binding.cancelButton.setOnClickListener(clickListener);

        return binding.getRoot();
    }
}
