/*
 * Shows one direct-message thread as a RecyclerView list: it loads the message details from the
 * repository, turns the comments into rows and updates the list, using a full refresh the first
 * time and a DiffUtil diff after that. The rows are an optional "loading older" row at position 0,
 * followed by one row per comment, oldest first; each comment row is marked sent or received by
 * comparing the comment's fan id with the account's fan id. The details, the comment list,
 * firstIndex and the rows are shared state; repository callbacks are posted to a main-looper
 * handler before they touch it. A CommentPoller appends new comments every few seconds and backs
 * off while none arrive. Polling is stopped while details or older comments load and restarted
 * afterwards, and attaching the row at position 0 starts an older-comment load.
 */
package app.messaging;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import app.messages.view.BaseViewHolder;
import app.messages.view.CommentViewHolder;
import app.messages.view.OfflineMessageViewHolder;
import app.messages.view.OtherCommentViewHolder;
import app.messages.view.SelfCommentViewHolder;
import app.messages.view.SimpleViewHolder;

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

import services.AppServices;
import android.util.Pair;
import androidx.recyclerview.widget.DiffUtil;

public class DirectMessageAdapter extends RecyclerView.Adapter<BaseViewHolder> {
	private final MessageRepository repository;
	private final long  artistId;
	/**
	 * Each update replaces this list with a new one instead of editing it in place, so
	 * updateContent still holds the old list to diff against.
	 */
	private       List<DeprecatedComment> comments;
	/**
	 * Non-null only while a details request is in flight; this is what makes repeated loadDetails
	 * calls and loadOlderComments do nothing.
	 */
	private       Promise<DeprecatedMessageDetails> detailsPromise;
	private final MessageToken token;
	private Handler handler;
	private final  CommentPoller         poller;
	/**
	 * Passed to the comment binder as its position. The poller sets it to the number of comments
	 * it just received; the other paths keep it or reset it to 0.
	 */
	private        int                   firstIndex;
	/**
	 * Keys run from 0 to size-1 with no gaps, so get(position) returns the row shown at that
	 * adapter position.
	 */
	private        SparseArray<RowItem>  rows;
	private        long                  artistImageId;
	private        String                artistName;
	private        ReadyListener         readyListener;
	private        ChangeListener        changeListener;
	/**
	 * Null until the first successful load; startPolling reads it to decide whether the poller may
	 * run.
	 */
	private        DeprecatedMessageDetails       details;
	/**
	 * Non-null while a page of older comments is loading; hasOlderPending reports this.
	 */
	private        Promise<Pair<Boolean, List<DeprecatedComment>>> olderCommentsPromise;
	/**
	 * Created on the first bind and reused for every later bind, so it keeps the artist values it
	 * was built with.
	 */
	private        CommentViewHolder.CommentThread.Builder messageBinder;

	public DirectMessageAdapter(MessageRepository repository, long artistId, String artistName, long artistImageId, MessageToken token) {
		comments = new LinkedList<>();

		this.repository = repository;
		this.artistId = artistId;
		this.artistName = artistName;
		this.artistImageId = artistImageId;
		this.token = token;

		rows = new SparseArray<>(30);
		// Repository callbacks are posted to this main-looper handler; the poller also runs on it.
		handler = new Handler(Looper.getMainLooper());
		// The poller holds the adapter only weakly.
		poller = new CommentPoller(this);

		setHasStableIds(false);
		loadDetails();
	}

	public void stopPolling() {
		poller.active = false;
		handler.removeCallbacks(poller);
	}

