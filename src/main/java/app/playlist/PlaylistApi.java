/*
 * Builds POST requests for the playlist endpoints under "/api/playlist": delete, detail lookup,
 * paged fetch, image creation, save and visibility change. Each method gets a request typed to its
 * response class from the inherited createRequest, fills a small parameter map, marks the request
 * as POST and returns it without sending it. PlaylistController reaches the shared instance
 * through getInstance() and runs call() on these requests inside its background tasks.
 */
package app.playlist;

import com.mivevex.fanapp.FanAppAPI;
import com.mivevex.fanapp.playlist.data.PlaylistData;
import com.mivevex.fanapp.playlist.data.PlaylistDeleteResponse;
import com.mivevex.fanapp.playlist.data.PlaylistInfoResponse;
import com.mivevex.fanapp.playlist.data.PlaylistSaveData;
import com.mivevex.fanapp.playlist.data.PlaylistSaveResponse;
import com.mivevex.fanapp.playlist.data.PlaylistVisibilityResponse;
import com.mivevex.shared.network.GsonRequest;
import com.mivevex.androix.settings.model.MakeImageResponse;
import com.mivevex.shared.network.data.UploadModule;

import java.util.HashMap;
import java.util.Map;

/**
 * Utility to retrieve data from the server API
 */
public class PlaylistApi extends FanAppAPI {

  public static final PlaylistApi instance = new PlaylistApi("/api/playlist");


	// singleton
	public static PlaylistApi getInstance() {
		return instance;
	}

  public PlaylistApi(String url) {
    super(url);
  }

  @Override
  public int getApiVersion() {
    return 1;
  }
	

  /**
   * Builds a request that deletes the playlist with the given server id
   */
  public GsonRequest<PlaylistDeleteResponse> deletePlaylist(long playlistId) {
    // playlistId must be the server id, not the local one. DeleteTask looks the server id up from
    // the local id before it calls this.
    GsonRequest<PlaylistDeleteResponse> request = createRequest("delete", PlaylistDeleteResponse.class);
    Map<String, Object> params = new HashMap<String, Object>(1);
    params.put("playlist_id", Long.valueOf(playlistId));
    request.setParams(params);
    request.setPost(true);
    return request;
  }

  public GsonRequest<PlaylistData> getPlaylistDetails(long id) {
    // The id goes out unchanged as "playlist_id". PlaylistDataTask passes the local id it was
    // given.
    GsonRequest<PlaylistData> request = createRequest("app_owned_playlist_details", PlaylistData.class);
    Map<String, Object> params = new HashMap<String, Object>(1);
    params.put("playlist_id", Long.valueOf(id));
    request.setParams(params);
    request.setPost(true);
    return request;
  }

  /**
   * Any of the three values may be null and is still put into the map. PlaylistController always
   * passes a null id and exactly one token, so one fetch pages either forward from newerThanToken
   * or backward from olderThanToken.
   */
  public GsonRequest<PlaylistInfoResponse> fetchPlaylists(Long id, String newerThanToken, String olderThanToken) {
    GsonRequest<PlaylistInfoResponse> request = createRequest("fetch", PlaylistInfoResponse.class);
    Map<String, Object> params = new HashMap<String, Object>(3);
    params.put("playlist_id", id);
    params.put("newer_than_token", newerThanToken);
    params.put("older_than_token", olderThanToken);
    request.setParams(params);
    request.setPost(true);
    return request;
  }

  public GsonRequest<MakeImageResponse> makeImage(UploadModule.UploadResponse uploadResponse) {
    GsonRequest<MakeImageResponse> makeImageRequest = createRequest("make_image", MakeImageResponse.class);
    Map<String, Object> params = new HashMap<String, Object>(1);
    // The whole response object from an earlier file upload is sent under "upload_response". The
    // server gets that upload's result, not the image bytes, which UploadModule has already sent.
    params.put("upload_response", uploadResponse);
    makeImageRequest.setParams(params);
    makeImageRequest.setPost(true);
    return makeImageRequest;
  }

  public GsonRequest<PlaylistSaveResponse> savePlaylist(PlaylistSaveData playlistData) {
    GsonRequest<PlaylistSaveResponse> saveRequest = createRequest("save", PlaylistSaveResponse.class);
    Map<String, Object> body = new HashMap<String, Object>(1);
    // The entire save payload travels under the single "playlist" key, built by
    // Playlist.toPlaylistSaveData() in SaveTask.
    body.put("playlist", playlistData);
    saveRequest.setParams(body);
    saveRequest.setPost(true);
    return saveRequest;
  }

  public GsonRequest<PlaylistVisibilityResponse> setVisibility(long playlistId, boolean isPrivate) {
    GsonRequest<PlaylistVisibilityResponse> visibilityRequest = createRequest("set_visibility", PlaylistVisibilityResponse.class);
    Map<String, Object> body = new HashMap<String, Object>(2);
    // Expects a server id. VisibilityTask maps the local id before building this request, and the
    // boolean is sent boxed as "is_private".
    body.put("playlist_id", Long.valueOf(playlistId));
    body.put("is_private", Boolean.valueOf(isPrivate));
    visibilityRequest.setParams(body);
    visibilityRequest.setPost(true);
    return visibilityRequest;
  }
}
