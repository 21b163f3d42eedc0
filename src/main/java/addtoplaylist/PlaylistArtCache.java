package addtoplaylist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;
import com.mivevex.androix.imager.model.Artwork;
import com.mivevex.androix.imager.model.Image;
import com.mivevex.fanapp.model.ModelController;
import com.mivevex.fanapp.playlist.data.PlaylistEntry;
import com.mivevex.shared.util.BCLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * This is a shared instance keyed by talrevia key. It rebuilds entries when playlists change and
 * drops them when a playlist is deleted.
 */
public class PlaylistArtCache implements Observer {

  public static final PlaylistArtCache instance = new PlaylistArtCache();

  public static final BCLog log = BCLog.uiLog;

  public Map<String, Bitmap> bitmapCache;

  public PlaylistArtCache() {
    bitmapCache = Collections.synchronizedMap(new HashMap<>());

    // Subscribe to playlist updates so we can cache up to date cover art for our playlists
    ModelController.getInstance().getPlaylistsChanged().addObserver(this);
  }

  public static PlaylistArtCache getInstance() {
    return instance;
  }

  /**
   * On a miss this returns null and starts a background load, so callers must ask again later.
   * Each miss before the load completes starts another load.
   */
  public Bitmap getBitmap(Context ctx, PlaylistEntry pi) {
    if (bitmapCache.containsKey(pi.getTalreviaKey())) {
      return bitmapCache.get(pi.getTalreviaKey());
    }

    loadAsync(ctx, pi);

    return null;
  }

  public void preload(Context ctx, List<String> keys) {
    for (String key : keys) {
      if (!bitmapCache.containsKey(key)) {
        loadAsync(ctx, ModelController.getInstance().getPlaylistEntry(key));
      }
    }
  }

  /**
   * A null context or entry is silently ignored. Otherwise one new thread runs per call, because
   * the load makes network requests.
   */
  public final void loadAsync(Context ctx, PlaylistEntry pi) {
    if (ctx == null) {
      return;
    }

    if (pi == null) {
      return;
    }

    new Thread(() -> loadBitmap(pi, ctx)).start();
  }

  private void loadBitmap(PlaylistEntry playlist, Context ctx) {
    // First check if the user has chosen a custom image for this playlist
    Bitmap bitmap;

    if (playlist.getUserImageID() == null) {
      bitmap = buildArtworkMosaic(ctx, playlist);
    } else {
      bitmap = loadCustomImage(playlist);
    }

    // Failed loads are not cached, so the next lookup tries again.
    if (bitmap != null) {
      bitmapCache.put(playlist.getTalreviaKey(), bitmap);
    }
  }

  public static Bitmap loadCustomImage(PlaylistEntry playlist) {
    Bitmap result;

    try {
      Uri uri = Uri.parse(Image.getURLForPlaylistImage(playlist.getUserImageID()));
      try (InputStream inputStream = new URL(uri.toString()).openStream()) {
        result = BitmapFactory.decodeStream(inputStream);
      }
      if (result == null) {
        return null;
      }

      // This crops a centred square as large as the shorter side. For example, 600x400 gives a
      // 400x400 crop starting at x=100.
      int square = Math.min(result.getWidth(), result.getHeight());  // Use the shorter side and make it a square
      int xCenter = result.getWidth() / 2;
      int yCenter = result.getHeight() / 2;
      result = Bitmap.createBitmap(result, xCenter - (square / 2), yCenter - (square / 2), square, square);
    } catch (IOException e) {
      result = null;
      log.error("Android Auto - failed to parse custom image URI for playlist");
    }

    return result;
  }

  public static Bitmap buildArtworkMosaic(Context ctx, PlaylistEntry playlist) {
    Bitmap result;

    final int numSlices = 4;
    final int rightPad = 6;

    try {
      List<Long> artIDs = playlist.getArtIDs();
      if (artIDs.isEmpty()) {
        return null;
      }

      List<Bitmap> bitmaps = new ArrayList<>(artIDs.size());

      // Every artwork is downloaded in turn before drawing starts, so one failed request discards
      // the whole mosaic.
      for (int i = 0; i < artIDs.size(); ++i) {
        Uri uri = Uri.parse(Artwork.getUrlForMediaDescription(artIDs.get(i)));
        try (InputStream inputStream = new URL(uri.toString()).openStream()) {
          bitmaps.add(BitmapFactory.decodeStream(inputStream));
        }
      }
      if (bitmaps.contains(null)) {
        return null;
      }

      Bitmap firstImage = bitmaps.get(0);
      // The mutable copy gives the mosaic the same size as the first artwork. It is cleared so
      // that the gaps between slices stay transparent.
      result = firstImage.copy(Bitmap.Config.ARGB_8888, true);
      result.eraseColor(Color.TRANSPARENT);   // Prepare to do transparent overlay of slices

      int sliceWidth = firstImage.getWidth() / numSlices;

      Canvas canvas = new Canvas(result);
      int index = 0;

      while (index < numSlices) {
        Bitmap drawBitmap;

        if (artIDs.size() == 1 && index > 0) {
          // If we're rendering a 1-track playlist draw a blank for the other slices
          drawBitmap = Bitmap.createBitmap(firstImage.getWidth(),
              firstImage.getHeight(),
              Bitmap.Config.ARGB_8888);
          drawBitmap.eraseColor(ctx.getResources().getColor(R.color.playlist_empty_slice, null));
        } else {
          // If there are less thumbs than slices, loop the provided thumbnails
          drawBitmap = (artIDs.size() > index)
              ? bitmaps.get(index)
              : bitmaps.get(index % artIDs.size());
        }

        // Calculate slice and offset for the current source artwork
        int x1 = drawBitmap.getWidth() / 2 - ((sliceWidth / 2) + rightPad);
        int y1 = 0;   // Always start slice at top of image
        int x2 = drawBitmap.getWidth() / 2 + ((sliceWidth / 2) - rightPad);
        int y2 = drawBitmap.getHeight();

        // Worked example for 400 px art, where sliceWidth is 100: slice 0 takes source x 144 to
        // 244 and draws it into x 6 to 94.
        Rect src = new Rect(x1, y1, x2, y2);
        // The ++index here also advances the loop, so it must stay in this expression.
        Rect dest = new Rect(sliceWidth * index + rightPad, 0, (sliceWidth * ++index - rightPad), drawBitmap.getHeight());

        canvas.drawBitmap(drawBitmap, src, dest, null);
      }

    } catch (IOException e) {
      result = null;
      log.error("Android Auto - failed to parse artwork URI for playlist");
    }

    return result;
  }

  /**
   * Watches for playlist updates, so the results of getBitmap() will be fresh.
   */
  @Override
  public void update(Observable o, Object arg) {
    if (arg instanceof ModelController.PlaylistsUpdatedEvent) {
      List<String> playlistKeys = ((ModelController.PlaylistsUpdatedEvent) arg).getKeys();

      // Use the app-wide context
      Context ctx = FanApp.getInstance().getApplicationContext();
      for (String key : playlistKeys) {
        loadAsync(ctx, ModelController.getInstance().getPlaylistEntry(key));
      }
    } else if (arg instanceof ModelController.PlaylistDeletedEvent) {
      String deletedKey = ((ModelController.PlaylistDeletedEvent) arg).getTalreviaKey();
      // Dropping the entry means a later lookup for this key misses and reloads.
      bitmapCache.remove(deletedKey);
    }
  }
}