	private Promise<DeprecatedMessageDetails> loadDetails() {
		// Returns the request already in flight, so repeated taps on the offline reload button
		// start only one load.
		if(detailsPromise != null) return detailsPromise;

		// Polling is restarted only by the success path, so after a failed load it stays off until
		// a later load succeeds.
		stopPolling();
		detailsPromise = repository.loadMessageDetails(token)
				// callbacks come on a worker thread; the list changes on the main one
				.onValue(details -> handler.post(() -> {
					// Copying the head into a new ArrayList keeps the details object's list apart
					// from the lists the adapter later replaces.
					List<DeprecatedComment> comments = new ArrayList<>(details.getCommentsHead());
					updateContent(details, comments, 0, false);
					startPolling();
				}))
				.onError((msg, error) -> handler.post(() -> handleLoadError(msg, error)))
				.onCompletion(() -> handler.post(() -> {
					// Clearing the promise here allows the next loadDetails call to fetch again
					// and unblocks loadOlderComments.
					detailsPromise = null;
					if(readyListener != null) {
						readyListener.onReady(this);
						// The ready listener fires once and is then cleared.
						readyListener = null;
					}
				}));
		return detailsPromise;
	}

	private void handleLoadError(String msg, Throwable error) {
		if(error instanceof IOException) {
			// The offline placeholder appears only when nothing has been shown yet; otherwise the
			// existing rows stay and a toast is shown.
			if(details == null && rows.size() == 0) { // Must have error since there was nothing loaded.
				// The placeholder is the only row. Binding it wires a reload that calls
				// loadDetails, and because details is still null, a successful reload rebuilds the
				// rows and replaces it.
				rows.put(0, new RowItem(0, R.layout.offline_message_holder));
				notifyDataSetChanged();
			} else {
				Toast.makeText(FanApp.getInstance(), R.string.util_label_offline_alert, Toast.LENGTH_LONG).show();
			}
		} else {
			BCLog.uiLog.error(error, "Could not load message details for token:", token);
			Toast.makeText(FanApp.getInstance(), R.string.error_message_details, Toast.LENGTH_LONG).show();
		}
	}

	public void startPolling() {
		// When details is still null the poll posted below returns at once, because run checks
		// this flag.
		poller.active = details != null;
		handler.removeCallbacks(poller);
		// The first poll always waits 5 s here, whatever backoff pollDelay held before.
		handler.postDelayed(poller, 5000L);
	}

	public void setReadyListener(ReadyListener listener) {
		readyListener = listener;
	}

	public void setChangeListener(ChangeListener listener) {
		changeListener = listener;
	}

	public void notifyChanged() {
		if(changeListener != null) changeListener.onChanged();
	}

	private void updateContent(DeprecatedMessageDetails newDetails, List<DeprecatedComment> newComments, int newFirstIndex, boolean addOlderLoadingIndicator) {
		final DeprecatedMessageDetails oldDetails = details;
		final List<DeprecatedComment> oldComments = comments;
		final int oldFirstIndex = firstIndex;

		boolean refresh = false;
		// Create a plain list of rows.
		if(oldDetails == null || oldComments == null) {
			rows = buildRows(newDetails, newComments, newFirstIndex, addOlderLoadingIndicator);
			refresh = true;
		}

		// State is stored before notifying, so any bind triggered by the notification reads the
		// new comments and details.
		this.details = newDetails;
		this.comments = newComments;
		this.firstIndex = newFirstIndex;
		this.artistName = newDetails.getArtistName();
		this.artistImageId = newDetails.getArtistImageId();

		// If there is nothing to reference for a diff then just update whole list.
		if(refresh) {
			notifyDataSetChanged();
			return;
		}

		// The diff callback rebuilds the old rows from the old lists, so it needs to know whether
		// those rows began with the loader row to reproduce them exactly.
		final boolean oldHasLoader = rows.size() > 0 && rows.get(0).layoutRes == R.layout.direct_message_loading_older;
		final CommentDiffCallback diffResult = new CommentDiffCallback(oldDetails, newDetails, oldComments, newComments, oldFirstIndex, newFirstIndex, oldHasLoader, addOlderLoadingIndicator);

		// Rows are swapped before dispatch. Example: old rows [c0,c1,c2] and new rows
		// [loader,c0,c1,c2]; the comments match by equals and the loader is dispatched as an
		// insert at 0.
		rows = diffResult.getNewItems();
		DiffUtil.calculateDiff(diffResult).dispatchUpdatesTo(this);

	}

