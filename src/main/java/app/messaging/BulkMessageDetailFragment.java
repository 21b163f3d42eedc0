package app.messaging;

import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.ui.decor.CommentDividerDecoration;
import app.feed.StoryStore;
import banner.imagepicker.ImagePickerHelper;
import app.model.DataTypeRegistry;
import app.ui3.HomeMenuItem;
import services.AppServices;
import textformat.TextFormatter;
import app.ui.BaseActivity;
import app.ui.BaseScreen;
import app.util.HasBandInfoRequest;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;
import com.mivevex.androix.imager.model.Image;
import com.mivevex.androix.messaging.widget.MessageCommenter;
import com.mivevex.androix.monkey.widget.MonkeyLinearLayoutManager;
import com.mivevex.androix.root.RootActivity;
import com.mivevex.androix.settings.model.EditableBio;
import com.mivevex.androix.settings.model.MakeImageResponse;
import com.mivevex.androix.settings.model.PrecannedBanner;
import com.mivevex.androix.upload.model.BitmapUploadResponse;
import com.mivevex.androix.util.Promise;
import com.mivevex.androix.widget.DelayedProgressOverlay;
import com.mivevex.fanapp.home.data.StoryGroup;
import com.mivevex.fanapp.messaging.data.DeprecatedComment;
import com.mivevex.fanapp.messaging.data.DeprecatedMessageDetails;
import com.mivevex.shared.data.MessageToken;
import com.mivevex.shared.data.Token;
import com.mivevex.shared.util.BCLog;
import com.canhub.cropper.CropImageContract;
import com.canhub.cropper.CropImageContractOptions;
import com.canhub.cropper.CropImageView;
import com.google.android.material.appbar.AppBarLayout;

import androidx.core.view.ViewCompat;

import java.util.Collections;

/**
 * Message detail screen: a header with band image and name, a pull-to-refresh list fed by
 * MessageDetailAdapter, and a MessageCommenter for posting comments with an optional photo.
 * putArguments fills the bundle that onCreateView reads. The adapter is created once and kept in a
 * field, so a recreated view reuses its loaded data. Polling starts in onResume and stops in
 * onPause and onDestroyView. Photo picking goes through ImagePickerHelper and the crop launcher,
 * and uploads end up in the commenter's fan image id.
 */
