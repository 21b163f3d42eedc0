/*
 * Coordinates playlist changes between the local ModelController store and the server. The public
 * entry points first check that the network is online and, if not, report a bare IOException to
 * the callback. They then either start a BackgroundTask on the thread-pool executor or, when
 * serverSyncEnabled is false or no server id is known, update the model directly and answer at
 * once. Each task runs a PlaylistApi request in doInBackground. Its onPostExecute reports
 * mThrowable if that is set; otherwise it applies the result to ModelController where needed and
 * then calls the callback. Image upload chains two requests: the file upload, then make_image.
 */
package app.playlist;

import app.image.ImageUploader;
import com.mivevex.fanapp.model.ModelController;
import com.mivevex.fanapp.playlist.data.Playlist;
import com.mivevex.fanapp.playlist.data.PlaylistData;
import com.mivevex.fanapp.playlist.data.PlaylistDeleteResponse;
import com.mivevex.fanapp.playlist.data.PlaylistEntry;
import com.mivevex.fanapp.playlist.data.PlaylistInfoResponse;
import com.mivevex.fanapp.playlist.data.PlaylistSaveData;
import com.mivevex.fanapp.playlist.data.PlaylistSaveResponse;
import com.mivevex.fanapp.playlist.data.PlaylistVisibilityResponse;
import com.mivevex.shared.network.API;
import com.mivevex.androix.settings.model.MakeImageResponse;
import com.mivevex.shared.network.data.UploadModule;
import com.mivevex.shared.network.exception.HttpRequestException;
import com.mivevex.shared.network.exception.MalformedResponseException;
import com.mivevex.shared.network.exception.NotLoggedInException;
import com.mivevex.shared.network.exception.ResponseCodeException;
import com.mivevex.shared.network.exception.UploadException;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.AsyncTask;
import com.mivevex.shared.util.BCLog;
import tasks.BackgroundTask;
import com.mivevex.shared.network.data.EmptyResponse;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.List;

/**
 * This controller is responsible for:
 * - interfacing with ModelController to get playlist data
 * - querying / syncing playlist data with server via PlaylistApi
 * - creating / updating / deleting playlist data
 */
public class PlaylistController {
	
	public static final BCLog LOG = BCLog.rootLog;
	
	/** local singleton instance */
	public static final PlaylistController INSTANCE = new PlaylistController();
	
  /**
   * Read by deletePlaylist, setPlaylistVisibility and savePlaylist. When it is false, those
   * methods touch only the local model, but they still run the online check first. It is declared
   * as a Boolean, so it is unboxed in each check.
   */
  public static Boolean serverSyncEnabled = Boolean.TRUE;

	public static boolean busy = false;
	
	
	public static BCLog getLog() { return LOG; }
	
	/** Singleton instance getter */
	public static PlaylistController getInstance() { return INSTANCE; }
	
	/**
	 * 5,242,880 bytes is 5 × 1024 × 1024, the size limit that uploadImage passes to
	 * ImageUploader.processForUpload.
	 */
	public static int maxImageBytes = 5242880;

  public static interface DeleteCallback {
    public void onDeleted(long localPlaylistId);

    public void onError(final Throwable tr);
  }