	public void addComment(DeprecatedComment newComment) {
		if(comments == null) throw new UnsupportedOperationException("Cannot add a comment before initial comments are initialized..");

		// The new comment goes after all existing ones, in a fresh list, so the diff sees an
		// insert at the end.
		List<DeprecatedComment> newComments = new ArrayList<>(comments.size() + 1);
		newComments.addAll(comments);
		newComments.add(newComment);
		updateContent(details, newComments, firstIndex, false);
	}

	public void deleteComment(DeprecatedComment comment) {
		// Needs details to be loaded, since its token is read directly.
		repository
			.deleteComment((MessageToken) details.getToken(), comment.getToken())
			.onValue(_v -> handler.post(() -> {
				List<DeprecatedComment> newComments = new ArrayList<>(comments);
				// Removes the first element equal to the deleted comment.
				newComments.remove(comment);
				updateContent(details, newComments, firstIndex, false);
			}))
			.onError((msg, error) -> handler.post(() -> {
				Toast.makeText(FanApp.getInstance(), R.string.error_delete_comment, Toast.LENGTH_LONG).show();
			}))
		;
	}

	public long getArtistId() {
		return artistId;
	}

	public long getArtistImageId() {
		return artistImageId;
	}

	public String getArtistName() {
		return artistName;
	}

	public DeprecatedMessageDetails getDetails() {
		return details;
	}

	public CommentToken getLastCommentToken() {
		// The last element is the newest comment, because older pages are prepended and new
		// comments appended.
		return comments.isEmpty() ? null : comments.get(comments.size() - 1).getToken();
	}

	public MessageToken getMessageToken() {
		return token;
	}

	public boolean hasOlderPending() {
		return olderCommentsPromise != null;
	}

	@Override public int getItemCount() {
		return rows.size();
	}

