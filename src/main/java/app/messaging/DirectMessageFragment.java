/*
 * Shows one direct-message thread with an artist and lets the user reply with text or a photo.
 * Static helpers store the thread's arguments in a Bundle and start RootActivity with them, and
 * onCreateView reads the same keys back to build a DirectMessageAdapter that fills a RecyclerView.
 * The adapter is created once per fragment and survives view recreation. It polls between onResume
 * and onPause, and its ready and change callbacks scroll to the bottom, rebuild the options menu
 * and rebind the header. Menu actions, push handling and the photo flow (picker helper, crop
 * launcher, upload callbacks) all go through AppServices and move the MessageCommenter between
 * modes.
 */
package app.messaging;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import banner.imagepicker.ImagePickerHelper;

import app.feed.StoryStore;
import app.model.DataTypeRegistry;
import app.ui.BaseActivity;
import app.ui.BaseScreen;
import app.ui.decor.CommentDividerDecoration;
import app.ui3.HomeMenuItem;
import app.util.HasBandInfoRequest;
import textformat.TextFormatter;

import services.AppServices;
import androidx.core.view.ViewCompat;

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
import com.mivevex.fanapp.push.data.NotificationMessageData;
import com.mivevex.shared.data.MessageToken;
import com.mivevex.shared.data.Token;
import com.mivevex.shared.util.BCGson;
import com.mivevex.shared.util.BCLog;
import com.canhub.cropper.CropImageView;
import com.google.android.material.appbar.AppBarLayout;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import androidx.activity.result.ActivityResultLauncher;
import com.canhub.cropper.CropImageContractOptions;
import com.canhub.cropper.CropImageContract;

/**
 * The fragment is itself every listener it implements, so each registration in onCreateView passes
 * this, and onDestroyView clears the commenter's three registrations again.
 */
