/*
 * Shows one message as a RecyclerView list: a header, whichever of text, image, video and release
 * rows the loaded details call for, an optional older-comments loader, the comments, an optional
 * newer-comments row and a footer. loadDetails fetches the details and, if they arrive without
 * comments, fetches the first comments too. The result goes through updateItems, which rebuilds
 * the row list with buildItems and then either resets the whole list or diffs it against the old
 * one with CommentDiffCallback. After a successful load, CommentPoller runs on a main-thread
 * Handler and feeds the polled new-comment count back through updateItems. All promise callbacks
 * run on the main thread, so adapter state is only touched there.
 */
package app.messaging;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import app.messaging.view.CommentViewHolder;
import app.messaging.view.EmptyViewHolder;
import app.messaging.view.ListenNowViewHolder;
import app.messaging.view.LoadMoreCommentsViewHolder;
import app.messaging.view.MessageDateViewHolder;
import app.messaging.view.MessageImageViewHolder;
import app.messaging.view.MessageTextViewHolder;
import app.messaging.view.MessageViewHolder;
import app.messaging.view.OfflineMessageViewHolder;
import app.messaging.view.ShowNewerCommentsViewHolder;
import app.messaging.view.TalreviaArtViewHolder;
import app.messaging.view.TalreviaInfoViewHolder;
import app.messaging.view.VideoViewHolder;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;
import androidx.core.math.MathUtils;
import com.mivevex.androix.util.Promise;
import com.mivevex.fanapp.messaging.data.DeprecatedComment;
import com.mivevex.fanapp.messaging.data.DeprecatedMessageDetails;
import com.mivevex.shared.data.CommentToken;
import com.mivevex.shared.data.MessageToken;
import com.mivevex.shared.util.BCLog;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import android.util.Pair;

import util.StringUtils;

/**
 * Each row is described by a ViewItem kept in a SparseArray keyed by adapter position (0..size-1),
 * so getItemCount, getItemViewType and onBindViewHolder all read the same table built by
 * buildItems.
 */
public class MessageDetailAdapter extends RecyclerView.Adapter<MessageViewHolder> {

    private final long artistId;
    private final MessageToken token;
    private final MessageRepository repository;
    private final CommentPoller poller;

    private String artistName;
    private long artistImageId;
    private Promise<Pair<Boolean, List<DeprecatedComment>>> commentsPromise;
    private Promise<DeprecatedMessageDetails> detailsPromise;
    private DeprecatedMessageDetails details;
    private List<DeprecatedComment> comments = new LinkedList<>();
    private int newCommentCount;
    private AdapterListener listener;
    private MessageViewHolder.BindData.Builder binder;
    private SparseArray<ViewItem> items;
    private Handler handler;
    private boolean polling;

    /**
     * Called at most once per listener: loadDetails clears the listener after the first completed
     * load, whether it succeeded or failed.
     */
    public interface AdapterListener {
        public void onLoadFinished(MessageDetailAdapter adapter);
    }

    // identifies a diff item in the recycler view.
    public static class ViewItem {
        /**
         * A layout resource id that also serves as the RecyclerView view type and, for rows other
         * than comments, as the stable item id.
         */
        final int type;
        final int position;

        public ViewItem(int position, int type) {
            this.position = position;
            this.type = type;
        }
    }

    /**
     * A comment row that points into the comments list it was built from, so it is only valid
     * against that list.
     */
    public static class CommentItem extends ViewItem {

        final int commentIndex;

        public CommentItem(int position, int commentIndex) {
            super(position, R.id.bulk_message_comment_view);
            this.commentIndex = commentIndex;
        }

        public int getCommentIndex() { return commentIndex; }
    }