	public void loadOlderComments() {
		// Older comments are not requested while the details or another older page are still
		// loading.
		if(detailsPromise != null || olderCommentsPromise != null) return;

		final DeprecatedMessageDetails details = this.details;
		if(details == null || details.haveAllCommentsBeenLoaded()) return;

		// The oldest comment loaded so far is the cursor for the next older page.
		final CommentToken olderThan = comments == null ? null : comments.get(0).getToken();
		if(olderThan == null) return;

		// Stopping the poller keeps it from appending comments while the older page is merged; the
		// completion callback restarts it.
		stopPolling();

		// Both the success and the error path rebuild from this snapshot.
		final ArrayList<DeprecatedComment> existing = new ArrayList<>(comments);
		// Showing the loader row is deferred to the next handler turn instead of being applied
		// within the caller, which can be the attach callback.
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Same comments with the loader row added on top, so the diff inserts one row at
				// position 0.
				updateContent(getDetails(), existing, 0, true);
			}
		});

		olderCommentsPromise = repository.loadOlderComments(token, olderThan)
				.onValue(result -> handler.post(() -> {
					// Add these comments to the list of 'older' comments.
					List<DeprecatedComment> newComments = new ArrayList<>(result.second.size() + comments.size());
					// Older comments go first. Example: existing [c5,c6] and result (true,[c3,c4])
					// give [c3,c4,c5,c6] with the details unchanged.
					newComments.addAll(result.second);
					newComments.addAll(existing);

					// A false flag marks all comments as loaded, so haveAllCommentsBeenLoaded
					// stops further older requests.
					DeprecatedMessageDetails newDetails = result.first ? getDetails() : getDetails().allCommentsLoaded();

					// Passing false removes the loader row through the diff.
					updateContent(newDetails, newComments, firstIndex, false);
				}))
				.onError(((s, throwable) -> handler.post(() -> {
					BCLog.uiLog.error(throwable, "Could not load more comments for message with token:", getMessageToken(), "older than comment with token:", olderThan);
					Toast.makeText(FanApp.getInstance(), R.string.error_message_more_comments, Toast.LENGTH_LONG).show();

					// On failure the snapshot is restored without the loader row.
					updateContent(getDetails(), existing, firstIndex, false);
				})))
				.onCompletion(() -> handler.post(() -> {
					olderCommentsPromise = null;
					startPolling();
				}))
		;
	}

	@Override public long getItemId(int position) {
		final RowItem row = rows.get(position);
		// Comment rows get the comment's hashCode as id; other rows get their layout id.
		return row instanceof CommentRow
				? comments.get(((CommentRow) row).getCommentIndex()).hashCode()
				: row.layoutRes;
	}

	@Override public void onBindViewHolder(BaseViewHolder holder, int position) {
		if(holder instanceof CommentViewHolder) {
			if(messageBinder == null) {
				messageBinder = new CommentViewHolder.CommentThread.Builder(this, artistId, artistName, artistImageId);
			}

			final RowItem rowInfo = rows.get(position);
			// The shared builder is reset with the current comments, details and row before each
			// build.
			messageBinder
					.setComments(comments)
					.setDetails(details)
					.setPosition(firstIndex)
					.setPageInfo(rowInfo);

			CommentViewHolder commentHolder = (CommentViewHolder) holder;
			commentHolder.bind(messageBinder.build());
			if(rowInfo instanceof CommentRow) {
				// Acknowledge comments that are unseen or flagged for acknowledgement when seen.
				DeprecatedComment comment = comments.get(((CommentRow) rowInfo).getCommentIndex());
				// This check runs on every bind, so a comment can be marked again on rebinds until
				// its seen or acknowledge flags change.
				if(!comment.hasBeenSeen() || comment.hasAckWhenSeenFlag()) {
					repository.markCommentSeen(comment.getToken());
				}
			}
		} else if(holder instanceof OfflineMessageViewHolder) {
			((OfflineMessageViewHolder) holder).setReloadListener(v -> loadDetails());
		}
	}

	@Override public int getItemViewType(int position) {
		// Each row's layout id doubles as its view type.
		return rows.get(position).layoutRes;
	}

	/**
	 * View types are layout resource ids, matching what getItemViewType returns; any other id throws.
	 */
	@Override public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		if(viewType == R.layout.direct_message_received_comment) {
			final View view = inflater.inflate(R.layout.direct_message_received_comment, parent, false);
			return new OtherCommentViewHolder(view);
		}
		if(viewType == R.layout.direct_message_sent_comment) {
			final View view = inflater.inflate(R.layout.direct_message_sent_comment, parent, false);
			return new SelfCommentViewHolder(view);
		}
		if(viewType == R.layout.direct_message_loading_older) {
			final View view = inflater.inflate(R.layout.direct_message_loading_older, parent, false);
			return new SimpleViewHolder(view);
		}
		if(viewType == R.layout.offline_message_holder) {
			final View view = inflater.inflate(R.layout.offline_message_holder, parent, false);
			return new OfflineMessageViewHolder(view);
		}
		throw new UnsupportedOperationException("Unknown viewType: " + viewType + " requested.");
	}

	// Reaching the first row starts loading older comments.
	@Override public void onViewAttachedToWindow(BaseViewHolder holder) {
		super.onViewAttachedToWindow(holder);
		// The loader row also sits at 0, but loadOlderComments ignores calls while a load is
		// pending or once all comments are loaded.
		if(holder.getAdapterPosition() == 0 && !hasOlderPending()) {
			loadOlderComments();
		}
	}

	private static SparseArray<RowItem> buildRows(DeprecatedMessageDetails details, List<DeprecatedComment> newComments, int firstIndex, boolean addOlderLoadingIndicator) {
		int extraRows = 0;
		int itemCount = newComments.size() + extraRows;
		final SparseArray<RowItem> rows = new SparseArray<>(itemCount + 10);
		int pos = 0;
		// With the loader row present every comment row moves down one; comment i sits at position
		// i+1.
		if(addOlderLoadingIndicator) {
			rows.put(pos, new RowItem(pos, R.layout.direct_message_loading_older));
			pos += 1;
		}
		// Read once per build and compared with each comment's fan id to pick the sent or received
		// layout.
		final long fanId = AppServices.getAccount().getFanId();
		for(int i = 0; i < newComments.size(); i++) {
			boolean isMyComment = newComments.get(i).getFanId() == fanId;
			rows.put(pos, new CommentRow(pos, i, isMyComment));
			pos += 1;
		}
		return rows;
	}

	public interface ChangeListener {
		void onChanged();
	}

	/**
	 * Rebuilds both row lists from the comment lists instead of reading the adapter's rows;
	 * getNewItems hands the new rows back for reuse.
	 */
	public static class CommentDiffCallback extends DiffUtil.Callback {
		private final DeprecatedMessageDetails oldDetails;
		private final DeprecatedMessageDetails newDetails;
		private final List<DeprecatedComment> oldComments;
		private final List<DeprecatedComment> newComments;
		private       SparseArray<RowItem>    oldItems;
		private       SparseArray<RowItem>    newItems;

		public CommentDiffCallback(DeprecatedMessageDetails oldDetails,
		                           DeprecatedMessageDetails newDetails,
		                           List<DeprecatedComment> oldComments,
		                           List<DeprecatedComment> newComments,
		                           int oldFirstIndex,
		                           int newFirstIndex,
		                           boolean oldHasOlderCommentsLoader,
		                           boolean newHasOlderCommentsLoader) {
			this.oldDetails = oldDetails;
			this.newDetails = newDetails;
			this.oldComments = oldComments;
			this.newComments = newComments;
			oldItems = buildRows(oldDetails, oldComments, oldFirstIndex, oldHasOlderCommentsLoader);
			newItems = buildRows(newDetails, newComments, newFirstIndex, newHasOlderCommentsLoader);
		}

		@Override public int getOldListSize() {
			return oldItems.size();
		}

		@Override public int getNewListSize() {
			return newItems.size();
		}

		@Override public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
			final RowItem oldItem = oldItems.get(oldItemPosition);
			final RowItem newItem = newItems.get(newItemPosition);
			if(oldItem.layoutRes == R.id.bulk_message_comments_loader && newItem.layoutRes == R.id.bulk_message_comments_loader) {
				return false;
			}
			if(oldItem.layoutRes == R.id.bulk_message_new_comments_loader && newItem.layoutRes == R.id.bulk_message_new_comments_loader) {
				return false;
			}
			// Two comment rows are never reported as having the same contents, so every matched
			// comment row is rebound on each update.
			if(oldItem instanceof CommentRow && newItem instanceof CommentRow) {
				return false;
			}

			return areItemsTheSame(oldItemPosition, newItemPosition);
		}

		@Override public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
			final RowItem oldItem = oldItems.get(oldItemPosition);
			final RowItem newItem = newItems.get(newItemPosition);
			// Comment rows are the same item when their comments are equal, whatever their
			// positions.
			if(oldItem instanceof CommentRow && newItem instanceof CommentRow) {
				final DeprecatedComment oldComment = oldComments.get(((CommentRow) oldItem).getCommentIndex());
				final DeprecatedComment newComment = newComments.get(((CommentRow) newItem).getCommentIndex());
				return oldComment.equals(newComment);
			}
			if((oldItem instanceof CommentRow || newItem instanceof CommentRow)) {
				if(oldItem.layoutRes == R.id.bulk_message_comments_loader && newItem.layoutRes == R.id.bulk_message_comments_loader) return true;
				if(oldItem.layoutRes == R.id.bulk_message_new_comments_loader && newItem.layoutRes == R.id.bulk_message_new_comments_loader) return true;
				return false;
			}
			// Rows that are not comments, such as the loader, match when their layouts match.
			return oldItem.layoutRes == newItem.layoutRes;
		}

		public SparseArray<RowItem> getNewItems() {
			return newItems;
		}
	}

	public static class RowItem {
		private final int rowId;
		private final int layoutRes;

		public RowItem(int rowId, int layoutRes) {
			this.rowId = rowId;
			this.layoutRes = layoutRes;
		}
	}

	public static class CommentRow extends RowItem {
		/**
		 * Index into the comment list the row was built from, not into the adapter's rows.
		 */
		private final int commentIndex;

		public CommentRow(int rowId, int commentIndex, boolean isMyComment) {
			super(rowId, isMyComment ? R.layout.direct_message_sent_comment : R.layout.direct_message_received_comment);
			this.commentIndex = commentIndex;
		}

		public int getCommentIndex() {
			return commentIndex;
		}
	}

	public interface ReadyListener {
		void onReady(DirectMessageAdapter adapter);
	}

	// Polls for new comments, backing off up to a minute while none arrive.
	public static class CommentPoller implements Runnable {
		/**
		 * The weak reference means a runnable still queued on the handler does not keep the
		 * adapter alive; run exits once it is gone.
		 */
		private final WeakReference<DirectMessageAdapter> ownerRef;
		private boolean active;
		/**
		 * Holds the last scheduled delay. While polls return nothing it doubles: 5000, 10000,
		 * 20000, 40000, then 60000, where it is capped.
		 */
		private long pollDelay = 5000;

		public CommentPoller(DirectMessageAdapter adapter) {
			this.ownerRef = new WeakReference<>(adapter);
		}

		private void schedule(int newItemCount) {
			final DirectMessageAdapter adapter = ownerRef.get();

			final long delay;
			if(newItemCount == 0) {
				delay = MathUtils.clamp(pollDelay * 2, 0, 60 * 1000);
			} else {
				delay = 5000;
			}

			// The next poll is posted only while the owner exists and polling is active, but the
			// delay is recorded either way.
			if(adapter != null && active) {
				adapter.handler.postDelayed(this, delay);
			}

			pollDelay = delay;
		}

		@Override public void run() {
			final DirectMessageAdapter adapter = ownerRef.get();
			if(adapter == null || !adapter.poller.active) return;

			// The newest comment's token tells the repository where to start; it is null when
			// there are none.
			final CommentToken lastSeen = adapter.comments == null || adapter.comments.isEmpty()
					? null
					: adapter.comments.get(adapter.comments.size() - 1).getToken();

			adapter.repository
					.pollNewComments(adapter.token, lastSeen)
					.onValue(result -> adapter.handler.post(() -> {
						final DirectMessageAdapter currentAdapter = ownerRef.get();
						if(currentAdapter == null) return; // reference is dead, so not much to do.
						// stopPolling sets this flag false, so a request still running when
						// polling stops has its result dropped.
						if(!currentAdapter.poller.active) return; // polling was stopped while this request ran.

						if(result == null || result.second.isEmpty()) {
							CommentPoller.this.schedule(0);
							return; // Back off. Poll less.
						}

						final List<DeprecatedComment> newComments = new LinkedList<>(currentAdapter.comments);
						newComments.addAll(result.second);
						// New comments are appended, and firstIndex becomes the number of comments
						// just added.
						currentAdapter.updateContent(currentAdapter.details, newComments, result.second.size(), false);
						currentAdapter.notifyChanged();
						if(result.first) {
							// A true flag polls again at once instead of waiting.
							CommentPoller.this.run();
						} else {
							// A nonzero count resets the delay to 5000 ms.
							CommentPoller.this.schedule(result.second.size());
						}
					}))
					.onError((msg, e) -> adapter.handler.post(() -> {
						BCLog.dataLog.warn(e, "Could not poll for new comments");
						// Failed polls back off the same way as empty results.
						CommentPoller.this.schedule(0);
					}));
		}
	}
}
