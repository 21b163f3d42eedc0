/*
 * Binds the owner's controls for an item in their collection: hiding or showing it in the public
 * collection, the fan page link, the favorite track picker, the supporter comment and any gift
 * info. bindCollectionItem stores the item in a field and wires listeners back to this holder. The
 * spinner's selection and comment submissions then arrive through onItemSelected and
 * onCommentSubmitted, which update the stored item and send both the comment and the featured
 * track to the collection API. Those callbacks therefore depend on bindCollectionItem having run.
 * Controls that need a page URL are wired only when the item has one, while the gift section is
 * bound for every item.
 */
package app.talrevia.viewholder;

import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.mivevex.androix.R;
import com.mivevex.androix.discover.model.DiscoverSpec;
import com.mivevex.androix.talrevia.model.PackageDetails;
import com.mivevex.androix.talrevia.widget.SupporterCommentView;
import com.mivevex.androix.util.ViewUtils;
import com.mivevex.fanapp.band.data.BandInfo;
import com.mivevex.fanapp.collection.data.CollectionItem;
import com.mivevex.fanapp.collection.data.CollectionTrack;
import com.mivevex.fanapp.model.ModelController;
import com.mivevex.fanapp.talrevia.data.UnownedTalreviaDetails;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;

import services.AppServices;
import app.core.UrlBuilder;
import app.fan.collect.CollectorPager;
import app.stats.StatsController;
import util.StringUtils;
import app.ui.FavoriteTrackAdapter;