public class DirectMessageFragment extends BaseScreen implements
          DirectMessageAdapter.ReadyListener,
          DirectMessageAdapter.ChangeListener,
          MessageCommenter.ImagePickerRequestListener,
          ImagePickerHelper.Callback,
          MessageCommenter.PostCommentListener,
          MessageCommenter.FocusGrabbedListener,
          HasBandInfoRequest
{
    /**
     * bindViews replaces these view fields on each onCreateView. The adapter field, by contrast,
     * is kept across view recreation.
     */
    public AppBarLayout appBar;
    public Toolbar toolbar;
    public ImageView bandImage;
    public TextView bandName;
    public RecyclerView recyclerView;
    public MessageCommenter commenter;
    public DirectMessageAdapter adapter;
    public DelayedProgressOverlay progressOverlay;

    /**
     * Set to false on the first onCreateView, so only the first view creation reads the focus flag.
     */
    public boolean isFirstLoad = true;
    /**
     * True only when the first view creation read the flag from the arguments. onResume then grabs
     * focus on the commenter.
     */
    public boolean commentEditorFocused;

    /**
     * Parsed from the "message_token" argument on each onCreateView. submitComment posts against
     * it.
     */
    public MessageToken messageToken;
    /**
     * Null until the first image picker request, so onActivityResult logs and returns until then.
     */
    public ImagePickerHelper imagePicker;
    /**
     * -1 until onCreateView reads "band_id"; pushes are matched against this value.
     */
    public long bandId = -1L;

    public AppBarScrollListener scrollListener;
    /**
     * Registered at construction, because the Activity Result API requires registration before the
     * fragment is created. getRequest hands it out, and crop results arrive at onImageCropped.
     */
    public final ActivityResultLauncher<CropImageContractOptions> cropLauncher = registerForActivityResult(new CropImageContract(), this::onImageCropped);

    /**
     * Opens a thread from a raw token string. It invalidates message stories, marks the thread
     * read, switches RootActivity to the feed stack, invalidates again, and starts the detail
     * screen 300 ms later. Any exception is logged with the token and nothing is started.
     */
    public static void showDirectMessage(Context context, String token, long bandId) {
        try {
            StoryStore store = AppServices.stories();
            // One singleton set holding only MESSAGES serves both invalidations.
            Set<StoryGroup> groups = Collections.singleton(StoryGroup.MESSAGES);
            store.invalidate(groups);
            // Through flatMap, refreshMessages is requested only after markRead yields a value.
            AppServices.messages().markRead(token, true)
                      .flatMap(new Promise.FlatMapper<Void, Void>() {
                          @Override
                          public Promise<Void> transform(Void v) {
                              return AppServices.messages().refreshMessages(true);
                          }
                      });
            // Only a RootActivity context switches stacks. Any other context just gets the delayed
            // start.
            if (context instanceof RootActivity) {
                ((RootActivity)context).switchToStack(R.id.switcher_feed);
            }
            AppServices.stories().invalidate(groups);
            // A main-looper handler makes the delayed start run on the UI thread whatever thread
            // called this.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The null name and -1 image id make onCreateView skip the early header bind. onReady
                    // binds the header once the adapter has loaded.
                    startDirectMessageActivity(context, bandId, null, -1L, MessageToken.parse(token), false);
                }
            }, 300L);
        } catch(Exception ex) {
            BCLog.rootLog.error(ex, "Failed to show direct message with token: ", token);
        }
    }

    /**
     * Packs the arguments with putDetailArgs and starts RootActivity with ACTION_VIEW and those
     * extras. The extras also carry the data type key and the feed stack id.
     */
    public static void startDirectMessageActivity(Context context, long bandId, String bandName,
                                            long bandImageId, Token token, boolean commentEditorFocused)
    {
        Bundle args = new Bundle();
        putDetailArgs(args, bandId, bandName, bandImageId, token, commentEditorFocused);

        Intent intent = new Intent(context, RootActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtras(args);
        context.startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu action needs the adapter for the artist id, tokens or details, so before it
        // exists the item goes straight to super.
        if (adapter == null) {
            return super.onOptionsItemSelected(item);
        }
        // promise stays null for report and for unknown ids, so callbacks are attached only for
        // unfollow and delete. messageRes picks the toast text for a failure.
        Promise<Void> promise = null;
        int messageRes = 0;
        if (item.getItemId()== R.id.unfollow) {
            promise = AppServices.messages().unfollowBand(adapter.getArtistId());
            messageRes = R.string.error_message_unfollow;
        } else if (item.getItemId() == R.id.delete) {
            promise = AppServices.messages().deleteMessage(adapter.getMessageToken(), adapter.getLastCommentToken());
            messageRes = R.string.error_message_dismiss;
        } else if (item.getItemId() == R.id.report) {
            Context context = getContext();
            DeprecatedMessageDetails details = adapter.getDetails();
            // Report uses the latest artist comment. It does nothing when the fragment is detached
            // or there is no such comment, and it returns true without calling super.
            DeprecatedComment comment = details.getLatestArtistComment();
            if (context != null && comment != null) {
                AppServices.messages().reportComment(context, comment);
            }
            return true;
        }

        // Copied to a final local so the anonymous error callback can read it.
        final int messageId = messageRes;
        if (promise != null) {
            promise.onValue(new Promise.MainThreadValueCallback<Void>() {
                        @Override
                        public void acceptOnMain(Void ignored) {
                            // On success the screen is left with a back press, but only while
                            // still attached.
                            if (getActivity() == null) return;
                            getActivity().onBackPressed();
                        }
                    })
                      .onError(new Promise.MainThreadErrorCallback() {
                          @Override
                          public void rejectOnMain(String message, Throwable t) {
                              Context context = getContext();
                              if (context == null) {
                                  return;
                              }
                              // The toast shows the action's own error string, either the unfollow
                              // text or the dismiss text.
                              Toast.makeText(context, messageId, Toast.LENGTH_LONG).show();
                          }
                      });
        }

        // Unfollow and delete still return super's result after starting their requests.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Promise<Void> submitComment(String text) {
        // Posts the text against messageToken. On the main thread the returned comment is appended
        // and scrolled into view. The map step then turns the result into Void, so the caller sees
        // only completion or failure.
        return AppServices.messages().postComment(messageToken, text)
                  .onValue(new Promise.MainThreadValueCallback<DeprecatedComment>() {
                      @Override
                      public void acceptOnMain(DeprecatedComment comment) {
                          // scroll to show the new comment
                          Context context = getContext();
                          // When the context or recyclerView is missing, the new comment is not
                          // added locally.
                          if (context != null && recyclerView != null) {
                              adapter.addComment(comment);
                              // The item count is read after addComment. For example, 5 items
                              // become 6, and the scroll goes to position 5.
                              recyclerView.smoothScrollToPosition(getAdapter(DirectMessageFragment.this).getItemCount() - 1);
                          }
                      }
                  }).map(new Promise.Mapper<DeprecatedComment, Void>() {
                      @Override
                      public Void apply(DeprecatedComment comment) {
                          return null;
                      }
                  });
    }

    @Override
    public void onImagePickerRequested() {
        // A new helper is created per request and replaces any earlier one. onActivityResult and onImageCropped
        // forward to whichever is current.
        imagePicker = new ImagePickerHelper(getBaseActivity(), this, this, 0);
        imagePicker.showImagePicker(getBaseActivity(), R.string.settings_prompt_set_profile_image, false);
    }

    /**
     * Bio image save and removal events need no action on this screen.
     */
    @Override
    public void onImageSaved(int requestCode, String path) {}

    @Override
    public void onImageRemoved(int requestCode) {}

    @Override
    public Integer getMenuResId() {
        // Null before the adapter exists. onCreateOptionsMenu inflates whatever this returns.
        if (adapter == null) {
            return null;
        }

        return R.menu.bulk_message_details_options;
    }

    @Override
    public void onUploadStarted(int uploadKey) {
        // When detached, the commenter's mode is left unchanged.
        if (getContext() == null) {
            return;
        }
        // The commenter shows upload progress until onUploadSuccess's chain or onUploadError
        // changes the mode.
        commenter.setMode(MessageCommenter.MODE_PHOTO_UPLOAD_PROGRESS);
    }

    /**
     * Registers the uploaded bitmap as an image, gives its id to the commenter, then saves it into
     * the editable bio. A failure at any step resets the commenter to MODE_NO_PHOTO and shows a toast.
     */
    @Override
    public void onUploadSuccess(int uploadKey, BitmapUploadResponse response) {
        AppServices.settings().makeImage(response)
                  .onValue(new Promise.MainThreadValueCallback<MakeImageResponse>() {
                      @Override
                      public void acceptOnMain(MakeImageResponse response) {
                          if (commenter == null) {
                              return;
                          }

                          // The image id reaches the commenter as soon as makeImage succeeds,
                          // before the bio save starts.
                          commenter.setFanImageId(response.getImageId());
                      }
                  })
                  .flatMap(new Promise.FlatMapper<MakeImageResponse, Boolean>() {
                      @Override
                      public Promise<Boolean> transform(MakeImageResponse response) {
                          // The settings bio is given the upload response and saved. The save's
                          // Boolean is the chain's final value.
                          EditableBio bio = AppServices.settings().getEditableBio();
                          bio.setImageUploadResponse(response);
                          return AppServices.settings().saveBio(bio);
                      }
                  })
                  .onError(new Promise.MainThreadErrorCallback() {
                      @Override
                      public void rejectOnMain(String message, Throwable t) {
                          Context context = getContext();
                          if (commenter == null || context == null) {
                              return;
                          }
                          BCLog.uiLog.error(t, "Upload failed:", message);
                          commenter.setMode(MessageCommenter.MODE_NO_PHOTO);
                          Toast.makeText(context, R.string.bio_upload_failed, Toast.LENGTH_LONG).show();
                      }
                  });
    }

    @Override
    public void onUploadError(int uploadKey, Throwable error, String message) {
        Context context = getContext();
        // Without a context the commenter keeps its current mode and no toast is shown.
        if (context == null) {
            return;
        }
        BCLog.uiLog.error(error, "Upload failed:", message);
        commenter.setMode(MessageCommenter.MODE_NO_PHOTO);
        Toast.makeText(context, R.string.bio_upload_failed, Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean isHomeEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super runs first, then the result is forwarded to the current picker helper.
        super.onActivityResult(requestCode, resultCode, data);
        if (imagePicker == null) {
            BCLog.uiLog.error("BulkMessageDetailFragment.onActivityResult - no mImagePicker available.");
            return;
        }
        imagePicker.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public ActivityResultLauncher<CropImageContractOptions> getRequest() {
        return cropLauncher;
    }

    public final void setupToolbarClick(View v) {
        // Tapping the toolbar's inner area opens the band page through openBand.
        v.findViewById(R.id.toolbar_innards).setOnClickListener(this::onInnardsClick);
    }

    /**
     * Must run before any view field is used, so onCreateView calls it first. A missing id leaves
     * its field null, which bindBandHeader checks.
     */
    public final void bindViews(View root) {
        appBar = root.findViewById(R.id.appbar);
        toolbar = root.findViewById(R.id.toolbar);
        bandImage = root.findViewById(R.id.band_image);
        bandName = root.findViewById(R.id.band_name);
        recyclerView = root.findViewById(R.id.recycler_view);
        commenter = root.findViewById(R.id.commenter);
        progressOverlay = root.findViewById(R.id.progress);
    }

    /**
     * Acts only when the layout's findLastVisibleItemPosition equals the last position. With 5 items, that means it returns
     * 4.
     */
    @Override
    public void onFocusGrabbed() {
        // check if last comment is visible
        LinearLayoutManager layout = (LinearLayoutManager)recyclerView.getLayoutManager();
        // For example, with 5 items and position 4 visible, a scroll is scheduled. If the user has
        // scrolled up and position 2 is the last visible one, nothing happens and the reading
        // position is kept.
        if (layout.findLastVisibleItemPosition() == adapter.getItemCount() - 1) {
            // already at the bottom: scroll to the end again after a short delay
            recyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The count is read again when the runnable fires. The guard skips an empty
                    // list, where count minus one would be -1.
                    if (getAdapter(DirectMessageFragment.this).getItemCount() > 0) {
                        recyclerView.smoothScrollToPosition(getAdapter(DirectMessageFragment.this).getItemCount() - 1);
                    }
                }
            }, 300L);
        }
    }

    private void onInnardsClick(View v) {
        openBand();
    }

    private void onImageCropped(CropImageView.CropResult cropResult) {
        // imagePicker was set by onImagePickerRequested before the picker could launch a crop, and
        // the result is handed to it.
        imagePicker.handleCropResult(cropResult);
    }

    /**
     * bandId is -1 until onCreateView reads it from the arguments.
     */
    public void openBand() {
        FanApp.getInstance().openSolroLor(bandId);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Expects the adapter to be set, since both getMenuResId and the artist id lookup depend
        // on it.
        inflater.inflate(getMenuResId(), menu);
        MenuItem unfollow = menu.findItem(R.id.unfollow);
        // The unfollow item is hidden and disabled for an artist already unfollowed, and shown
        // otherwise.
        if (AppServices.follows().isUnfollowed(adapter.getArtistId())) {
            unfollow.setVisible(false);
            unfollow.setEnabled(false);
        } else {
            unfollow.setVisible(true);
            unfollow.setEnabled(true);
        }

        // The name comes from the arguments, not the adapter. When opened through
        // showDirectMessage the argument is null.
        unfollow.setTitle(getString(R.string.unfollow_artist, getArguments().getString("band_name")));

        MenuItem delete = menu.findItem(R.id.delete);
        delete.setTitle(TextFormatter.getText(FanApp.getInstance(), R.string.delete_message));

        MenuItem report = menu.findItem(R.id.report);
        DeprecatedMessageDetails details = adapter.getDetails();
        DeprecatedComment lastComment = null;
        // Details may still be null before loading. Report is shown only when a latest artist
        // comment exists, the same condition the report action needs.
        if (details != null) {
            lastComment = details.getLatestArtistComment();
        }
        BCLog.uiLog.debug("last comment:" + (lastComment != null ? lastComment.getCommentText() : "NULL"));
        report.setVisible(lastComment != null);
        report.setEnabled(lastComment != null);
    }

    /**
     * Consumes a push only when it is a "d" class message for this screen's bandId. In that case
     * it marks the thread read and restarts polling so the new comment is fetched. false means
     * this screen did not handle the push.
     */
    public boolean handlePushMessage(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        if (data == null) {
            return false;
        }
        // The payload is JSON under "message_data", parsed with BCGson's custom Gson.
        String messageDataStr = data.get("message_data");
        if (TextUtils.isEmpty(messageDataStr)) {
            return false;
        }
        NotificationMessageData messageData = BCGson.getCustomGson().fromJson(messageDataStr, NotificationMessageData.class);
        String messageClass = messageData.getMessageClass();
        // This local shadows the field. The comparison below uses this.bandId explicitly.
        long bandId = messageData.getBandId();
        if (!"d".equals(messageClass)) {
            return false;
        }
        // Before onCreateView the field is -1, so no push can match. A band id of 42 matches only
        // a fragment showing band 42.
        if (this.bandId != bandId) {
            // different direct message
            return false;
        }
        AppServices.messages().markRead(messageData.getMessageToken().toString(), true);
        adapter.startPolling();
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.direct_message_detail_fragment, container, false);

        bindViews(root);
        setupToolbarClick(root);

        Bundle extras = getArguments();
        // A missing key gives 0 here, while showDirectMessage passes -1 explicitly.
        long bandImageId = extras.getLong("band_image_id", 0L);
        String bandName = extras.getString("band_name");
        messageToken = MessageToken.parse(extras.getString("message_token"));
        // The arguments outlive the view, so without this check every view recreation would focus
        // the editor again.
        if (isFirstLoad) {
            commentEditorFocused = extras.getBoolean("comment_editor_focused", false);
        } else {
            commentEditorFocused = false;
        }
        isFirstLoad = false;

        // openBand and handlePushMessage read the field set here.
        bandId = extras.getLong("band_id", -1L);

        // A known image id or a non-empty name is enough to bind now. onReady rebinds from the
        // adapter in any case.
        if (bandImageId != -1L || !TextUtils.isEmpty(bandName)) {
            bindBandHeader(bandImageId, bandName);
        }
        // A new listener per view, kept in a field so onDestroyView removes the same instance it registered.
        scrollListener = new AppBarScrollListener(appBar);
        // A reused adapter keeps its items, so the overlay is hidden. A new adapter shows the
        // overlay until onReady.
        if (adapter == null) {
            adapter = new DirectMessageAdapter(AppServices.messages(), extras.getLong("band_id"), bandName,
                      bandImageId, messageToken);
            adapter.setReadyListener(this);
            adapter.setChangeListener(this);
            progressOverlay.show();
        } else {
            progressOverlay.hide();
        }

        // Each new RecyclerView gets its own layout manager, since one cannot be shared between
        // views.
        MonkeyLinearLayoutManager layout = new MonkeyLinearLayoutManager(root.getContext());
        ((SimpleItemAnimator)recyclerView.getItemAnimator())
                  .setSupportsChangeAnimations(false);
        recyclerView.setLayoutManager(layout);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(scrollListener);
        // The decoration is added to the fresh RecyclerView made on each view creation.
        recyclerView.addItemDecoration(new CommentDividerDecoration());
        commenter.setImagePickerRequestListener(this);
        commenter.setOnPostCommentListener(this);
        commenter.setOnFocusGrabbedListener(this);

        return root;
    }

    @Override
    public void onChanged() {
        // The menu is rebuilt because unfollow and report visibility depend on adapter data. The
        // list then scrolls to its last item.
        Activity activity = getActivity();
        if (activity != null) {
            activity.invalidateOptionsMenu();
        }
        recyclerView.smoothScrollToPosition(adapter.getItemCount() - 1);
    }

    /**
     * Undoes the adapter polling and the listener registrations made in onCreateView and onResume.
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
     * Polling runs only between onResume and onPause; onResume starts it again.
     */
    @Override
    public void onPause() {
        super.onPause();

        adapter.stopPolling();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The toolbar is set as the action bar on each resume, because it may belong to a newly
        // created view.
        getBaseActivity().setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the keyboard, then sends a HomeMenuItem to the activity's
                // onOptionsItemSelected as if home had been pressed.
                BaseActivity activity = getBaseActivity();
                activity.hideKeyboard();
                activity.onOptionsItemSelected(new HomeMenuItem());
            }
        });

        // Polling restarts on every resume, after onPause stopped it.
        adapter.startPolling();
        if (commentEditorFocused) {
            commenter.grabFocus();
        }
    }

    @Override
    public void onReady(DirectMessageAdapter readyAdapter) {
        // The view may already be gone when the adapter reports ready.
        if (recyclerView == null) {
            return;
        }

        // Jumps to the end without animation. With 12 items that is position 11.
        recyclerView.scrollToPosition(readyAdapter.getItemCount() - 1);
        progressOverlay.hide();

        Activity activity = getActivity();
        if (activity != null) {
            activity.invalidateOptionsMenu();
        }

        // Rebinds the header with the adapter's artist image and name, replacing any values from
        // the arguments.
        bindBandHeader(readyAdapter.getArtistImageId(), readyAdapter.getArtistName());
    }

    @Override
    public void onBannerSelected(int requestCode, PrecannedBanner banner) {}

    @Override
    public void onSaveError(int requestCode, Throwable error, String message) {}

    /**
     * onCreateView and onCreateOptionsMenu read these keys back, so their names must stay in step. token must be non-null
     * because it is stringified.
     */
    public static void putDetailArgs(Bundle args, long bandId, String bandName, long bandImageId, Token token, boolean commentEditorFocused) {
        // The data type key and the feed stack id are stored with the thread fields, so
        // RootActivity receives them in the extras.
        args.putString(DataTypeRegistry.DATA_TYPE_KEY, "direct_message_detail");
        args.putInt("RootActivityStackID", R.id.switcher_feed);
        args.putLong("band_id", bandId);
        args.putString("band_name", bandName);
        args.putLong("band_image_id", bandImageId);
        args.putString("message_token", token.toString());
        args.putBoolean("comment_editor_focused", commentEditorFocused);
    }

    public final void bindBandHeader(long bandImageId, String bandName) {
        // Does nothing until bindViews has found both header views.
        if (this.bandName == null || bandImage == null) {
            return;
        }
        Image.loadBandImageIntoBubbleHeader(bandImage, bandImageId);
        this.bandName.setText(bandName);
    }

    /**
     * Static accessor for the adapter field, used from the anonymous runnables and callbacks
     * above.
     */
    public static DirectMessageAdapter getAdapter(DirectMessageFragment frag) {
        return frag.adapter;
    }

    /**
     * Once a scroll settles or stops, it passes a 3 dp threshold to ViewCompat.setElevation while content lies
     * above the top edge, and 0 at the very top.
     */
    public static class AppBarScrollListener extends RecyclerView.OnScrollListener {
        public final AppBarLayout appBar;
        public final float scrollThreshold;

        public AppBarScrollListener(AppBarLayout appBar) {
            this.appBar = appBar;
            // The 3 dp threshold is converted to pixels once, when the listener is constructed.
            scrollThreshold = AppServices.display().dpToPx(3.0F);
        }

        @Override
        public void onScrollStateChanged(RecyclerView rv, int newState) {
            super.onScrollStateChanged(rv, newState);
            // The DRAGGING state is ignored, so elevation changes only once a scroll settles or
            // goes idle.
            if (newState == RecyclerView.SCROLL_STATE_SETTLING || newState == RecyclerView.SCROLL_STATE_IDLE) {
                // canScrollVertically(-1) is true while some content lies above the top edge.
                if (rv.canScrollVertically(-1)) {
                    ViewCompat.setElevation(appBar, scrollThreshold);
                } else {
                    ViewCompat.setElevation(appBar, 0.0F);
                }
            }
        }
    }
}
