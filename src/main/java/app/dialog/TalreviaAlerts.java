/*
 * Builds the app's alert dialogs, toasts and bottom sheets for queue, playlist, download and
 * load-error cases, and maps queue state to action labels and icons. The show* and confirm*
 * methods build and display a dialog at once. The create*, build* and download* methods return an
 * unshown AlertDialog or ConfirmBottomSheet that the caller must show, and four of them return
 * null for a null context. User choices come back through caller-supplied listeners or the
 * QueueClearCallback, and most cancel buttons only dismiss. Queue state is read from the
 * PlayerController singleton and free storage from the AudioCache singleton. Every AlertDialog
 * uses R.style.DialogTheme.
 */
package app.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.collection.CollectionKeys;
import app.player.queue.TrackQueue;
import services.AppServices;
import app.ui2.ConfirmBottomSheet;
import util.StringUtils;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;
import com.mivevex.fanapp.player.PlayerController;
import com.mivevex.fanapp.player.cache.AudioCache;
import com.mivevex.fanapp.playlist.data.Playlist;
import com.mivevex.shared.util.BCLog;

import java.util.Locale;

/**
 * Static helpers only, with no fields. Each call builds a fresh dialog from its arguments plus the
 * player and cache singletons.
 */
public class TalreviaAlerts {
	/**
	 * Receives the choice from showClearQueueAlert: true to go ahead and play, false when the
	 * cancel button was pressed.
	 */
	public interface QueueClearCallback {
		void onResult(boolean play);
	}