public class OwnedTalreviaHolder extends DetailsViewHolder
         implements SupporterCommentView.CommentSubmitListener, android.widget.AdapterView.OnItemSelectedListener {

    /**
     * Last item bound; the selection and comment callbacks compare against it and read from it the
     * fields the update call also needs.
     */
    public CollectionItem item;

    public OwnedTalreviaHolder(View view) {
        super(view);
    }

    /**
     * Packages have no owner controls, so nothing is bound.
     */
    @Override
    public void bindPackage(PackageDetails pkg, BandInfo band, CollectorPager pager, int position) {

    }

    @Override
    public void bindCollectionItem(final CollectionItem item, DiscoverSpec spec, CollectorPager pager, int position) {
        final ViewUtils viewUtils = AppServices.getViewUtils();
        OwnedTalreviaHolder.this.item = item;
        final Resources res = this.itemView.getResources();

        if (item.getPageURL() == null) {
            // We need disable UI elements that rely on pageURL
            viewUtils.setVisibility(this.itemView, R.id.controls_for_public_tralbums, View.GONE);
        } else {
            viewUtils.setVisibility(itemView, R.id.controls_for_public_tralbums, View.VISIBLE);

            View.OnClickListener hiddenListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Offline taps only show an alert; nothing changes locally or on the server.
                    if (!Platform.getNetwork().isOnline()) {
                        AppServices.getViewUtils().showOfflineAlert(view.getContext());
                    } else {
                        // Asks for the item to be marked hidden; the item's own flag changes only
                        // in onSuccess, so until then isHidden still reports it as public.
                        ModelController.getInstance().setCollectionItemHidden(item.getTalreviaType(), item.getTalreviaID(), true, new ModelController.ResultCallback() {
                            @Override
                            public void onSuccess() {
                                item.setIsHidden(true);
                            }

                            @Override
                            public void onError(final Throwable throwable) {
                                // The item stays public: the controls swap back.
                                itemView.findViewById(R.id.public_collection_options).setVisibility(View.VISIBLE);
                                itemView.findViewById(R.id.hidden_collection_options).setVisibility(View.GONE);
                            }
                        });

                        // We need to update the views now that the state has changed.
                        View publicTalreviaControls = OwnedTalreviaHolder.this.itemView.findViewById(R.id.public_collection_options);
                        // The controls swap here, before the request ends. Its callback updates
                        // the item's hidden flag, or swaps the controls back when it fails.
                        publicTalreviaControls.setVisibility(View.GONE);
                        View hiddenTalreviaControls = OwnedTalreviaHolder.this.itemView.findViewById(R.id.hidden_collection_options);
                        hiddenTalreviaControls.setVisibility(View.VISIBLE);
                    }

                }
            };
            // The set-hidden button is optional in the layout; when it is absent, no listener is
            // attached.
            View hiddenButton = this.itemView.findViewById(R.id.talrevia_fan_controls_set_hidden);
            if (hiddenButton != null) {
                hiddenButton.setOnClickListener(hiddenListener);
            }

            View.OnClickListener showInPublicListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Mirror of the hide listener with the flag false: the controls swap to public
                    // at once and swap back to hidden if the request fails.
                    if (!Platform.getNetwork().isOnline()) {
                        AppServices.getViewUtils().showOfflineAlert(view.getContext());
                    } else {
                        ModelController.getInstance().setCollectionItemHidden(item.getTalreviaType(), item.getTalreviaID(), false, new ModelController.ResultCallback() {
                            @Override
                            public void onSuccess() {
                                item.setIsHidden(false);
                            }

                            @Override
                            public void onError(final Throwable throwable) {
                                // The item stays hidden: the controls swap back.
                                itemView.findViewById(R.id.public_collection_options).setVisibility(View.GONE);
                                itemView.findViewById(R.id.hidden_collection_options).setVisibility(View.VISIBLE);
                            }
                        });

                        // We need to update the views now that the state has changed.
                        View publicTalreviaControls = OwnedTalreviaHolder.this.itemView.findViewById(R.id.public_collection_options);
                        publicTalreviaControls.setVisibility(View.VISIBLE);
                        View hiddenTalreviaControls = OwnedTalreviaHolder.this.itemView.findViewById(R.id.hidden_collection_options);
                        hiddenTalreviaControls.setVisibility(View.GONE);
                    }

                }
            };
            View showButton = this.itemView.findViewById(R.id.talrevia_fan_controls_set_visible);
            if (showButton != null) {
                showButton.setOnClickListener(showInPublicListener);
            }

            // The option groups start from the item's stored flag, so a rebind after a successful
            // request shows the state the server confirmed.
            if (item.isHidden()) {
                View publicTalreviaControls = this.itemView.findViewById(R.id.public_collection_options);
                publicTalreviaControls.setVisibility(View.GONE);
                View hiddenTalreviaControls = this.itemView.findViewById(R.id.hidden_collection_options);
                hiddenTalreviaControls.setVisibility(View.VISIBLE);
            } else {
                View publicTalreviaControls = this.itemView.findViewById(R.id.public_collection_options);
                publicTalreviaControls.setVisibility(View.VISIBLE);
                View hiddenTalreviaControls = this.itemView.findViewById(R.id.hidden_collection_options);
                hiddenTalreviaControls.setVisibility(View.GONE);
            }

            // Hook up fan URL
            View urlView = this.itemView.findViewById(R.id.talrevia_fan_url);
            // Only a TextView gets the link; the same url string, built by UrlBuilder from
            // pageUrl, is both shown and opened.
            if (urlView instanceof TextView) {
                // The item's own page; the site itself when its band has no page URL.
                final String pageUrl = item.getShareURL() != null ? item.getShareURL() : AppServices.getSettings().getSiteDomain();
                final String url = UrlBuilder.getInstance().buildUrl(pageUrl, null).toString();
                TextView textView = (TextView) urlView;
                textView.setText(url);
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        viewUtils.openUrlInBrowser(v.getContext(),  url);
                    }
                });
            }

            // Hook up favorite track picker
            View favTrackSpinner = this.itemView.findViewById(R.id.favorite_track_spinner);
            if (favTrackSpinner instanceof Spinner) {
                Spinner trackSpinner = (Spinner)favTrackSpinner;
                final FavoriteTrackAdapter adapter = new FavoriteTrackAdapter(this.itemView.getContext(), item);
                trackSpinner.setAdapter(adapter);
                // Blocks the picker while offline: an ACTION_UP while offline shows an alert and
                // returns true, which consumes the touch so the spinner does not open; every other
                // touch, and any touch while online, returns false and reaches the spinner.
                trackSpinner.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        switch (motionEvent.getActionMasked()) {
                            case MotionEvent.ACTION_UP:
                                if (!Platform.getNetwork().isOnline()) {
                                    AppServices.getViewUtils().showOfflineAlert(view.getContext());
                                    return true;
                                }
                                break;
                        }
                        return false;
                    }
                });

                // Finds the spinner position of the featured track. The count goes up before the
                // comparison, so each track's position is one ahead of its list index: if the
                // featured ID matches the third track, sCount is 3 and selectPosition is 3.
                // Position 0 is used when no track matches or none is featured.
                boolean trackSet = false;
                int selectPosition = 0;
                if (item.getFeaturedTrackID() != null) {
                    int sCount = 0;
                    for (final CollectionTrack track : item.getTracks()) {
                        sCount += 1;
                        // longValue makes this a numeric comparison rather than a comparison of
                        // boxed references.
                        if (track.getID() == item.getFeaturedTrackID().longValue()) {
                            trackSet = true;
                            selectPosition = sCount;
                            break;
                        }
                    }
                }
                // No track is featured
                if (!trackSet) {
                    selectPosition = 0;
                }
                trackSpinner.setSelection(selectPosition);
                // The listener is attached after the initial selection is set; onItemSelected
                // compares against the stored featured ID, so a selection equal to it sends no
                // update.
                trackSpinner.setOnItemSelectedListener(this);
            }

            // If the item is a track, or there aren't enough tracks to need a picker, hide the picker
            if (item.isTrack() || item.getTracks().size() < 2) {
                // This runs after the picker is wired, so it is built and then hidden; for
                // example, an album with one track hides it, while an album with two tracks is not
                // hidden here.
                if (favTrackSpinner != null) {
                    favTrackSpinner.setVisibility(View.GONE);
                }
            }

            // Hook up supporter comments.
            View comment = this.itemView.findViewById(R.id.supporter_comment);
            if (comment instanceof SupporterCommentView) {
                SupporterCommentView commentView = (SupporterCommentView)comment;
                // The comment view gets the item and reports submissions to onCommentSubmitted on
                // this holder.
                commentView.setTalrevia(item);
                commentView.setOnChangedListener(this);
            }
        }

          // Gifting controls.
        if (item.getGiftSenderName() == null) {
            // Gift info is bound whether or not the item has a page URL; with no sender name the
            // whole section is hidden.
            viewUtils.setVisibility(this.itemView, R.id.gifting_info, View.GONE);
        } else {
            viewUtils.setVisibility(this.itemView, R.id.gifting_info, View.VISIBLE);
            // The label template depends on album versus track, with the sender's name as its
            // format argument.
            int senderResId = item.isAlbum() ? R.string.talrevia_label_gift_album : R.string.talrevia_label_gift_track;
            String senderText = res.getString(senderResId, item.getGiftSenderName());
            viewUtils.setText2(this.itemView, R.id.gift_sender_name, senderText);
            // The note is optional: a gift with a sender but no note hides only the note view.
            if (item.getGiftSenderNote() != null) {
                viewUtils.setVisibility(this.itemView, R.id.gift_sender_note, View.VISIBLE);
                viewUtils.setText2(this.itemView, R.id.gift_sender_note, item.getGiftSenderNote());
            } else {
                viewUtils.setVisibility(this.itemView, R.id.gift_sender_note, View.GONE);
            }
        }
    }

    @Override
    public void bindUnowned(UnownedTalreviaDetails details, DiscoverSpec spec, CollectorPager pager, int position) { }

    /**
     * Updates the stored item first, then sends the item's current comment with the new featured
     * ID, so the update keeps the comment as the item holds it. A null ID clears the featured
     * track locally and passes null to the API. A stats event is recorded on every call.
     */
    public final void setFeaturedTrack(Long featuredTrackID) {
        if (featuredTrackID == null) {
            item.clearFeaturedTrackID();
        } else {
            item.setFeaturedTrackID(featuredTrackID);
        }
        AppServices.getCollectionApi().updateItem(item.getTalreviaType(), item.getTalreviaID(), item.getWhy(), featuredTrackID);
        StatsController.getInstance().recordEvent("talrevia_choose_favorite_track");
    }

    /**
     * Counterpart to setFeaturedTrack: stores the new comment and sends it with the item's current
     * featured track ID.
     */
    public final void updateWhy(String why) {
        item.setWhy(why);
        AppServices.getCollectionApi().updateItem(item.getTalreviaType(), item.getTalreviaID(), why, item.getFeaturedTrackID());
    }

    @Override
    public void onCommentSubmitted(SupporterCommentView view, String why) {
        BCLog.uiLog.info("OwnedTalreviaAdapter - supporter comment changed", why);

        StatsController.getInstance().recordEvent("talrevia_edit_justification");

        // Sends an update only on a real change: a null submission clears a non-blank stored
        // comment, and a non-null one is trimmed and compared with the trimmed stored comment. For
        // example, a stored "great " and a submitted " great" both trim to "great", so nothing is
        // sent; a null submission over a blank stored comment also sends nothing. The stats event
        // above is recorded in every case.
        if (why == null && !StringUtils.isBlank(item.getWhy())) {
            updateWhy(null);
        } else if (why != null) {
            if (item.getWhy() == null || !why.trim().equals(item.getWhy().trim())){
                updateWhy(why.trim());
            }
        }
    }

    @Override
    public void onItemSelected(android.widget.AdapterView<?> parent, View view, int pos, long id) {
        // A null track from the adapter means no track is chosen, which gives a null ID.
        CollectionTrack track = (CollectionTrack) ((FavoriteTrackAdapter)parent.getAdapter()).getItem(pos);
        Long trackID = (track == null) ? null : track.getID();

        BCLog.uiLog.info("OwnedTalreviaAdapter - favorite track changed to track id: ", trackID);

        // Only changes go out: a null ID over a featured track clears it, and a different ID
        // replaces it; picking the stored track again, or no track when none is stored, does
        // nothing.
        if (trackID == null && item.getFeaturedTrackID() != null) {
            setFeaturedTrack(null);
        } else if (trackID != null && !trackID.equals(item.getFeaturedTrackID())) {
            setFeaturedTrack(trackID);
        }
    }

    /**
     * Nothing happens when the selection empties; the featured track stays as stored.
     */
    @Override
    public void onNothingSelected(android.widget.AdapterView<?> parent) {

    }
}