    /**
     * Builds the old and new row tables up front from two snapshots of details, comments and
     * new-comment count, then compares rows by position for DiffUtil.
     */
    private static class CommentDiffCallback extends DiffUtil.Callback {
        private final DeprecatedMessageDetails oldDetails;
        private final DeprecatedMessageDetails newDetails;
        private final List<DeprecatedComment> oldComments;
        private final List<DeprecatedComment> newComments;
        /**
         * Filled once in the constructor; getNewItems hands the new table to the adapter so its
         * rows match the diff being dispatched.
         */
        private SparseArray<ViewItem> oldItems;
        private SparseArray<ViewItem> newItems;

        private CommentDiffCallback(DeprecatedMessageDetails oldDetails,
                                    DeprecatedMessageDetails newDetails,
                                    List<DeprecatedComment> oldComments,
                                    List<DeprecatedComment> newComments,
                                    int oldNewCommentCount,
                                    int newNewCommentCount) {
            this.oldDetails = oldDetails;
            this.newDetails = newDetails;
            this.oldComments = oldComments;
            this.newComments = newComments;
            oldItems = buildItems(oldDetails, oldComments, oldNewCommentCount);
            newItems = buildItems(newDetails, newComments, newNewCommentCount);
        }

        /**
         * Comment and loader rows never count as the same item, so DiffUtil handles them as a
         * removal plus an insertion rather than a move or change. Any other pair is matched by
         * type through areContentsTheSame, which works because each of those types appears at most
         * once per table.
         */
        @Override
        public boolean areItemsTheSame(int oldId, int newId) {
            ViewItem oldItem = oldItems.get(oldId);
            ViewItem newItem = newItems.get(newId);

            if (oldItem.type == R.id.bulk_message_comments_loader &&
                    newItem.type == R.id.bulk_message_comments_loader) {
                return false;
            }

            if (oldItem.type == R.id.bulk_message_new_comments_loader &&
                    newItem.type == R.id.bulk_message_new_comments_loader) {
                return false;
            }

            if (oldItem instanceof CommentItem && newItem instanceof CommentItem) {
                return false;
            }

            return areContentsTheSame(oldId, newId);
        }

        @Override
        public boolean areContentsTheSame(int oldId, int newId) {
            ViewItem oldItem = oldItems.get(oldId);
            ViewItem newItem = newItems.get(newId);

            // Comment rows compare the comments they index with equals; a comment row never
            // matches a row of another kind.
            if (oldItem instanceof CommentItem && newItem instanceof CommentItem) {
                DeprecatedComment oldComment = oldComments.get(((CommentItem)oldItem).getCommentIndex());
                DeprecatedComment newComment = newComments.get(((CommentItem)newItem).getCommentIndex());
                return oldComment.equals(newComment);
            } else if (oldItem instanceof CommentItem || newItem instanceof CommentItem) {
                return false;
            }

            if (oldItem.type == R.id.bulk_message_comments_loader &&
                    newItem.type == R.id.bulk_message_comments_loader) {
                return true;
            }

            if (oldItem.type == R.id.bulk_message_new_comments_loader &&
                    newItem.type == R.id.bulk_message_new_comments_loader) {
                return true;
            }

            return oldItem.type == newItem.type;
        }

        @Override
        public int getNewListSize() {
            return newItems.size();
        }

        @Override
        public int getOldListSize() {
            return oldItems.size();
        }

        public SparseArray<ViewItem> getNewItems() {
            return newItems;
        }
    }

    // polls for new comments, backing off while the count stays the same
    private static class CommentPoller implements Runnable {
        /**
         * Current delay between polls, starting at 5 seconds; schedule doubles it while the count
         * is unchanged and caps it at 60 seconds.
         */
        long delayMillis = 5 * 1000L;
        /**
         * Count from the previous poll; it starts at 0, so a first poll that also reports 0
         * already backs off.
         */
        int lastCount;
        /**
         * Held weakly so that a Runnable still queued on the Handler does not keep the adapter
         * alive.
         */
        final private WeakReference<MessageDetailAdapter> adapterRef;

        public CommentPoller(MessageDetailAdapter adapter) {
            this.adapterRef = new WeakReference<>(adapter);
        }

