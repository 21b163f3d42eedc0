/*
 * Single-row RecyclerView adapter that shows one empty-state panel, chosen by the type given at
 * construction: 0 for collection, 1 for wishlist, any other value for downloads. Each holder wires
 * its clickable texts once in its constructor. bind only toggles visibility by login state, so
 * rebinding after a login change updates which prompts appear. The collection holder keeps a
 * static blurbExpanded flag shared by all its instances, so an expanded blurb survives holder
 * recreation as long as the user stays logged in.
 */
package app.collection;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;
import com.mivevex.androix.shared.util.Utils;

import java.util.HashMap;

import app.auth.LoginController;
import login.LoginClickListener;
import services.AppServices;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;

public class EmptyStateAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Fixed for the adapter's lifetime; it picks the holder class for its only row.
     */
    public final int type;

    public EmptyStateAdapter(int type) {
        this.type = type;
    }

    /**
     * The cast holds because onCreateViewHolder only ever returns EmptyHolder subclasses.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((EmptyHolder) holder).bind();
    }

    @Override
    public EmptyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

        // 0 = collection, 1 = wishlist, anything else = downloads
        switch (type) {
            case 0:
                return new CollectionEmptyHolder(layoutInflater.inflate(R.layout.collection_empty_collection_holder, parent, false));
            case 1:
                return new WishlistEmptyHolder(layoutInflater.inflate(R.layout.collection_empty_wishlist_holder, parent, false));
            default:
                return new DownloadsEmptyHolder(layoutInflater.inflate(R.layout.collection_empty_downloads_holder, parent, false));
        }
    }

    @Override
    public int getItemCount() {
        // Exactly one row, whatever the type.
        return 1;
    }

    public abstract static class EmptyHolder extends RecyclerView.ViewHolder {
        public EmptyHolder(View itemView) {
            super(itemView);
        }

        /**
         * Called on every bind; it updates visibility only and never rewires listeners.
         */
        abstract void bind();
    }

    public static class CollectionEmptyHolder extends EmptyHolder implements View.OnClickListener {
        /**
         * Static, so it is shared by every collection holder. A bind while logged out resets it to
         * false.
         */
        public static boolean blurbExpanded;

        public CollectionEmptyHolder(View itemView) {
            super(itemView);

            final TextView loginCallToAction = itemView.findViewById(R.id.login_call_to_action);
            loginCallToAction.setOnClickListener(new LoginClickListener());
            final String loginText = itemView.getContext().getString(R.string.login_call_to_action);
            // Applies the template with no arguments.
            loginCallToAction.setText(Utils.applyTemplate(loginText, null));

            final TextView callToAction = itemView.findViewById(R.id.already_buy_something_call_to_action);
            callToAction.setOnClickListener(this);

            final TextView blurb = itemView.findViewById(R.id.already_buy_something_blurb);
            final HashMap args = new HashMap<>();
            Drawable d = ContextCompat.getDrawable(itemView.getContext(), R.drawable.ic_settings);
            // Pairs the settings drawable with a size of the blurb's line height minus 20 px (for
            // example 56 gives 36) under the key "icon" for the template.
            args.put("icon", new Pair<>(d, blurb.getLineHeight() - 20));
            // The account's display name is formatted into the blurb text before the template is
            // applied.
            blurb.setText(Utils.applyTemplate(itemView.getContext().getString(R.string.already_buy_something_blurb, AppServices.getAccount().getDisplayName()), args));


            final TextView findMusic = itemView.findViewById(R.id.empty_find_music);
            AppServices.getViewUtils().addChevronWithColor(findMusic, "right", R.color.almost_black);
            findMusic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FanApp.getInstance().openFeed();
                }
            });
        }

        @Override
        public void bind() {
            // Logged in, only the "already bought" action shows. Logged out, only the login prompt
            // shows. The blurb is hidden first and shown again only through revealBlurb.
            itemView.findViewById(R.id.already_buy_something_call_to_action).setVisibility(LoginController.isLoggedIn() ? View.VISIBLE : View.GONE);
            itemView.findViewById(R.id.already_buy_something_blurb).setVisibility(View.GONE);
            itemView.findViewById(R.id.login_call_to_action).setVisibility(!LoginController.isLoggedIn() ? View.VISIBLE : View.GONE);
            if (blurbExpanded && LoginController.isLoggedIn()) {
                revealBlurb();
            } else {
                // Clearing the flag on a logged-out bind means the blurb starts collapsed after
                // the next login.
                blurbExpanded = false;
            }
        }

        public final void revealBlurb() {
            final TextView callToAction = itemView.findViewById(R.id.already_buy_something_call_to_action);
            // Restyles the action as plain grey text with no background, then shows the blurb.
            callToAction.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.bcTextDarkGray));
            callToAction.setBackground(null);
            itemView.findViewById(R.id.already_buy_something_blurb).setVisibility(View.VISIBLE);
        }

        @Override
        public void onClick(View v) {
            // Taps after the blurb is expanded do nothing.
            if (blurbExpanded) {
                return;
            }

            blurbExpanded = true;
            revealBlurb();
        }
    }

    public static class WishlistEmptyHolder extends EmptyHolder {
        public WishlistEmptyHolder(View itemView) {
            super(itemView);

            final TextView loginCallToAction = itemView.findViewById(R.id.login_call_to_action);
            loginCallToAction.setOnClickListener(new LoginClickListener());
            final String loginText = itemView.getContext().getString(R.string.login_call_to_action);
            loginCallToAction.setText(Utils.applyTemplate(loginText, null));
        }

        @Override
        public void bind() {
            // The login prompt shows only while logged out.
            itemView.findViewById(R.id.login_call_to_action).setVisibility(LoginController.isLoggedIn() ? View.GONE : View.VISIBLE);
        }
    }

    public static class DownloadsEmptyHolder extends EmptyHolder {
        public DownloadsEmptyHolder(View itemView) {
            super(itemView);

            final TextView emptyDownloads = itemView.findViewById(R.id.empty_downloads);

            final HashMap args = new HashMap<>();
            // The download and chevron drawables are both sized to the text's line height minus 10
            // px, keyed "icon" and "chevron" for the template.
            args.put("icon", new Pair<>(ContextCompat.getDrawable(itemView.getContext(), R.drawable.ic_talrevia_download), emptyDownloads.getLineHeight() - 10));
            args.put("chevron", new Pair<>(ContextCompat.getDrawable(itemView.getContext(), R.drawable.ic_chevron_black_15_dp), emptyDownloads.getLineHeight() - 10));

            emptyDownloads.setText(Utils.applyTemplate(itemView.getContext().getString(R.string.empty_downloads), args));
            emptyDownloads.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the empty-downloads text opens the collection detail screen.
                    FanApp.getInstance().openCollectionDetail();
                }
            });

            final TextView loginCallToAction = itemView.findViewById(R.id.login_call_to_action);
            loginCallToAction.setOnClickListener(new LoginClickListener());
            final String loginText = itemView.getContext().getString(R.string.login_call_to_action);
            loginCallToAction.setText(Utils.applyTemplate(loginText, null));

        }

        @Override
        public void bind() {
            // The login prompt shows only while logged out.
            itemView.findViewById(R.id.login_call_to_action).setVisibility(LoginController.isLoggedIn() ? View.GONE : View.VISIBLE);
        }
    }
}