  /**
   * playlistId is the local id. The server id is looked up here only to pick a path, and
   * DeleteTask looks it up again on its worker thread.
   */
  public void deletePlaylist(final long playlistId, final DeleteCallback callback) {

    // Even a playlist that exists only locally can't be deleted offline: the callback gets an
    // IOException and the model is left as it is.
    if (!Platform.getNetwork().isOnline()) {
      if (callback != null) { callback.onError(new IOException()); }
      return;
    }

    // get server id if this playlist is already registered
    Long serverId = ModelController.getInstance().lookupPlaylistServerID(playlistId);

    if (serverSyncEnabled && serverId != null) {
      // Then delete it on the server
      new DeleteTask(playlistId, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    } else {
      // We do not have a server id for this playlist, so it is not out of sync for being local-only
      ModelController.getInstance().deletePlaylist(playlistId);
      // The local-only path calls the callback synchronously, before deletePlaylist returns. The
      // server path calls it later, from DeleteTask.onPostExecute.
      if (callback != null) { callback.onDeleted(playlistId); }
    }
  }

  public void getPlaylistEntries(final long localId, final String token, final EntriesCallback callback) {

    // Offline, the callback gets onError and no entries are delivered.
    if (!Platform.getNetwork().isOnline()) {
      if (callback != null) { callback.onError(new IOException()); }
      return;
    }

    // deliver the locally stored entries once some delay has passed
    if (callback != null) {
      // Delivery waits 1000 ms on the platform dispatcher. If callback is null nothing is
      // scheduled at all.
      Platform.getDispatcher().postDelayed(new Runnable() {
        @Override
        public void run() {
          ModelController modelController = ModelController.getInstance();
          // Copies every entry stored in the model into a new ArrayList, in that map's value
          // order, so changes the callback makes to the list don't reach the model's map.
          callback.onEntries(new ArrayList(modelController.getPlaylistEntries().values()));
        }
      }, 1000L);
    }
  }

  public static interface PlaylistInfoCallback {

    public void onInfo(PlaylistInfoResponse infoResponse);

    public void onError(final Throwable tr);
  }

  // Simple wrapper task that fetches info on the playlists that are available to the user.
  public static class PlaylistInfoTask extends BackgroundTask<PlaylistInfoResponse> {

    /**
     * Null in normal use: both fetchPlaylists* methods pass null here and set only one of the two
     * tokens.
     */
    public Long playlistId;
    public String newerToken;
    public String olderToken;
    public PlaylistInfoCallback callback;

    public PlaylistInfoTask(Long playlistId, String newerToken, String olderToken, PlaylistInfoCallback callback) {
      this.playlistId = playlistId;
      this.newerToken = newerToken;
      this.olderToken = olderToken;
      this.callback = callback;
    }

    @Override
    public PlaylistInfoResponse doInBackground()
        throws MalformedResponseException, NotLoggedInException,
        ResponseCodeException, InterruptedIOException, ProtocolException {

      return PlaylistApi.getInstance().fetchPlaylists(playlistId, newerToken, olderToken).call();
    }

    @Override
    public void onPostExecute(PlaylistInfoResponse response) {
      if (callback != null) {
        // mThrowable is inherited from BackgroundTask. When it is set, the error path is taken and
        // the response argument is ignored.
        if (mThrowable != null) {
          callback.onError(mThrowable);
        } else {
          callback.onInfo(response);
        }
      }
    }
  }

  // Public method to start fetching data about what playlists are available to the current user
  public void fetchPlaylistsNewerThan(final String newerToken, final PlaylistInfoCallback callback) {

    // The offline check returns before any task is created, so onError is the only callback the
    // caller gets.
    if (!Platform.getNetwork().isOnline()) {
      if (callback != null) {
        callback.onError(new IOException());
      }
      return;
    }

    // start the info fetch task
    new PlaylistInfoTask(null, newerToken, null, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  // Public method to start fetching data about what playlists are available to the current user
  public void fetchPlaylistsOlderThan(final String olderToken, final PlaylistInfoCallback callback) {

    // Mirrors fetchPlaylistsNewerThan, but only olderToken is set, so this pages backward.
    if (!Platform.getNetwork().isOnline()) {
      if (callback != null) {
        callback.onError(new IOException());
      }
      return;
    }

    // start the info fetch task
    new PlaylistInfoTask(null, null, olderToken, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }


  public static interface EntriesCallback {
    public void onEntries(List<PlaylistEntry> entries);
    public void onError(final Throwable tr);
  }


  public static interface PlaylistDataCallback {
    public void onError(Throwable tr);
    public void onLoaded(PlaylistData data);
  }


  /**
   * Loads playlist details from the server without touching the model. fetchPlaylistData starts it
   * with a local id.
   */
  public static class PlaylistDataTask extends BackgroundTask<PlaylistData> {

    public long playlistId;
    public PlaylistDataCallback callback;

    public PlaylistDataTask(long playlistId, PlaylistDataCallback callback) {
      this.playlistId = playlistId;
      this.callback = callback;
    }

    @Override
    public PlaylistData doInBackground()
        throws MalformedResponseException, NotLoggedInException,
        ResponseCodeException, InterruptedIOException, ProtocolException {

      // playlistId is sent unchanged. DeleteTask and VisibilityTask map local ids to server ids
      // first, but this task does not.
      return PlaylistApi.getInstance().getPlaylistDetails(playlistId).call();
    }

    @Override
    public void onPostExecute(PlaylistData data) {
      // If there is no error and data is null, neither onError nor onLoaded is called, so the
      // caller gets no answer.
      if (callback == null) { return; }
      if (mThrowable != null) { callback.onError(mThrowable); }
      else if (data != null) {
        callback.onLoaded(data);
      }
    }
  }


	/**
	 * Called exactly once per upload with either an id and hash or a Throwable.
	 */
	public static interface ImageUploadCallback {

    /**
     * imageHash is null if imageId is null
     */
		public void onComplete(Long imageId, String imageHash, Throwable t);
	}


	/**
	 * Two steps run on one worker thread: the image is compressed to at most maxImageBytes and
	 * sent as "file.jpg" with type image/jpeg, and then the upload response is passed to
	 * PlaylistApi.makeImage. Unlike the other entry points, this one does not check the network
	 * first.
	 */
	public void uploadImage(final Object image, final ImageUploadCallback callback) {

		BackgroundTask<EmptyResponse> uploadImageTask = new BackgroundTask<EmptyResponse>() {
			@Override
			public EmptyResponse doInBackground()
        throws MalformedResponseException, NotLoggedInException,
        ResponseCodeException, UploadException.FileTooBig, InterruptedIOException,
        ProtocolException {
				// compress, etc...
				byte[] data = ImageUploader.processForUpload(image, maxImageBytes);
				// upload
				UploadModule.UploadResponse uploadResponse =
            API.getInstance().getUploadModule().uploadFile("file", "file.jpg", "image/jpeg", data).call();
        // check for errors
        if (uploadResponse.isError()) {
          // A failed upload returns early with the UploadResponse itself, so make_image is never
          // called. onPostExecute then treats it as an unexpected response.
          return uploadResponse;
        } else {
          BCLog.apiLog.debug("PlaylistController - uploaded image successfully, upload id", uploadResponse.getID());
          // upload response to the server and get the image back
          PlaylistApi api = PlaylistApi.getInstance();
          // The make_image result is what onPostExecute expects to see as a MakeImageResponse.
          return api.makeImage(uploadResponse).call();
        }
			}

			@Override
			public void onPostExecute(EmptyResponse result) {
				if (callback != null) {
          if (mThrowable != null) {
            callback.onComplete(null, null, mThrowable);
          } else {
            // Only a MakeImageResponse counts as success. Any other result, such as the
            // UploadResponse returned on upload error, becomes an HttpRequestException with null
            // id and hash.
            if (result instanceof MakeImageResponse) {
              MakeImageResponse makeImageResponse = (MakeImageResponse)result;
              BCLog.apiLog.debug("PlaylistController - made image successfully, image id", makeImageResponse.getImageId());
              callback.onComplete(makeImageResponse.getImageId(), makeImageResponse.getImageHash(), null);
            } else {
              callback.onComplete(null, null, new HttpRequestException("Unexpected server response"));
            }
          }
				}
			}
		};
		// The task runs on AsyncTask.THREAD_POOL_EXECUTOR, so several uploads may run at once.
		uploadImageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

  public static interface VisibilityCallback {
    public void onVisibilitySet(long playlistId, boolean isPrivate);
    public void onError(final Throwable tr);
  }

  /**
   * Sends a privacy change for a playlist that has a server id, then mirrors it into the model.
   */
  public static class VisibilityTask extends BackgroundTask<PlaylistVisibilityResponse> {

    public long playlistId;
    public boolean isPrivate;
    public VisibilityCallback callback;

    public VisibilityTask(long playlistId, boolean isPrivate, VisibilityCallback callback) {
      this.playlistId = playlistId;
      this.isPrivate = isPrivate;
      this.callback = callback;
    }

    @Override
    public PlaylistVisibilityResponse doInBackground()
        throws MalformedResponseException, NotLoggedInException,
        ResponseCodeException, InterruptedIOException, ProtocolException {

      // get server id if this playlist is already registered
      Long serverId = ModelController.getInstance().lookupPlaylistServerID(playlistId);
      // Throwing here stops the step before any request is built. A playlist that lost its server
      // id after setPlaylistVisibility checked it ends up here.
      if (serverId == null) {
        throw new NullPointerException("no server id found for playlist " + playlistId);
      }

      return PlaylistApi.getInstance().setVisibility(serverId, isPrivate).call();
    }

    @Override
    public void onPostExecute(PlaylistVisibilityResponse visibilityResponse) {

      if (mThrowable != null) {
        if (callback != null) {
          callback.onError(mThrowable);
        }
      } else {
        // visibility set
        ModelController.getInstance().setPlaylistPrivate(playlistId, isPrivate);
        if (callback != null) {
          callback.onVisibilitySet(playlistId, isPrivate);
        }
      }
    }
  }


  /**
   * playlistId is the local id. With sync on and a known server id the change goes through
   * VisibilityTask. Otherwise only the model changes and the callback is called synchronously.
   */
  public void setPlaylistVisibility(final long playlistId, final boolean isPrivate, final VisibilityCallback callback) {

    if (!Platform.getNetwork().isOnline()) {
      if (callback != null) { callback.onError(new IOException()); }
      return;
    }

    // get server id if this playlist is already registered
    Long serverId = ModelController.getInstance().lookupPlaylistServerID(playlistId);

    if (serverSyncEnabled && serverId != null) {
      // Then update it on the server
      new VisibilityTask(playlistId, isPrivate, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    } else {
      // We do not have a server id for this playlist, so it is not out of sync for being local-only
      ModelController.getInstance().setPlaylistPrivate(playlistId, isPrivate);
      if (callback != null) { callback.onVisibilitySet(playlistId, isPrivate); }
    }
  }


  public void setPlaylistVisibilityByKey(String playlistKey, boolean isPrivate, final VisibilityCallback callback) {

    // Only keys of the form "q<id>" are handled; the rest of the key is the local playlist id.
    if (playlistKey != null) {
      // Keys with another first letter are ignored, and the callback is never called. An empty key
      // makes substring(0,1) throw StringIndexOutOfBoundsException.
      if ("q".equals(playlistKey.substring(0,1))) {
        // Long.decode also reads hex and octal forms: "q0x1F" gives 31 and "q010" gives 8. A rest
        // that is not a number throws NumberFormatException.
        setPlaylistVisibility(Long.decode(playlistKey.substring(1)), isPrivate, callback);
      }
    }

  }


  public void fetchPlaylistData(long localPlaylistId, PlaylistDataCallback callback) {

    if (!Platform.getNetwork().isOnline()) {
      if (callback != null) { callback.onError(new IOException()); }
      return;
    }

    // No serverSyncEnabled check here: the request is always sent, with the local id as is.
    new PlaylistDataTask(localPlaylistId, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }


  public static interface SaveCallback {
    public void onSaved(long localPlaylistId);
    public void onError(Throwable tr);
  }

  /**
   * Uploads a whole Playlist and then stores the server's answer locally. The local id reported to
   * the callback comes from the model, not from the server.
   */
  public static class SaveTask extends BackgroundTask<PlaylistSaveResponse> {

    public Playlist playlist;
    public SaveCallback callback;

    public SaveTask(Playlist playlist, SaveCallback callback) {
      this.playlist = playlist;
      this.callback = callback;
    }

    @Override
    public PlaylistSaveResponse doInBackground()
        throws MalformedResponseException, NotLoggedInException,
        ResponseCodeException, InterruptedIOException, ProtocolException {

      // create request
      PlaylistSaveData requestData = playlist.toPlaylistSaveData();
      PlaylistApi api = PlaylistApi.getInstance();
      return api.savePlaylist(requestData).call();
    }

    @Override
    public void onPostExecute(PlaylistSaveResponse saveResult) {

      if (mThrowable != null) {
        if (callback != null) { callback.onError(mThrowable); }
      } else {
        getLog().debug("SaveTask succeeded & responding with playlist id", saveResult.getID());
        // savePlaylistFromServer combines the original playlist with the server response and
        // returns the local id. This happens on the thread that runs onPostExecute, after the
        // network work.
        long localPlaylistId = ModelController.getInstance().savePlaylistFromServer(playlist, saveResult);
        if (callback != null) {
          callback.onSaved(localPlaylistId);
        }
      }
    }
  }


  /**
   * Deletes on the server first and removes the local playlist only if that succeeds. On error the
   * local copy stays.
   */
  public static class DeleteTask extends BackgroundTask<PlaylistDeleteResponse> {

    public long playlistId;
    public DeleteCallback callback;
    public DeleteTask(long playlistId, DeleteCallback callback) {
      this.playlistId = playlistId;
      this.callback = callback;
    }

    @Override
    public PlaylistDeleteResponse doInBackground()
        throws MalformedResponseException, NotLoggedInException,
        ResponseCodeException, InterruptedIOException, ProtocolException {

      // get server id if this playlist is already registered
      Long serverId = ModelController.getInstance().lookupPlaylistServerID(playlistId);
      // If the server id is gone between deletePlaylist's lookup and this one, the task stops here
      // and no request is made.
      if (serverId == null) {
        throw new NullPointerException("no server id found for playlist " + playlistId);
      }

      return PlaylistApi.getInstance().deletePlaylist(serverId).call();
    }

    @Override
    public void onPostExecute(PlaylistDeleteResponse deleteResponse) {
      if (mThrowable != null) {
        if (callback != null) { callback.onError(mThrowable); }
      } else {
        // Local deletion reuses the local id held by the task, not the server id used for the
        // request.
        ModelController.getInstance().deletePlaylist(playlistId);
        if (callback != null) { callback.onDeleted(playlistId); }
      }
    }
  }

  /**
   * Public method to start the task that uploads the specified playlist to the server
   */
  public void savePlaylist(Playlist playlist, SaveCallback callback) {

    if (!Platform.getNetwork().isOnline()) {
      if (callback != null) { callback.onError(new IOException()); }
      return;
    }

    // Unlike delete and visibility, save needs no existing server id: with sync on, every save
    // goes to the server. With sync off, the model's savePlaylist supplies the local id, and the
    // Long is unboxed for onSaved.
    if (serverSyncEnabled) {
      new SaveTask(playlist, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    } else {
      // local only stub
      Long localPlaylistId = ModelController.getInstance().savePlaylist(playlist);
      if (callback != null) { callback.onSaved(localPlaylistId); }
    }
  }
}