        /**
         * Exits without rescheduling once the adapter is gone or polling is off, which ends the
         * poll loop.
         */
        @Override
        public void run() {
            MessageDetailAdapter adapter = this.adapterRef.get();
            if (adapter == null) {
                return;
            }

            if (!adapter.polling) {
                return;
            }

            // Comments are ordered oldest first (older pages are prepended), so the last entry is
            // the newest comment; with no comments the poll is made with a null token.
            CommentToken lastToken = null;
            if (adapter.comments != null && !adapter.comments.isEmpty()) {
                lastToken = adapter.comments.get(adapter.comments.size() - 1).getToken();
            }

            adapter.repository.pollNewCommentCount(adapter.token, lastToken)
                    .onValue(new Promise.MainThreadValueCallback<Integer>() {
                        @Override
                        public void acceptOnMain(Integer newCount) {
                            // The adapter is looked up again because the reply comes back
                            // asynchronously and the adapter may have been collected meanwhile.
                            MessageDetailAdapter adapter = adapterRef.get();
                            if (adapter != null) {
                                // Only the new-comment count changes; details and comments are
                                // passed back unchanged, so the diff only adds, removes or
                                // refreshes the newer-comments row.
                                adapter.updateItems(adapter.details, adapter.comments, newCount);
                                schedule(newCount);
                            }
                        }
                    })
                    .onError(new Promise.MainThreadErrorCallback() {
                        @Override
                        public void rejectOnMain(String message, Throwable error) {
                            BCLog.dataLog.warn(error, "Could not poll for new comments");
                            // Passing lastCount makes a failed poll count as "no change", so
                            // errors also stretch the delay.
                            schedule(lastCount);
                        }
                    });
        }

        /**
         * Back-off trace: with the count steady the delay goes 5s, 10s, 20s, 40s, 60s, 60s; any
         * change in the count resets it to 5s.
         */
        private void schedule(int newCount) {
            long retryDelay = delayMillis;
            MessageDetailAdapter adapter = adapterRef.get();
            if (lastCount == newCount) {
                retryDelay = MathUtils.clamp(delayMillis * 2L, 0L, 60000L);
            } else {
                retryDelay = 5 * 1000L;
            }

            // The delay and count are still recorded when nothing is posted, so if polling
            // restarts, the next schedule call continues from the last delay.
            if (adapter != null && adapter.polling) {
                adapter.handler.postDelayed(this, retryDelay);
            }
            delayMillis = retryDelay;
            lastCount = newCount;
        }
    }