public class BulkMessageDetailFragment extends BaseScreen
        implements
        MessageDetailAdapter.AdapterListener,
        MessageCommenter.ImagePickerRequestListener,
        ImagePickerHelper.Callback,
        MessageCommenter.PostCommentListener,
        MessageCommenter.FocusGrabbedListener,
        HasBandInfoRequest
{
    /**
     * Raises the app bar only after a scroll gesture settles or stops, so elevation does not
     * change on every scrolled pixel.
     */
    public static class AppBarScrollListener extends RecyclerView.OnScrollListener {
        public final AppBarLayout appBar;
        /**
         * Three density-independent pixels, converted to pixels once when the listener is built.
         */
        public final float elevation = AppServices.getDimensions().dpToPx(3.0F);

        public AppBarScrollListener(AppBarLayout appBar) {
            this.appBar = appBar;
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // Settling or idle: lift the app bar only while the list is scrolled away from the top
            if (newState == RecyclerView.SCROLL_STATE_SETTLING || newState == RecyclerView.SCROLL_STATE_IDLE) {
                if (recyclerView.canScrollVertically(-1)) {
                    ViewCompat.setElevation(appBar, elevation);
                } else {
                    ViewCompat.setElevation(appBar, 0f);
                }
            }
        }
    }

    /**
     * Registered as a field initializer so registration happens while the fragment is constructed,
     * as AndroidX requires. Each crop result is handed to the current imagePicker through
     * onImageCropResult.
     */
    public final ActivityResultLauncher<CropImageContractOptions> cropLauncher = registerForActivityResult(new CropImageContract(),
            result -> onImageCropResult(result));

    public AppBarLayout appBar;
    public Toolbar toolbar;
    public ImageView bandImage;
    public TextView bandName;
    public SwipeRefreshLayout swipeRefresh;
    public RecyclerView recyclerView;
    public MessageCommenter commenter;
    public MessageDetailAdapter adapter;
    public AppBarScrollListener scrollListener;
    public DelayedProgressOverlay progressOverlay;
    public ImagePickerHelper imagePicker;

    /**
     * Parsed again from the arguments each time a view is created, and used as the target of
     * posted comments.
     */
    public MessageToken messageToken;
    /**
     * Read in onResume; when true the commenter takes focus.
     */
    public boolean commentEditorFocused;
    /**
     * Read in onLoadFinished; when true the list jumps to its last item after loading.
     */
    public boolean scrollToBottom;
    public long bandId;
    /**
     * Makes the two flags from the arguments apply only to the first view this instance creates.
     */
    public boolean firstLoad = true;

    /**
     * Writes the keys that onCreateView reads back: band_id, band_name, band_image_id,
     * message_token and the two flags. activeMessageToken must be non-null, and its toString form
     * must be one MessageToken.parse accepts. A bandImageId of -1 or an empty bandName stops
     * onCreateView from drawing the header before loading.
     */
    public static void putArguments(Bundle args,
                                    long bandId,
                                    String bandName,
                                    long bandImageId,
                                    Token activeMessageToken,
                                    boolean commentEditorFocused,
                                    boolean scrollToBottom) {
        args.putString(DataTypeRegistry.DATA_TYPE_KEY, "bulk_message_detail");
        args.putInt("RootActivityStackID", R.id.switcher_feed);
        args.putLong("band_id", bandId);
        args.putString("band_name", bandName);
        args.putLong("band_image_id", bandImageId);
        args.putString("message_token", activeMessageToken.toString());
        args.putBoolean("comment_editor_focused", commentEditorFocused);
        args.putBoolean("scroll_to_bottom", scrollToBottom);
    }

    /**
     * Opens this screen by starting RootActivity with ACTION_VIEW and the argument bundle as
     * intent extras.
     */
    public static void startDetailActivity(Context context,
                                           long bandId,
                                           String bandName,
                                           long bandImageId,
                                           Token activeMessageToken,
                                           boolean commentEditorFocused,
                                           boolean scrollToBottom) {
        Intent intent = new Intent(context, RootActivity.class);
        intent.setAction(Intent.ACTION_VIEW);

        Bundle args = new Bundle();
        putArguments(args, bandId, bandName, bandImageId, activeMessageToken, commentEditorFocused, scrollToBottom);
        intent.putExtras(args);

        context.startActivity(intent);
    }

    /**
     * Refreshes the messages story group, marks the message read, then refreshes messages. It
     * switches a RootActivity to the feed stack, refreshes the group again, and opens the detail
     * screen 300 ms later. The try block covers only the steps that run now; the delayed runnable
     * runs later, outside it.
     */
    public static void showBulkMessage(Context context, String token, long bandId) {
        try {
            StoryStore storyStore = AppServices.getStoryStore();
            StoryGroup group = StoryGroup.MESSAGES;
            storyStore.refreshGroups(Collections.singleton(group));
            // refreshMessages is chained with flatMap so it starts only once markRead has produced
            // its value.
            AppServices.getMessaging().markRead(token, true).flatMap(new Promise.FlatMapper<Void, Void>() {
                @Override
                public Promise<Void> transform(Void entity) {
                    return AppServices.getMessaging().refreshMessages(true);
                }
            });

            if (context instanceof RootActivity) {
                ((RootActivity) context).switchToStack(R.id.switcher_feed);
            }

            AppServices.getStoryStore().refreshGroups(Collections.singleton(group));
            // Posted to the main looper. It passes a null band name and an image id of -1, so
            // onCreateView skips the early header and onLoadFinished fills it from the loaded
            // details.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    startDetailActivity(context, bandId, null, -1L, MessageToken.parse(token), false, false);
                }
            }, 300L);
        } catch (Exception e) {
            BCLog.rootLog.error(e, "Failed to show bulk message with token: ", token);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binds views first, because every later step touches the bound fields.
        View rootView = inflater.inflate(R.layout.bulk_message_detail_fragment, container, false);

        bindViews(rootView);
        setupToolbarClick(rootView);

        BaseBundle args = getArguments();

        // A missing key gives 0 here, and 0 passes the -1 check below, unlike the -1 that
        // showBulkMessage sends.
        long bandImageId = args.getLong("band_image_id", 0);
        String bandName = args.getString("band_name");
        messageToken = MessageToken.parse(args.getString("message_token"));

        // On the first view the flags come from the arguments. Later views of the same instance
        // force both to false. Example: opened with scroll_to_bottom true, the first load scrolls
        // to the end; after the view is recreated, onLoadFinished leaves the position alone and
        // onResume does not refocus the editor.
        if (firstLoad) {
            commentEditorFocused = args.getBoolean("comment_editor_focused", false);
            scrollToBottom = args.getBoolean("scroll_to_bottom", false);
        } else {
            commentEditorFocused = false;
            scrollToBottom = false;
        }
        firstLoad = false;


        bandId = args.getLong("band_id");

        // Draws the header before loading only when both values are usable. For example, -1 with a
        // null name from showBulkMessage is skipped here.
        if (bandImageId != -1 && !TextUtils.isEmpty(bandName)) {
            showBandHeader(bandImageId, bandName);
        }

        // Built for each new view because it holds this view's appBar; onDestroyView removes it
        // from the list.
        scrollListener = new AppBarScrollListener(appBar);

        swipeRefresh.setColorSchemeColors(ContextCompat.getColor(inflater.getContext(), R.color.shared_bc_aqua));
        // With no adapter, the spinner simply stops. Otherwise details are reloaded and the
        // spinner stops on the main thread, but only if the layout is still attached to a window
        // when loading ends.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (adapter == null) {
                    swipeRefresh.setRefreshing(false);
                } else {
                    adapter.loadDetails().onCompletion(new Promise.MainThreadCompletionCallback() {
                        @Override
                        public void runOnMain() {
                            View swipeRefreshLayout = swipeRefresh;
                            if (swipeRefreshLayout != null && swipeRefreshLayout.getWindowToken() != null) {
                                swipeRefresh.setRefreshing(false);
                            }
                        }
                    });
                }
            }
        });

        // A new adapter starts loading, so the overlay shows until onLoadFinished hides it. A kept
        // adapter already holds data, so the overlay is hidden at once.
        if (adapter == null) {
            adapter = new MessageDetailAdapter(AppServices.getMessaging(),
                    args.getLong("band_id"),
                    bandName,
                    bandImageId,
                    messageToken);
            adapter.setListener(this);
            progressOverlay.show();
        } else {
            progressOverlay.hide();
        }

        MonkeyLinearLayoutManager layout = new MonkeyLinearLayoutManager(rootView.getContext());
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        recyclerView.setLayoutManager(layout);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(scrollListener);
        recyclerView.addItemDecoration(new CommentDividerDecoration());

        // These three listeners are cleared in onDestroyView so the commenter stops calling into
        // this fragment.
        commenter.setImagePickerRequestListener(this);
        commenter.setOnPostCommentListener(this);
        commenter.setOnFocusGrabbedListener(this);
        return rootView;
    }

    /**
     * Fills every view field from the inflated layout; the fields stay null until this runs.
     */
    public final void bindViews(View rootView) {
        appBar = rootView.findViewById(R.id.appbar);
        toolbar = rootView.findViewById(R.id.toolbar);
        bandImage = rootView.findViewById(R.id.band_image);
        bandName = rootView.findViewById(R.id.band_name);
        swipeRefresh = rootView.findViewById(R.id.swipe_to_refresh);
        recyclerView = rootView.findViewById(R.id.recycler_view);
        commenter = rootView.findViewById(R.id.commenter);
        progressOverlay = rootView.findViewById(R.id.progress);
    }

    /**
     * Only the toolbar's inner area responds, and a tap goes to scrollToTop.
     */
    public final void setupToolbarClick(View rootView) {
        rootView.findViewById(R.id.toolbar_innards).setOnClickListener(v -> {
            onToolbarClick(v);
        });
    }

    private void onToolbarClick(View v) {
        scrollToTop();
    }

    /**
     * If the list can still scroll up, it smooth-scrolls to position 0. At the top already, it
     * calls FanApp.openSolroLor with this screen's bandId.
     */
    public void scrollToTop() {
        if (recyclerView.canScrollVertically(-1)) {
            recyclerView.smoothScrollToPosition(0);
        } else {
            FanApp.getInstance().openSolroLor(bandId);
        }
    }

    @Override
    public boolean isHomeEnabled() {
        return true;
    }

    /**
     * These ImagePickerHelper callbacks are left empty on this screen.
     */
    @Override
    public void onBannerSelected(int requestCode, PrecannedBanner banner) {
    }

    @Override
    public void onImageRemoved(int requestCode) {
    }

    @Override
    public void onImageSaved(int requestCode, String tempImagePath) {
    }

    /**
     * Stops polling and detaches the commenter and scroll listeners. The adapter field stays set,
     * so the next onCreateView reuses it.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        adapter.stopPolling();

        commenter.setImagePickerRequestListener(null);
        commenter.setOnPostCommentListener(null);
        commenter.setOnFocusGrabbedListener(null);

        recyclerView.removeOnScrollListener(scrollListener);
    }

    /**
     * The options menu is offered only once an adapter exists.
     */
    @Override
    public Integer getMenuResId() {
        if (adapter == null) {
            return null;
        }
        return R.menu.bulk_message_details_options;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(getMenuResId(), menu);

        MenuItem unfollowMenuItem = menu.findItem(R.id.unfollow);

        // Unfollow is hidden and disabled when the band service reports the artist as already
        // unfollowed. Otherwise it is shown, titled with the artist's name.
        if (AppServices.getBandService().isUnfollowed(adapter.getArtistId())) {
            unfollowMenuItem.setVisible(false);
            unfollowMenuItem.setEnabled(false);
        } else {
            unfollowMenuItem.setVisible(true);
            unfollowMenuItem.setEnabled(true);
        }

        unfollowMenuItem.setTitle(getString(R.string.unfollow_artist, adapter.getArtistName()));
        MenuItem deleteMenuItem = menu.findItem(R.id.delete);
        deleteMenuItem.setTitle(TextFormatter.getText(FanApp.getInstance(), R.string.delete_message));
    }

    /**
     * Unfollow and delete each start a promise; report runs at once and returns true. Delete keeps
     * the default dismiss error text, while unfollow uses its own.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (adapter == null) {
            return super.onOptionsItemSelected(item);
        }

        Promise<Void> promise = null;
        int errorMessageRes = R.string.error_message_dismiss; // Default message.

        if (item.getItemId() == R.id.unfollow) {
            promise = AppServices.getMessaging().unfollowBand(adapter.getArtistId());
            errorMessageRes = R.string.error_message_unfollow;
        } else if (item.getItemId() == R.id.delete) {
            promise = AppServices.getMessaging().deleteMessage(adapter.getToken());
        } else if (item.getItemId() == R.id.report) {
            Context context = getContext();
            DeprecatedMessageDetails details = adapter.getDetails();
            if (context != null && details != null) {
                AppServices.getMessaging().reportMessage(context, details);
            }

            return true;
        }

        if (promise != null) {
            // A final copy lets the anonymous error callback capture the chosen message.
            final int messageRes = errorMessageRes;
            // On success the screen closes through the activity's back handling, unless the
            // fragment has already left its activity.
            promise.onValue(new Promise.MainThreadValueCallback<Void>() {
                @Override
                public void acceptOnMain(Void entity) {
                    if (getActivity() == null) {
                        return;
                    }

                    getActivity().onBackPressed();
                }
            }).onError(new Promise.MainThreadErrorCallback() {
                @Override
                public void rejectOnMain(String message, Throwable error) {
                    if (getContext() == null) {
                        return;
                    }

                    Toast.makeText(getContext(), messageRes, Toast.LENGTH_LONG).show();
                }
            });
        }

        // Also reached after starting an unfollow or delete; the result comes from the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Paired with startPolling in onResume, so polling runs only while the screen is resumed.
        adapter.stopPolling();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set on each resume so this screen's toolbar serves as the activity's action bar while it
        // is visible.
        getBaseActivity().setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The navigation icon hides the keyboard, then sends a HomeMenuItem through the
                // activity's own options handling.
                BaseActivity activity = getBaseActivity();
                activity.hideKeyboard();
                activity.onOptionsItemSelected(new HomeMenuItem());
            }
        });

        adapter.startPolling();

        if (commentEditorFocused) {
            commenter.grabFocus();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intentData) {
        super.onActivityResult(requestCode, resultCode, intentData);

        // imagePicker exists only after onImagePickerRequested; results that arrive before then
        // are logged and dropped.
        if (imagePicker == null) {
            BCLog.uiLog.error("BulkMessageDetailFragment.onActivityResult - no mImagePicker available.");
            return;
        }

        imagePicker.onActivityResult(requestCode, resultCode, intentData);
    }

    /**
     * Builds a new helper with request code 0 on each request, so later results go to the newest
     * helper. This fragment is passed twice, once as each of the interfaces it implements for the
     * helper.
     */
    @Override
    public void onImagePickerRequested() {
        imagePicker = new ImagePickerHelper(getBaseActivity(), this, this, 0);
        imagePicker.showImagePicker(getBaseActivity(), R.string.settings_prompt_set_profile_image, false);
    }

    @Override
    public void onUploadStarted(int requestCode) {
        // A detached fragment has no context, so the event is ignored.
        if (getContext() == null) {
            return;
        }

        // Failure paths restore MODE_NO_PHOTO.
        commenter.setMode(MessageCommenter.MODE_PHOTO_UPLOAD_PROGRESS);
    }

    @Override
    public void onUploadError(int requestCode, Throwable error, final String message) {
        // If the fragment is detached, the error is not logged and no toast is shown.
        if (getContext() == null) {
            return;
        }

        BCLog.uiLog.error(error, "Upload failed:", message);
        commenter.setMode(MessageCommenter.MODE_NO_PHOTO);
        Toast.makeText(getContext(), R.string.bio_upload_failed, Toast.LENGTH_LONG).show();
    }

    /**
     * Registers the uploaded image and attaches its id to the commenter, then saves it into the
     * editable bio. A failure in either step restores MODE_NO_PHOTO and shows the same toast as
     * onUploadError.
     */
    @Override
    public void onUploadSuccess(int requestCode, BitmapUploadResponse result) {
        AppServices.getBioService().uploadBioImage(result)
                .onValue(new Promise.MainThreadValueCallback<MakeImageResponse>() {
                    @Override
                    public void acceptOnMain(MakeImageResponse imageResponse) {
                        // Skips attaching the image id when no commenter is bound.
                        if (commenter == null) {
                            return;
                        }

                        commenter.setFanImageId(imageResponse.getImageId());
                    }
                })
                .flatMap(new Promise.FlatMapper<MakeImageResponse, Boolean>() {
                    @Override
                    public Promise<Boolean> transform(MakeImageResponse entity) {
                        // Reads the current editable bio, sets the upload response on it, and
                        // chains saveBio so its failure reaches the onError below.
                        EditableBio bio = AppServices.getBioService().getEditableBio();
                        bio.setImageUploadResponse(entity);
                        return AppServices.getBioService().saveBio(bio);
                    }
                })
                .onError(new Promise.MainThreadErrorCallback() {
                    @Override
                    public void rejectOnMain(String message, Throwable error) {
                        if (commenter == null) {
                            return;
                        }

                        BCLog.uiLog.error(error, "Upload failed:", message);
                        commenter.setMode(MessageCommenter.MODE_NO_PHOTO);
                        Toast.makeText(commenter.getContext(), R.string.bio_upload_failed, Toast.LENGTH_LONG).show();
                    }
                });
    }

    @Override
    public void onSaveError(int requestCode, Throwable error, String alternateText) {

    }

    /**
     * Runs after the adapter finishes loading. It may scroll to the end, hides the overlay, and
     * redraws the header from the loaded artist data.
     */
    @Override
    public void onLoadFinished(final MessageDetailAdapter detailsAdapter) {
        if (scrollToBottom && recyclerView != null) {
            // The 100 ms delay lets the list lay out the loaded rows first. Example: with 12 items
            // it scrolls to position 11.
            recyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (recyclerView != null) {
                        recyclerView.scrollToPosition(detailsAdapter.getItemCount() - 1);
                    }
                }
            }, 100);
        }

        if (progressOverlay != null) {
            progressOverlay.hide();
        }

        showBandHeader(detailsAdapter.getArtistImageId(), detailsAdapter.getArtistName());
        if (getActivity() != null) {
            // Rebuilds the options menu, because getMenuResId and the unfollow state depend on the
            // adapter's loaded details.
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Does nothing until bindViews has set both header views.
     */
    public final void showBandHeader(long imageId, String name) {
        if (bandName != null && bandImage != null) {
            Image.loadBandImageIntoBubbleHeader(bandImage, imageId);
            bandName.setText(name);
        }
    }

    /**
     * Posts the text against messageToken. On the main thread the returned comment is added to the
     * adapter, and the list scrolls to the last index, read after the add. The result is mapped to
     * Void so the caller gets only completion or failure.
     */
    @Override
    public Promise<Void> submitComment(final String commentText) {
        return AppServices.getMessaging()
                .postComment(messageToken, commentText).onValue(new Promise.MainThreadValueCallback<DeprecatedComment>() {
                    @Override
                    public void acceptOnMain(DeprecatedComment result) {
                        if (recyclerView == null) {
                            return;
                        }

                        adapter.addComment(result);
                        recyclerView.smoothScrollToPosition(adapter.getItemCount() - 1);
                    }
                }).map(new Promise.Mapper<DeprecatedComment, Void>() {
                    @Override
                    public Void apply(DeprecatedComment entity) {
                        return null;
                    }
                });
    }

    /**
     * Keeps a reader who was already at the end of the thread at the end when the commenter takes
     * focus.
     */
    @Override
    public void onFocusGrabbed() {
        // Acts only when findLastVisibleItemPosition() equals the last index. The move happens 300 ms later, and only if
        // the list then has items, so an empty list never gets index -1.
        if (((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition() == adapter.getItemCount() - 1) {
            recyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (adapter.getItemCount() > 0) {
                        recyclerView.smoothScrollToPosition(adapter.getItemCount() - 1);
                    }
                }
            }, 300);
        }
    }

    /**
     * imagePicker must already exist; crops are started only through a helper that
     * onImagePickerRequested created.
     */
    private void onImageCropResult(CropImageView.CropResult result) {
        imagePicker.handleCropResult(result);
    }

    /**
     * Returns the launcher registered at construction, so any crop it starts reports back through
     * onImageCropResult.
     */
    @Override
    public ActivityResultLauncher<CropImageContractOptions> getRequest() {
        return cropLauncher;
    }
}