	/**
	 * Each confirmClear* method only picks the title and message. It then hands the builder to
	 * showClearQueueAlert, which adds the buttons and decides whether anything is shown at all.
	 */
	public static void confirmClearCollectionQueue(Context context, QueueClearCallback callback) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme)
				.setTitle(R.string.queue_clear_alert_owned_play_title)
				.setMessage(R.string.queue_clear_alert_collection_play_message);
		showClearQueueAlert(context, callback, builder);
	}

	public static void confirmClearOwnedQueue(Context context, QueueClearCallback callback) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme)
				.setTitle(R.string.queue_clear_alert_owned_play_title)
				.setMessage(R.string.queue_clear_alert_owned_play_message);
		showClearQueueAlert(context, callback, builder);
	}

	/**
	 * No title is set here, so the unowned prompt shows only the message and buttons.
	 */
	public static void confirmClearUnownedQueue(Context context, QueueClearCallback callback) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme)
				.setMessage(R.string.queue_clear_alert_unowned_play_message);
		showClearQueueAlert(context, callback, builder);
	}

	/**
	 * Prompts only when the current queue exists and has tracks. Otherwise the builder is never
	 * shown and the callback gets true. Example: with a null queue, or one whose hasTracks() is
	 * false, the caller goes straight on to play; with a queue holding tracks, the dialog appears
	 * and the callback waits for a button. The builder's neutral and negative buttons are
	 * overwritten here, so callers should set only the title and message.
	 */
	public static void showClearQueueAlert(Context context, final QueueClearCallback callback, AlertDialog.Builder builder) {
		PlayerController pc = PlayerController.getInstance();
		TrackQueue queue = pc.getQueue();
		boolean shouldPrompt = queue != null && queue.hasTracks();
		if (shouldPrompt) {
			// Cancel sits in the neutral slot and reports false, while the play action sits in the
			// negative slot and reports true. Each listener calls the callback before dismissing.
			builder.setNeutralButton(R.string.cancel_capital, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					callback.onResult(false);
					dialog.dismiss();
				}
			});
			builder.setNegativeButton(R.string.queue_clear_alert_play, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					callback.onResult(true);
					dialog.dismiss();
				}
			});
			builder.show();
		} else {
			// This runs synchronously before the method returns, so callers must not assume the
			// result arrives later.
			callback.onResult(true);
		}
	}

	public static void showConfirmMakePrivate(Context context, DialogInterface.OnClickListener confirmListener) {
		// Show a dialog to confirm making a playlist private.
		AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);
		builder.setTitle(R.string.playlist_confirm_make_private_title);
		builder.setMessage(R.string.playlist_confirm_make_private_message);
		// confirmListener receives the negative-button click, and cancel goes through
		// dismissMakePrivate in the neutral slot.
		builder.setNegativeButton(R.string.playlist_confirm_make_private_confirm, confirmListener);
		builder.setNeutralButton(R.string.cancel_capital, (dialog, which) -> dismissMakePrivate(dialog, which));
		builder.show();
	}

	/**
	 * talreviaType must be non-null. "t" selects the track message, "q" the playlist message, and
	 * any other value the album message.
	 */
	public static void showDuplicateQueueConfirm(Context context, String talreviaType, DialogInterface.OnClickListener confirm) {
		// Shown at once, unlike buildDuplicateAddAlert, which returns an unshown dialog. No title
		// is set; only the message varies with talreviaType.
		AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);
		if (talreviaType.equals("t")) {
			builder.setMessage(R.string.queue_duplicate_confirm_alert_message_track);
		} else if (talreviaType.equals("q")) {
			builder.setMessage(R.string.queue_duplicate_confirm_alert_message_playlist);
		} else {
			builder.setMessage(R.string.queue_duplicate_confirm_alert_message_album);
		}
		// The caller's confirm listener sits on the positive button, while cancel only dismisses.
		builder.setPositiveButton(R.string.queue_duplicate_confirm_alert_confirm, confirm);
		builder.setNeutralButton(R.string.cancel_capital, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.show();
	}

	/**
	 * Returns an unshown dialog, or null when context is null, so callers must null-check before
	 * show(). SINGLE, PARTIAL and MULTIPLE each get their own message. Any other value leaves the
	 * dialog with only a title and buttons, and a null result throws from the switch.
	 */
	public static AlertDialog buildDuplicateAddAlert(Context context,
	                                         Playlist.DuplicateCheckResult result,
	                                         DialogInterface.OnClickListener addDupCallback,
	                                         DialogInterface.OnClickListener addBatchCallback) {
		if (context == null) {
			BCLog.uiLog.warn("TalreviaAlert: null context, bailing");
			return null;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);
		builder.setTitle(context.getString(R.string.confirm_duplicate_add_to_playlist_title));
		switch(result) {
			case SINGLE:
				builder.setMessage(context.getString(R.string.confirm_duplicate_add_to_playlist_message_single));
				break;
			case PARTIAL:
				builder.setMessage(context.getString(R.string.confirm_duplicate_add_to_playlist_message_partial));
				break;
			case MULTIPLE:
				builder.setMessage(context.getString(R.string.confirm_duplicate_add_to_playlist_message_multiple));
				break;
		}
		builder.setPositiveButton(context.getString(R.string.confirm_duplicate_add_to_playlist_confirm), addDupCallback);
		// Only PARTIAL offers a second action: addBatchCallback on the negative button, beside
		// addDupCallback on the positive one. For every other result addBatchCallback is never
		// attached, so it may be null there.
		if (result == Playlist.DuplicateCheckResult.PARTIAL) {
			builder.setNegativeButton(context.getString(R.string.confirm_duplicate_add_to_playlist_confirm_partial), addBatchCallback);
			builder.setNeutralButton(context.getString(R.string.cancel_capital), (dialog, which) -> dismissPartialDuplicate(dialog, which));
		} else {
			builder.setNeutralButton(context.getString(R.string.cancel_capital), (dialog, which) -> dismissDuplicate(dialog, which));
		}

		return builder.create();
	}

	public static void showSharePrivateConfirm(Context context, DialogInterface.OnClickListener confirmListener) {
		// Show a dialog to confirm sharing a playlist while it is private.
		AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);
		builder.setTitle(R.string.playlist_share_when_private_title);
		builder.setMessage(R.string.playlist_share_when_private_message);
		// confirmListener sits on the positive button here, whereas showConfirmMakePrivate puts
		// its confirm action in the negative slot.
		builder.setPositiveButton(R.string.playlist_share_when_private_confirm, confirmListener);
		builder.setNeutralButton(R.string.cancel_capital, (dialog, which) -> dismissSharePrivate(dialog, which));
		builder.show();
	}

	/**
	 * The three things a queue button can do. queueActionFor chooses one, and the queueAction*
	 * lookups turn it into strings and icons.
	 */
	public enum QueueAction {
		START, ADD, SHUFFLE;
	}

	/**
	 * Returns ADD or SHUFFLE only when a queue exists, holds tracks or pending tracks, and is not
	 * at its end; shuffle mode picks SHUFFLE over ADD. Every other state, including a null queue,
	 * yields START. Example: a queue with only pending tracks, not at its end, with shuffle off,
	 * gives ADD; the same queue once isAtEnd() is true gives START.
	 */
	public static QueueAction queueActionFor(PlayerController pc) {
		TrackQueue queue = pc.getQueue();
		if (queue == null) {
			return QueueAction.START;
		} else if ((queue.hasTracks() || queue.hasPendingTracks()) && !queue.isAtEnd()) {
			return pc.isShuffleEnabled() ? QueueAction.SHUFFLE : QueueAction.ADD;
		} else {
			return QueueAction.START;
		}
	}

	/**
	 * ADD shares its branch with default, so ADD's resources are also the fallback. A null
	 * queueAction throws from the switch instead of reaching default.
	 */
	public static int queueActionLabel(QueueAction queueAction) {
		switch (queueAction) {
			case START:
				return R.string.label_queue_start;
			case SHUFFLE:
				return R.string.label_queue_shuffle;
			case ADD:
			default:
				return R.string.label_queue_add;
		}
	}

	/**
	 * Same mapping pattern as queueActionLabel, giving the drawable for talrevia views; START,
	 * SHUFFLE and ADD each have their own icon.
	 */
	public static int queueActionTalreviaIcon(QueueAction queueAction) {
		switch (queueAction) {
			case START:
				return R.drawable.ic_talrevia_queue_start;
			case SHUFFLE:
				return R.drawable.ic_talrevia_queue_shuffle;
			case ADD:
			default:
				return R.drawable.ic_talrevia_queue_add;
		}
	}

	/**
	 * Menu variant of the icon lookup. When adding a QueueAction value, keep all three lookups in
	 * step, or the new value falls to the ADD resources.
	 */
	public static int queueActionMenuIcon(QueueAction queueAction) {
		switch (queueAction) {
			case START:
				return R.drawable.ic_more_menu_queue_start;
			case SHUFFLE:
				return R.drawable.ic_more_menu_queue_shuffle;
			case ADD:
			default:
				return R.drawable.ic_more_menu_queue_add;
		}
	}

	/**
	 * The four dismiss* helpers ignore which and only dismiss. Each is the cancel handler for one
	 * dialog: share-private, make-private, duplicate and partial-duplicate.
	 */
	public static void dismissSharePrivate(DialogInterface dialog, int which) {
		dialog.dismiss();
	}

	public static void dismissMakePrivate(DialogInterface dialog, int which) {
		dialog.dismiss();
	}

	public static void dismissDuplicate(DialogInterface dialog, int which) {
		dialog.dismiss();
	}

	public static void dismissPartialDuplicate(DialogInterface dialog, int which) {
		dialog.dismiss();
	}

	// --------------------------------------------------------------------------
	// Talrevia action error alerts

	public enum TalreviaFailure {
		/**
		 * Each value maps to a title and body in createTalreviaAlertWithExtra, and several share
		 * text. The two queue failures share one body, and the save-offline and create-offline
		 * cases share both title and body.
		 */
		CANT_QUEUE_NO_AUDIO,
		CANT_QUEUE_OFFLINE,
		CANT_SHARE,
		CANT_SHARE_OFFLINE,
		CANT_DL_PREORDER,
		CANT_DL_NO_AUDIO,
		CANT_ADD_TO_PLAYLIST_TRACK_EXCEEDS_LIMIT,
		CANT_ADD_TO_PLAYLIST_TRACKS_EXCEED_LIMIT,
		CANT_ADD_TO_PLAYLIST_ALBUM_EXCEEDS_LIMIT,
		CANT_ADD_TO_PLAYLIST_QUEUE_EXCEEDS_LIMIT,
		CANT_DELETE_PLAYLIST_OFFLINE,
		CANT_REMOVE_TRACK_OFFLINE,
		CANT_SAVE_PLAYLIST_OFFLINE,
		CANT_CREATE_PLAYLIST_OFFLINE,
		CANT_ADD_PLAYLIST_PREORDER,
		CANT_MAKE_PLAYLIST_PUBLIC,
		CANT_MAKE_PLAYLIST_PRIVATE,
		GENERIC_PLAYLIST_SAVE_ERROR,
		CANT_UNKNOWN_ERROR
	}
	
	/**
	 * Passes a null extra, so it must not be used for CANT_ADD_TO_PLAYLIST_QUEUE_EXCEEDS_LIMIT,
	 * whose branch unboxes extra and would throw on null.
	 */
	public static AlertDialog createTalreviaAlert(Context context, TalreviaFailure failureType) {
		return createTalreviaAlertWithExtra(context, failureType, null);
	}

	/**
	 * Returns an unshown dialog whose only button is a neutral got_it button that dismisses it, or
	 * null when context is null. The switch names all nineteen TalreviaFailure values, so the
	 * default label just shares CANT_UNKNOWN_ERROR's text; a null failureType throws.
	 */
	public static AlertDialog createTalreviaAlertWithExtra(Context context, TalreviaFailure failureType, Object extra) {
		if (context == null) {
			BCLog.uiLog.warn("TalreviaAlert: null context, bailing");
			return null;
		}

		String title = "";
		String body = "";

		switch (failureType) {
			case CANT_QUEUE_NO_AUDIO:
				title = context.getString(R.string.talrevia_action_failed_title_queue_no_audio);
				body = context.getString(R.string.talrevia_action_failed_message_queue);
				break;
			case CANT_QUEUE_OFFLINE:
				title = context.getString(R.string.talrevia_action_failed_title_queue_offline);
				body = context.getString(R.string.talrevia_action_failed_message_queue);
				break;
			case CANT_SHARE:
				title = context.getString(R.string.talrevia_action_failed_title_share);
				body = context.getString(R.string.talrevia_action_failed_message_share);
				break;
			case CANT_SHARE_OFFLINE:
				title = context.getString(R.string.talrevia_action_failed_title_share_offline);
				body = context.getString(R.string.talrevia_action_failed_message_share);
				break;
			case CANT_DL_PREORDER:
				title = context.getString(R.string.talrevia_action_failed_title_preorder);
				body = context.getString(R.string.talrevia_action_failed_message_preorder);
				break;
			case CANT_DL_NO_AUDIO:
				title = context.getString(R.string.talrevia_action_failed_title_no_audio);
				body = context.getString(R.string.talrevia_action_failed_message_no_audio);
				break;
			case CANT_ADD_PLAYLIST_PREORDER:
				title = context.getString(R.string.talrevia_action_failed_title_preorder);
				body = context.getString(R.string.talrevia_action_failed_message_add_preorder_to_playlist);
				break;
			case CANT_ADD_TO_PLAYLIST_TRACK_EXCEEDS_LIMIT:
				title = context.getString(R.string.talrevia_action_failed_title_playlist_add_track);
				// All four *_EXCEEDS_LIMIT messages state the limit Playlist.MAXIMUM_TRACK_COUNT.
				// Locale.US keeps the digits independent of the device locale.
				body = String.format(Locale.US, context.getString(R.string.talrevia_action_failed_message_playlist_add_track), Playlist.MAXIMUM_TRACK_COUNT);
				break;
			case CANT_ADD_TO_PLAYLIST_TRACKS_EXCEED_LIMIT:
				title = context.getString(R.string.talrevia_action_failed_title_playlist_add_tracks);
				body = String.format(Locale.US, context.getString(R.string.talrevia_action_failed_message_playlist_add_tracks), Playlist.MAXIMUM_TRACK_COUNT);
				break;
			case CANT_ADD_TO_PLAYLIST_ALBUM_EXCEEDS_LIMIT:
				title = context.getString(R.string.talrevia_action_failed_title_playlist_add_album);
				body = String.format(Locale.US, context.getString(R.string.talrevia_action_failed_message_playlist_add_album), Playlist.MAXIMUM_TRACK_COUNT);
				break;
			case CANT_ADD_TO_PLAYLIST_QUEUE_EXCEEDS_LIMIT:
				// Only this case reads extra, which must be an Integer because it is unboxed into
				// the title. For example, an extra of 12 is formatted into the title, while the
				// body still carries Playlist.MAXIMUM_TRACK_COUNT. A null or non-Integer extra
				// throws here.
				title = String.format(Locale.US, context.getString(R.string.talrevia_action_failed_title_playlist_add_queue), (int)extra);
				body = String.format(Locale.US, context.getString(R.string.talrevia_action_failed_message_playlist_add_queue), Playlist.MAXIMUM_TRACK_COUNT);
				break;
			case CANT_DELETE_PLAYLIST_OFFLINE:
				title = context.getString(R.string.talrevia_action_failed_title_playlist_delete_offline);
				body = context.getString(R.string.talrevia_action_failed_message_playlist_delete_offline);
				break;
			case CANT_SAVE_PLAYLIST_OFFLINE:
				title = context.getString(R.string.talrevia_action_failed_title_playlist_save_offline);
				body = context.getString(R.string.talrevia_action_failed_message_playlist_save_offline);
				break;
			case CANT_CREATE_PLAYLIST_OFFLINE:
				title = context.getString(R.string.talrevia_action_failed_title_playlist_save_offline);
				body = context.getString(R.string.talrevia_action_failed_message_playlist_save_offline);
				break;
			case CANT_REMOVE_TRACK_OFFLINE:
				title = context.getString(R.string.talrevia_action_failed_title_delete_track_offline);
				body = context.getString(R.string.talrevia_action_failed_message_delete_track_offline);
				break;
			case CANT_MAKE_PLAYLIST_PUBLIC:
				title = context.getString(R.string.talrevia_action_save_playlist_failed_title_other);
				body = context.getString(R.string.talrevia_action_failed_message_playlist_make_public_failed);
				break;
			case CANT_MAKE_PLAYLIST_PRIVATE:
				title = context.getString(R.string.talrevia_action_save_playlist_failed_title_other);
				body = context.getString(R.string.talrevia_action_failed_message_playlist_make_private_failed);
				break;
			case GENERIC_PLAYLIST_SAVE_ERROR:
				title = context.getString(R.string.talrevia_action_save_playlist_failed_title_other);
				body = context.getString(R.string.talrevia_action_save_playlist_failed_message_other);
				break;
			case CANT_UNKNOWN_ERROR:
			default:
				title = context.getString(R.string.talrevia_action_failed_title_other);
				body = context.getString(R.string.talrevia_action_failed_message_other);
				break;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);
		return builder
			.setTitle(title)
			.setMessage(body)
			.setNeutralButton(context.getString(R.string.got_it), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.create();
	}

	// --------------------------------------------------------------------------
	// Download failed alert

	public static AlertDialog downloadDeniedAlert(Context context, AudioCache.DownloadPermission permission, Long bytesIfKnown, DialogInterface.OnClickListener proceed, DialogInterface.OnClickListener cancel) {
		// Returns an unshown dialog, or null for a null context. It differs from
		// downloadFailedAlert in four ways: the neutral button runs the caller's cancel listener,
		// the mobile and no-storage cases use the automatic-download wording, the no-storage case
		// has its own title, and its dismiss label is the OK string.
		if (context == null) {
			BCLog.uiLog.warn("TalreviaAlert: null context, bailing");
			return null;
		}

		// bytesStr stays null when the size is unknown, yet it is still passed to the format calls
		// for the mobile, limited-storage and no-storage cases.
		String bytesStr = bytesIfKnown == null ? null : StringUtils.formatBytes(bytesIfKnown);
		String title = null;
		String message = null;
		String positiveLabel = null;
		String negativeLabel = null;

		// Every branch sets message and negativeLabel. The title stays null only for
		// DENIED_OFFLINE, and positiveLabel is set only for the mobile, limited-storage and
		// no-storage cases. Any other permission falls to the generic error text with a single
		// dismiss button, and a null permission throws.
		switch (permission) {
			case DENIED_OFFLINE:
				title = null;
				message = context.getString(R.string.util_label_offline_alert);
				negativeLabel = context.getString(R.string.dismiss_capitalized);
				break;
			case DENIED_MOBILE_DOWNLOAD:
				title = context.getString(R.string.download_failed_title_mobile);
				message = String.format(Locale.US, context.getString(R.string.download_failed_alert_message_mobile_DL_playlists_automatic_download), bytesStr);
				positiveLabel = context.getString(R.string.download_failed_confirm_download);
				negativeLabel = context.getString(R.string.cancel_capital);
				break;
			case DENIED_LIMITED_STORAGE:
				title = context.getString(R.string.download_failed_title_low_storage);
				// Formats two sizes: the download size first, then the free space read from
				// AudioCache when the dialog is built. That figure does not change while the
				// dialog stays open.
				message = String.format(Locale.US, context.getString(R.string.download_failed_message_low_storage), bytesStr, StringUtils.formatBytes(AudioCache.getInstance().getAvailableStorage()));
				positiveLabel = context.getString(R.string.download_failed_confirm_download);
				negativeLabel = context.getString(R.string.cancel_capital);
				break;
			case DENIED_NO_STORAGE:
				title = context.getString(R.string.download_failed_alert_title_no_storage_playlists_automatic_download);
				message = String.format(Locale.US, context.getString(R.string.download_failed_alert_message_no_storage_playlists_automatic_download), bytesStr);
				positiveLabel = context.getString(R.string.download_failed_confirm_settings);
				negativeLabel = context.getString(R.string.dialog_string_ok);
				break;
			default:
				title = context.getString(R.string.download_failed_title_error);
				message = context.getString(R.string.download_failed_message_error);
				negativeLabel = context.getString(R.string.dismiss_capitalized);
				break;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);
		// A null title is skipped, so the offline dialog shows only its message. The positive
		// button is attached only when a label was chosen, so proceed is unused for the offline
		// and default cases and may be null there.
		if (title != null) {
			builder.setTitle(title);
		}
		builder.setMessage(message);
		if (positiveLabel != null) {
			builder.setPositiveButton(positiveLabel, proceed);
		}
		// negativeLabel goes on the neutral button, and every branch set it, so this button is
		// always present.
		builder.setNeutralButton(negativeLabel, cancel);
		return builder.create();
	}

	/**
	 * Same layout rules as downloadDeniedAlert but with no cancel listener. The mobile and
	 * no-storage cases use their own strings, and no-storage is dismissed with the cancel label.
	 */
	public static AlertDialog downloadFailedAlert(Context context, AudioCache.DownloadPermission permission, Long bytesIfKnown, DialogInterface.OnClickListener proceed) {
		if (context == null) {
			BCLog.uiLog.warn("TalreviaAlert: null context, bailing");
			return null;
		}

		String bytesStr = bytesIfKnown == null ? null : StringUtils.formatBytes(bytesIfKnown);
		String title = null;
		String message = null;
		String positiveLabel = null;
		String negativeLabel = null;

		switch (permission) {
			case DENIED_OFFLINE:
				title = null;
				message = context.getString(R.string.util_label_offline_alert);
				negativeLabel = context.getString(R.string.dismiss_capitalized);
				break;
			case DENIED_MOBILE_DOWNLOAD:
				title = context.getString(R.string.download_failed_title_mobile);
				message = String.format(Locale.US, context.getString(R.string.download_failed_message_mobile), bytesStr);
				positiveLabel = context.getString(R.string.download_failed_confirm_download);
				negativeLabel = context.getString(R.string.cancel_capital);
				break;
			case DENIED_LIMITED_STORAGE:
				title = context.getString(R.string.download_failed_title_low_storage);
				message = String.format(Locale.US, context.getString(R.string.download_failed_message_low_storage), bytesStr, StringUtils.formatBytes(AudioCache.getInstance().getAvailableStorage()));
				positiveLabel = context.getString(R.string.download_failed_confirm_download);
				negativeLabel = context.getString(R.string.cancel_capital);
				break;
			case DENIED_NO_STORAGE:
				title = context.getString(R.string.download_failed_title_no_storage);
				message = String.format(Locale.US, context.getString(R.string.download_failed_message_no_storage), bytesStr);
				positiveLabel = context.getString(R.string.download_failed_confirm_settings);
				negativeLabel = context.getString(R.string.cancel_capital);
				break;
			default:
				title = context.getString(R.string.download_failed_title_error);
				message = context.getString(R.string.download_failed_message_error);
				negativeLabel = context.getString(R.string.dismiss_capitalized);
				break;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);
		if (title != null) {
			builder.setTitle(title);
		}
		builder.setMessage(message);
		if (positiveLabel != null) {
			builder.setPositiveButton(positiveLabel, proceed);
		}
		// This button only dismisses and reports nothing to the caller; proceed is the only way a
		// choice comes back.
		builder.setNeutralButton(negativeLabel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		return builder.create();

	}

	// --------------------------------------------------------------------------
	// Load errors and playlist privacy dialogs

	public static void showTalreviaLoadError(Context context, String talreviaType) {
		// A null context only logs; nothing is thrown or shown.
		if (context == null) {
			BCLog.uiLog.warn("TalreviaAlert: null context, bailing");
			return;
		}

		// talreviaType must be non-null. "a" selects the album message, "t" the track message, and
		// anything else the generic item message.
		int message = talreviaType.equals("a") ? R.string.talrevia_label_load_error_album :
			(talreviaType.equals("t") ? R.string.talrevia_label_load_error_track : R.string.talrevia_label_load_error_item);
		// The offset is given in dp and converted through dpToPx, because Toast.setGravity takes
		// its y offset in pixels. With BOTTOM gravity that offset raises the toast above the
		// bottom edge.
		int offsetDp = 100;
		Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, (int)AppServices.getViewUtils().dpToPx((float)offsetDp));
		toast.show();
	}

	/**
	 * Opens the playlist through FanApp with true as the second argument. The view is accepted
	 * only so the method fits the View.OnClickListener lambda in makePublicWithPrivateDialog.
	 */
	public static void makePlaylistPublic(String playlistKey, View view) {
		FanApp.getInstance().openPlaylist(playlistKey, true);
	}

	/** Returns a confirmation sheet shown when making public a playlist that contains private items */
	public static ConfirmBottomSheet makePublicWithPrivateDialog(Context context, String playlistKey,
	                                                             int privateCount, boolean shareMode, View.OnClickListener okListener) {
		// ConfirmBottomSheet gets a title and message, then an edit label with its listener, then
		// a confirm label with its listener. The edit button routes to makePlaylistPublic, the
		// confirm label switches on shareMode, and okListener handles that click. context is used
		// without a null check, and the message is formatted in the default locale rather than
		// Locale.US.
		return new ConfirmBottomSheet(context,
				context.getString(R.string.playlist_make_public_with_private_title),
				String.format(context.getString(R.string.playlist_make_public_with_private_message), privateCount),
				context.getString(R.string.playlist_make_public_with_private_edit),
				view -> makePlaylistPublic(playlistKey, view),
				context.getString(shareMode ? R.string.playlist_make_public_with_private_share : R.string.playlist_make_public_with_private_confirm),
				okListener
		);
	}

	/**
	 * Classifies a collection key so the add-private-to-public prompt can pick singular, plural or
	 * album wording.
	 */
	public enum TalreviaKeyType {
		TRACK,
		TRACKS,
		ALBUM;

		/**
		 * Track is tested before album, so a key both helpers accept counts as TRACK, and any key
		 * neither accepts becomes TRACKS.
		 */
		public static TalreviaKeyType forTalreviaKey(String talreviaKey) {
			if (CollectionKeys.isTrackKey(talreviaKey)) {
				return TRACK;
			} else if (CollectionKeys.isAlbumKey(talreviaKey)) {
				return ALBUM;
			} else {
				return TRACKS;
			}
		}
	}

	/**
	 * TRACKS and default share a branch. This lookup and addPrivateToPublicConfirmMessage must
	 * stay aligned with the TalreviaKeyType values.
	 */
	public static int addPrivateToPublicTitle(TalreviaKeyType keyType) {
		switch (keyType) {
			case TRACK:
				return R.string.playlist_add_private_track_to_public_title;
			case ALBUM:
				return R.string.playlist_add_private_album_to_public_title;
			default:
				return R.string.playlist_add_private_tracks_to_public_title;
		}
	}
	public static int addPrivateToPublicConfirmMessage(TalreviaKeyType keyType) {
		switch (keyType) {
			case TRACK:
				return R.string.playlist_add_private_track_to_public_confirm;
			case ALBUM:
				return R.string.playlist_add_private_album_to_public_confirm;
			default:
				return R.string.playlist_add_private_tracks_to_public_confirm;
		}
	}
	/**
	 * Builds the sheet without showing it. The title and confirm label vary with keyType, while
	 * the message and cancel label are shared. The cancel slot receives a null listener, so cancel
	 * behaves however ConfirmBottomSheet handles a null listener.
	 */
	public static ConfirmBottomSheet buildAddPrivateToPublicDialog(Context context, TalreviaKeyType keyType, View.OnClickListener confirmCallback) {
		return new ConfirmBottomSheet(context,
				context.getString(addPrivateToPublicTitle(keyType)),
				context.getString(R.string.playlist_add_private_to_public_message),
				context.getString(addPrivateToPublicConfirmMessage(keyType)),
				confirmCallback, // confirm
				context.getString(R.string.playlist_add_private_to_public_cancel),
				null // cancel
		);
	}
}