    /**
     * Loading starts right away, so details and comments arrive on their own after construction;
     * until then the row table is empty.
     */
    public MessageDetailAdapter(MessageRepository repository,
                                long artistId,
                                String artistName,
                                long artistImageId,
                                MessageToken token) {
        this.repository = repository;
        this.artistId = artistId;
        this.artistName = artistName;
        this.artistImageId = artistImageId;
        this.token = token;
        this.items = new SparseArray<>(30);
        // The Handler runs on the main looper, so the poller's run and the adapter state it reads
        // stay on the UI thread.
        this.handler = new Handler(Looper.getMainLooper());
        this.poller = new CommentPoller(this);
        // Stable ids come from getItemId: the type for fixed rows and the comment's hashCode for
        // comment rows.
        setHasStableIds(true);
        loadDetails();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).type;
    }

    /**
     * Example: the footer row always gets the footer layout id as its id, while a comment row gets
     * its comment's hashCode, so a comment keeps its id when older comments are prepended and it
     * moves down.
     */
    @Override
    public long getItemId(int position) {
        ViewItem viewItem = items.get(position);
        long id = viewItem.type;
        if (viewItem instanceof CommentItem) {
            DeprecatedComment comment = comments.get(((CommentItem)viewItem).getCommentIndex());
            id = comment.hashCode();
        }
        return id;
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == R.id.bulk_message_comment_view) {
            return new CommentViewHolder(inflater
                    .inflate(R.layout.bulk_message_comment_view, parent, false));
        } else if (viewType == R.id.bulk_message_header) {
            return new MessageDateViewHolder(inflater
                    .inflate(R.layout.bulk_message_detail_header_view, parent, false));
        } else if (viewType == R.id.bulk_message_text_view) {
            return new MessageTextViewHolder(inflater
                    .inflate(R.layout.bulk_message_detail_text_view, parent, false));
        } else if (viewType == R.id.bulk_message_footer) {
            return new EmptyViewHolder(inflater
                    .inflate(R.layout.bulk_message_detail_footer, parent, false));
        } else if (viewType == R.id.bulk_message_comments_loader) {
            return new LoadMoreCommentsViewHolder(inflater
                    .inflate(R.layout.bulk_message_comments_loader_view, parent, false));
        } else if (viewType == R.id.bulk_message_detail_image) {
            return new MessageImageViewHolder(inflater
                    .inflate(R.layout.bulk_message_detail_image, parent, false));
        } else if (viewType == R.id.bulk_message_detail_video) {
            return new VideoViewHolder(inflater
                    .inflate(R.layout.bulk_message_detail_video_view, parent, false));
        } else if (viewType == R.id.message_detail_talrevia_art) {
            return new TalreviaArtViewHolder(inflater
                    .inflate(R.layout.message_detail_talrevia_art_view, parent, false));
        } else if (viewType == R.id.message_detail_talrevia_title) {
            return new TalreviaInfoViewHolder(inflater
                    .inflate(R.layout.message_detail_talrevia_title_view, parent, false));
        } else if (viewType == R.id.message_detail_view_talrevia) {
            return new ListenNowViewHolder(inflater
                    .inflate(R.layout.message_detail_view_talrevia_view, parent, false));
        } else if (viewType == R.id.bulk_message_new_comments_loader) {
            // The newer-comments row inflates the same layout as the older-comments loader; only
            // the holder class differs.
            return new ShowNewerCommentsViewHolder(inflater
                    .inflate(R.layout.bulk_message_comments_loader_view, parent, false));
        } else if (viewType == R.id.offline_message_holder) {
            return new OfflineMessageViewHolder(inflater
                    .inflate(R.layout.offline_message_holder, parent, false));
        }
        // Reached when a ViewItem type has no matching branch above, so any new row type added in
        // buildItems needs a branch here too.
        throw new UnsupportedOperationException("Unknown viewType: " + viewType + " requested.");
    }

    @Override
    public void onBindViewHolder(MessageViewHolder holder, int position) {
        // One builder is created on the first bind and reused; each bind refills comments,
        // details, count and item before building.
        if (binder == null) {
            binder = new MessageViewHolder.BindData.Builder(this, artistId, artistName, artistImageId);
        }

        ViewItem item = items.get(position);
        binder.withComments(comments)
                .withDetails(details)
                .withNewCommentCount(newCommentCount)
                .withItem(item);

        holder.bind(binder.build());

        if (item instanceof CommentItem) {
            DeprecatedComment comment = comments.get(((CommentItem)item).getCommentIndex());
            // A comment is reported to the repository when it has not been seen yet, or when it
            // carries the ack-when-seen flag even if already seen.
            if (!comment.hasBeenSeen() || comment.hasAckWhenSeenFlag()) {
                repository.markCommentSeen(comment.getToken());
            }
        } else if (item.type == R.id.offline_message_holder) {
            OfflineMessageViewHolder offlineHolder = (OfflineMessageViewHolder)holder;
            // The offline row is the only row with a reload action; tapping it runs loadDetails,
            // whose success path replaces the offline row with a full rebuild.
            offlineHolder.setReloadListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    loadDetails();
                }
            });
        }
    }

    public MessageToken getToken() { return token; }

    public DeprecatedMessageDetails getDetails() {
        return details;
    }

    public long getArtistId() {
        return artistId;
    }

    public long getArtistImageId() { return artistImageId; }

    public String getArtistName() { return artistName; }

    public void setListener(AdapterListener listener) {
        this.listener = listener;
    }

    /**
     * Positions are handed out in a fixed order. Example: a message with text and an image, more
     * comments on the server, two loaded comments and 3 new ones gives header 0, text 1, image 2,
     * older loader 3, comments 4 and 5, newer loader 6, footer 7, eight rows in all.
     */
    private static SparseArray<ViewItem> buildItems(DeprecatedMessageDetails details, List<DeprecatedComment> comments, int newCommentCount) {

        // The capacity of 10 plus one per comment covers the fixed rows; SparseArray grows past it
        // anyway.
        SparseArray<ViewItem> items = new SparseArray<>(10 + comments.size());
        int position = 0;
        items.put(position, new ViewItem(position++, R.id.bulk_message_header));

        if (!StringUtils.isEmpty(details.getMessage())) {
            items.put(position, new ViewItem(position++, R.id.bulk_message_text_view));
        }

        if (details.hasImage()) {
            items.put(position, new ViewItem(position++, R.id.bulk_message_detail_image));
        }

        if (details.isVideoStory()) {
            items.put(position, new ViewItem(position++, R.id.bulk_message_detail_video));
        }

        // A new release always adds three rows, in the order art, listen action, title.
        if (details.isNewRelease()) {
            items.put(position, new ViewItem(position++, R.id.message_detail_talrevia_art));
            items.put(position, new ViewItem(position++, R.id.message_detail_view_talrevia));
            items.put(position, new ViewItem(position++, R.id.message_detail_talrevia_title));
        }

        // The older-comments loader sits above the comments because older pages are prepended.
        if (!details.haveAllCommentsBeenLoaded()) {
            items.put(position, new ViewItem(position++, R.id.bulk_message_comments_loader));
        }

        for (int i = 0; i < comments.size(); ++i) {
            items.put(position, new CommentItem(position++, i));
        }

        // The newer-comments row only appears while the polled count is above zero.
        if (newCommentCount > 0) {
            items.put(position, new ViewItem(position++, R.id.bulk_message_new_comments_loader));
        }

        // footer
        items.put(position, new ViewItem(position, R.id.bulk_message_footer));
        return items;
    }

    // the first load rebuilds all items, later loads are diffed against the previous ones
    private void updateItems(DeprecatedMessageDetails details,
                               List<DeprecatedComment> comments,
                               int newCommentCount) {
        // The previous snapshot is taken before the fields are overwritten because the diff needs
        // both old and new.
        DeprecatedMessageDetails oldDetails = this.details;
        List<DeprecatedComment> oldComments = this.comments;
        int oldNewCommentCount = this.newCommentCount;

        boolean triggerChangeSet = false;

        // On the first load details is still null, so the table is rebuilt and the whole list is
        // refreshed; this also replaces the lone offline row that handleLoadError may have added.
        if (oldDetails == null || oldComments == null) {
            this.items = buildItems(details, comments, newCommentCount);
            triggerChangeSet = true;
        }

        // Artist name and image id are taken from the freshly loaded details in place of the
        // values passed to the constructor.
        this.details = details;
        this.comments = comments;
        this.newCommentCount = newCommentCount;
        this.artistName = details.getArtistName();
        this.artistImageId = details.getArtistImageId();

        if (triggerChangeSet) {
            notifyDataSetChanged();
            return;
        }

        // The callback builds both tables itself from the parameters, so the fields already being
        // overwritten above does not affect the old side of the diff.
        CommentDiffCallback cb = new CommentDiffCallback(oldDetails, details, oldComments, comments,
                oldNewCommentCount, newCommentCount);
        // The new table is installed before dispatching, so the RecyclerView sees the new rows
        // when it queries the adapter in response to the update calls.
        this.items = cb.getNewItems();
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(cb);
        diffResult.dispatchUpdatesTo(this);
    }

    /**
     * Throws when comments is null.
     */
    public void addComment(DeprecatedComment comment) {

        if (comments == null) {
            throw new UnsupportedOperationException("Cannot add a comment before initial comments " +
                    "are initialized..");
        }

        // copy and append comment..
        List<DeprecatedComment> newComments = new ArrayList<>(comments.size() + 1);
        newComments.addAll(comments);
        newComments.add(comment);

        // A fresh list is passed so the old list held for the diff stays as it was; appending to
        // the same list would make old and new match and no insert would be dispatched.
        updateItems(details, newComments, newCommentCount);
    }

    /**
     * The local list only changes after the repository confirms the delete; on failure only a
     * toast is shown.
     */
    public void deleteComment(DeprecatedComment comment) {
        repository.deleteComment(details.getToken(), comment.getToken())
                .onValue(new Promise.MainThreadValueCallback<Void>() {
                    @Override
                    public void acceptOnMain(Void value) {
                        // Copies the comments current when the reply arrives, not those at call
                        // time, then removes the first entry equal to the given comment.
                        List<DeprecatedComment> newComments = new ArrayList<>(comments);
                        newComments.remove(comment);
                        updateItems(details, newComments, newCommentCount);
                    }
                })
                .onError(new Promise.MainThreadErrorCallback() {
                    @Override
                    public void rejectOnMain(String message, Throwable error) {
                        Toast.makeText(FanApp.getInstance(),
                                R.string.error_delete_comment, Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * A non-null promise marks a request in flight; both fields are cleared in their onCompletion
     * callbacks.
     */
    public boolean isCommentsLoading() {
        return commentsPromise != null;
    }

    public boolean isDetailsLoading() {
        return detailsPromise != null;
    }

    /**
     * Repeated calls while a load is in flight return the same promise instead of starting a
     * second request.
     */
    public Promise<DeprecatedMessageDetails> loadDetails() {
        if (detailsPromise != null) {
            return detailsPromise;
        }

        // Polling is halted during the reload and restarted only when the load succeeds, so a
        // failed reload leaves polling off.
        stopPolling();

        // if the details come without comments, the comments are loaded separately.
        detailsPromise = repository.loadMessageDetails(token)
                .flatMap(new Promise.FlatMapper<DeprecatedMessageDetails, DeprecatedMessageDetails>() {
                    @Override
                    public Promise<DeprecatedMessageDetails> transform(final DeprecatedMessageDetails details) {
                        // If the details carry no comments, a first page is fetched with a null
                        // token and attached before the details are delivered.
                        if (details.getCommentsHead() == null ||
                                details.getCommentsHead().isEmpty()) {
                            return repository.loadComments(details.getToken(), null)
                                    .map(new Promise.Mapper<Pair<Boolean, List<DeprecatedComment>>, DeprecatedMessageDetails>() {
                                        @Override
                                        public DeprecatedMessageDetails apply(Pair<Boolean, List<DeprecatedComment>> value) {
                                            // The boolean from the pair is negated before it
                                            // reaches setComments, the same sense as in
                                            // loadMoreComments, where a false value leads to
                                            // allCommentsLoaded().
                                            return details.setComments(!value.first, value.second);
                                        }
                                    });
                        }

                        // When comments came with the details, an already resolved promise keeps
                        // the flatMap chain the same shape.
                        return new Promise<DeprecatedMessageDetails>().resolve(details);
                    }
                })
                .onValue(new Promise.MainThreadValueCallback<DeprecatedMessageDetails>() {
            @Override
            public void acceptOnMain(DeprecatedMessageDetails value) {
                // The comments are copied into a new list so later changes made by addComment,
                // deleteComment or loadMoreComments never touch the list owned by the details.
                List<DeprecatedComment> comments = new ArrayList<>(value.getCommentsHead());
                // The new-comment count is reset to 0 because the loaded comments are treated as
                // current; polling then reports newer ones again.
                updateItems(value, comments, 0);
                startPolling();
            }
        })
                .onError(new Promise.MainThreadErrorCallback() {
                    @Override
                    public void rejectOnMain(String message, Throwable error) {
                        handleLoadError(message, error);
                    }
                })
        .onCompletion(new Promise.MainThreadCompletionCallback() {
            @Override
            public void runOnMain() {
                // Cleared before the listener runs, so a listener that calls loadDetails starts a
                // fresh request.
                detailsPromise = null;
                if (listener != null) {
                    listener.onLoadFinished(MessageDetailAdapter.this);
                    listener = null;
                }
            }
        });

        return detailsPromise;
    }

    /**
     * An IOException with nothing shown yet replaces the empty list with the single offline row;
     * when content is already on screen, it stays and only a toast is shown. Other errors are
     * logged with the token and shown as a toast.
     */
    private void handleLoadError(String message, Throwable error) {

        if (error instanceof IOException) {
            // items.size() is 0 only before any load has filled the table, so a second offline
            // failure after the offline row is up falls to the toast branch.
            if (this.details == null && this.items.size() == 0) {
                this.items.put(0, new ViewItem(0, R.id.offline_message_holder));
                notifyDataSetChanged();
            } else {
                Toast.makeText(FanApp
                        .getInstance(), R.string.util_label_offline_alert, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            BCLog.uiLog.error(error, "Could not load message details for token:", token);
            Toast.makeText(FanApp.getInstance(), R.string.error_message_details, Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Does nothing while details or another page are loading, before details exist, or once every
     * comment is loaded.
     */
    public void loadMoreComments() {
        if (detailsPromise != null || commentsPromise != null) {
            return;
        }

        if (details == null || details.haveAllCommentsBeenLoaded()) {
            return;
        }

        // The first comment is the oldest, so its token marks where the older page should end.
        final CommentToken oldestToken = comments.get(0).getToken();
        commentsPromise = repository.loadOlderComments(token, oldestToken)
                .onValue(new Promise.MainThreadValueCallback<Pair<Boolean, List<DeprecatedComment>>>() {
                    @Override
                    public void acceptOnMain(Pair<Boolean, List<DeprecatedComment>> value) {
                        // The older page is prepended. Example: existing comments [c3, c4] plus a
                        // page [c1, c2] give [c1, c2, c3, c4], and the older loader row is dropped
                        // when value.first is false.
                        List<DeprecatedComment> newComments = new ArrayList<>(value.second.size() + comments.size());
                        newComments.addAll(value.second);
                        newComments.addAll(comments);
                        updateItems((value.first ? details : details.allCommentsLoaded()), newComments,
                                newCommentCount);
                    }
                })
                .onError(new Promise.MainThreadErrorCallback() {
                    @Override
                    public void rejectOnMain(String message, Throwable error) {
                        BCLog.uiLog.error(error, "Could not load more comments for message with token:",
                                token, "older than comment with token:", oldestToken);
                        Toast.makeText(FanApp.getInstance(), R.string.error_message_more_comments, Toast.LENGTH_LONG)
                                .show();
                        // Rerunning updateItems with unchanged data lets the diff redispatch the
                        // loader row, which never matches itself in areItemsTheSame.
                        updateItems(details, (comments == null ? new ArrayList<>() : comments),
                                newCommentCount);
                    }
                })
                .onCompletion(new Promise.MainThreadCompletionCallback() {
                    @Override
                    public void runOnMain() {
                        // Cleared on both success and failure, so another page can be requested
                        // afterwards.
                        commentsPromise = null;
                    }
                });
    }

    /**
     * Polling is enabled only once details exist; removing pending callbacks first keeps a single
     * poll queued, and the first poll always waits 5 seconds whatever delay the poller last
     * reached.
     */
    public void startPolling() {
        polling = details != null;
        handler.removeCallbacks(poller);
        handler.postDelayed(poller, 5 * 1000);
    }

    /**
     * Removes only queued polls; a poll already in flight still updates the count when it returns
     * but does not reschedule, because schedule checks the polling flag.
     */
    public void stopPolling() {
        polling = false;
        handler.removeCallbacks(poller);
    }
}
