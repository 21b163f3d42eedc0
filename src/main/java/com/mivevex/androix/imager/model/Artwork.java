/*
 * Wraps an art id as a Glide model and holds the helpers that load it. Through the registered
 * LoaderFactory, Glide turns each Artwork into a URL: Loader picks one of six image formats for
 * the requested size and formats a path under Imager's site root. Most ImageView helpers share the
 * private load(ImageView, long) builder, which skips destroyed activities, keeps the downloaded
 * source on disk and adds a tenth-size thumbnail. Each helper then sets its own placeholder, error
 * drawable and target. Other helpers return a Bitmap Promise, precache files for Imager's
 * Precacher, or download and share the 700-pixel image through a FileProvider.
 */
package com.mivevex.androix.imager.model;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;
import com.mivevex.androix.imager.Imager;
import com.mivevex.androix.util.Promise;
import com.mivevex.shared.util.AsyncTask;
import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.ModelCache;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.Target;

import com.bumptech.glide.load.model.GlideUrl;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.Future;

import com.bumptech.glide.request.RequestListener;

import com.bumptech.glide.Glide;

import com.bumptech.glide.request.target.SimpleTarget;

import com.bumptech.glide.util.Util;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.stream.BaseGlideUrlLoader;

public class Artwork {
    /**
     * The only value the Loader needs to build a URL.
     */
    private final long mArtId;

    public Artwork(long artId) {
        mArtId = artId;
    }

    public static void deferredLoadIntoPlaylistSlice(final ImageView view, long artId, final DeferredLoadIntoPlaylistSliceListener callback) {
        // A null builder means the view's activity is destroyed, and the method returns without
        // loading.
        DrawableRequestBuilder<Artwork> builder = load(view, artId);
        if (builder != null) {
            builder
                .placeholder(R.color.playlist_empty_slice)
                .error(R.color.playlist_empty_slice)
                .listener(new RequestListener<Artwork, GlideDrawable>() {
                    @Override
                    public boolean onException(final Exception e,
                                               final Artwork model,
                                               final Target<GlideDrawable> target,
                                               final boolean isFirstResource) {
                        // False lets Glide put the error color in the view.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(final GlideDrawable resource,
                                                   final Artwork model,
                                                   final Target<GlideDrawable> target,
                                                   final boolean isFromMemoryCache,
                                                   final boolean isFirstResource) {
                        // The drawable goes to the callback instead of the view. Returning true
                        // tells Glide the resource was handled, so Glide does not set it on the
                        // view itself, and the callback has to show it.
                        callback.onImageReady(view, resource);
                        return true;
                    }
                }).into(view);
        }
    }

    private long getArtId() {
        return mArtId;
    }

    public static String getUrlForMediaDescription(long artId) {
        // Always asks for FORMAT_700, whatever size the caller will display.
        return Loader.getUrl(new Artwork(artId), ImageFormat.FORMAT_700);
    }

    /**
     * Walks the ContextWrapper chain down to the Activity, if any. Non-Activity, non-wrapper
     * contexts count as not destroyed, and so does everything when Util.isOnMainThread() is false.
     */
    static boolean isDestroyedActivity(Context context) {
        if (!Util.isOnMainThread()) {
            return false;
        }
        if (context instanceof Activity) {
            return ((Activity) context).isDestroyed();
        }
        if (context instanceof ContextWrapper) {
            // Recursion ends at the first Activity or at a context that is neither an Activity nor
            // a wrapper.
            return isDestroyedActivity(((ContextWrapper) context).getBaseContext());
        }
        return false;
    }

    public static Promise<Bitmap> load(long artId) {
        // Defaults to 700 by 700, so the promise resolves only for a bitmap that is 700 pixels
        // wide.
        return load(artId, 700, 700);
    }

    /**
     * Resolves only when the bitmap's width equals the requested width. Any other width rejects the
     * promise, and so does a load failure.
     */
    public static Promise<Bitmap> load(long artId, final int width, final int height) {
        final Promise<Bitmap> result = new Promise<>();
        // Uses the application context, so the request follows the application's lifecycle and
        // needs no destroyed-activity check.
        Glide.with(FanApp.getInstance()).load(new Artwork(artId)).asBitmap()
            .into(new SimpleTarget<Bitmap>(width, height) {
                @Override
                public void onLoadFailed(Exception ex, Drawable errorDrawable) {
                    super.onLoadFailed(ex, errorDrawable);
                    result.reject("Failure", ex);
                }

                @Override
                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                    // Example: asking for 700x700 and getting a bitmap 350 wide rejects with an
                    // IllegalStateException naming 350. A bitmap 700 wide resolves whatever its
                    // height.
                    if (resource.getWidth() == width) {
                        result.resolve(resource);
                    } else {
                        result.reject("Failure", new IllegalStateException("Unexpected bitmap width " + resource.getWidth()));
                    }
                }
            });

        return result;
    }

    private static DrawableRequestBuilder<Artwork> load(ImageView view, long artId) {
        if (isDestroyedActivity(view.getContext())) {
            // Each caller of this method checks for null and then skips the request.
            return null;
        }

        // SOURCE disk caching keeps the original download, so other sizes of the same art decode
        // from that file. The thumbnail request loads the same art at a tenth of the size, bounded
        // by the view's max width and height, with no animation or transformation. crossFade
        // blends in the full image.
        return Glide.with(view.getContext())
            .load(new Artwork(artId))
            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
            // thumbnail low-res
            .thumbnail(Glide.with(view.getContext())
                .load(new Artwork(artId))
                .sizeMultiplier(0.1f)
                .dontAnimate().dontTransform()
                .override(view.getMaxWidth(), view.getMaxHeight()))
            .crossFade();
    }

    /**
     * Border drawable while loading and light placeholder on failure; the discography, discover,
     * image-view and purchasing helpers use the same pair.
     */
    public static void loadIntoCollectionGrid(ImageView talreviaView, long artId) {
        DrawableRequestBuilder<Artwork> builder = load(talreviaView, artId);
        if (builder != null) {
            builder
                .placeholder(R.drawable.image_border)
                .error(R.drawable.placeholder_talrevia_light)
                .into(talreviaView);
        }
    }

    public static void loadIntoDiscographyRow(ImageView talreviaView, long artId) {
        DrawableRequestBuilder<Artwork> builder = load(talreviaView, artId);
        if (builder != null) {
            builder.placeholder(R.drawable.image_border)
                .error(R.drawable.placeholder_talrevia_light)
                .into(talreviaView);
        }
    }

    public static void loadIntoDiscover(ImageView talreviaView, long artId) {
        DrawableRequestBuilder<Artwork> builder = load(talreviaView, artId);
        if (builder != null) {
            builder
                .placeholder(R.drawable.image_border)
                .error(R.drawable.placeholder_talrevia_light)
                .into(talreviaView);
        }
    }

    /**
     * Differs from the grid helpers only in using the dark error placeholder.
     */
    public static void loadIntoDiscoverGenreRowItem(ImageView talreviaView, long artId) {
        DrawableRequestBuilder<Artwork> builder = load(talreviaView, artId);
        if (builder != null) {
            builder
                .placeholder(R.drawable.image_border)
                .error(R.drawable.placeholder_talrevia_dark)
                .into(talreviaView);
        }
    }

    /**
     * Uses a white placeholder in place of the border drawable.
     */
    public static void loadIntoFeedStory(ImageView talreviaView, long artId) {
        DrawableRequestBuilder<Artwork> builder = load(talreviaView, artId);
        if (builder != null) {
            builder
                .placeholder(R.color.white)
                .error(R.drawable.placeholder_talrevia_light)
                .into(talreviaView);
        }
    }

    public static void loadIntoGalleryView(final ImageView view, final long artId, final View progressView) {
        // Builds its request directly rather than through load(ImageView, long), so no
        // destroyed-activity check runs here. It skips the memory cache and decodes up to 2000 by
        // 2000, fit-centered, while reusing the source file on disk.
        Glide.with(view.getContext())
            .load(new Artwork(artId))
            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
            .skipMemoryCache(true)
            .override(2_000, 2_000)
            .fitCenter()
            .into(new ImageViewTarget<GlideDrawable>(view) {
                @Override
                public void onLoadFailed(Exception e, Drawable errorDrawable) {
                    super.onLoadFailed(e, errorDrawable);
                    // The progress view is hidden when the request fails as well as when it
                    // succeeds.
                    progressView.setVisibility(View.GONE);
                }

                @Override
                public void setResource(GlideDrawable resource) {
                    // ImageViewTarget calls this with the loaded drawable, so hiding the progress
                    // view here makes it disappear as the image appears.
                    progressView.setVisibility(View.GONE);
                    getView().setImageDrawable(resource);
                }
            });
    }

    public static void loadIntoImageView(ImageView talreviaView, long artId) {
        DrawableRequestBuilder<Artwork> builder = load(talreviaView, artId);
        if (builder != null) {
            builder
                .placeholder(R.drawable.image_border)
                .error(R.drawable.placeholder_talrevia_light)
                .into(talreviaView);
        }
    }

    public static void loadIntoNowPlayingSwitcherWithAnimation(final ImageView view, long artId, final Animation inAnimation) {
        DrawableRequestBuilder<Artwork> builder = load(view, artId);
        if (builder != null) {
            Resources resources = view.getResources();
            // The thumbnail edge is three times the nav-button art size, e.g. a 48-pixel dimension
            // gives a 144 by 144 thumbnail.
            int size = resources.getDimensionPixelSize(R.dimen.now_playing_nav_button_art_size) * 3;
            builder
                .thumbnail(Glide.with(view.getContext())
                    .load(new Artwork(artId))
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .override(size, size))
                .error(R.drawable.placeholder_talrevia_light)
                .into(new ImageViewTarget<GlideDrawable>(view) {
                    // Both success and failure go through here, so the view is made visible and
                    // animated even when only the error drawable is shown.
                    private void showIt(Drawable resource) {
                        getView().setImageDrawable(resource);
                        getView().setVisibility(View.VISIBLE);
                        getView().startAnimation(inAnimation);
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        super.onLoadFailed(e, errorDrawable);
                        showIt(errorDrawable);
                    }

                    @Override
                    public void setResource(GlideDrawable resource) {
                        showIt(resource);
                    }
                });
        }
    }

    public static void loadIntoNowPlayingSwitcherWithAnimation(final ImageView view, long artId, final Animation inAnimation, final ImageView navBgImage, final int bgResource) {
        DrawableRequestBuilder<Artwork> builder = load(view, artId);
        Resources resources = view.getResources();
        final int size = resources.getDimensionPixelSize(R.dimen.now_playing_nav_button_art_size) * 3;
        if (builder != null) {
            builder
                .thumbnail(Glide.with(view.getContext())
                    .load(new Artwork(artId))
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .override(size, size))
                .error(R.drawable.placeholder_talrevia_light)
                .into(new ImageViewTarget<GlideDrawable>(view) {
                    // Besides showing the art as the other overload does, sets the nav background
                    // image to the now-playing-on icon and clears its background. Failure also
                    // takes this path.
                    private void showIt(Drawable resource) {
                        navBgImage.setImageResource(R.drawable.ic_tabbar_nowplaying_on);
                        navBgImage.setBackground(null);
                        getView().setImageDrawable(resource);
                        getView().setVisibility(View.VISIBLE);
                        getView().startAnimation(inAnimation);
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        super.onLoadFailed(e, errorDrawable);
                        showIt(errorDrawable);
                    }

                    @Override
                    public void setResource(GlideDrawable resource) {
                        showIt(resource);
                    }
                });
        }
    }

    public static void loadIntoOwnedTalreviaView(ImageView ownedTalreviaArt, long artId, int decodeSize) {
        DrawableRequestBuilder<Artwork> builder = load(ownedTalreviaArt, artId);
        // The thumbnail request is scaled by 0.3 and bounded by decodeSize in both directions.
        if (builder != null) {
            builder
                .placeholder(R.drawable.image_border)
                .thumbnail(Glide.with(ownedTalreviaArt.getContext())
                    .load(new Artwork(artId))
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .sizeMultiplier(0.3f)
                    .override(decodeSize, decodeSize))
                .error(R.drawable.placeholder_talrevia_light)
                .into(ownedTalreviaArt);
        }
    }

    public static void loadIntoPlaylistSlice(ImageView view, long artId) {
        DrawableRequestBuilder<Artwork> builder = load(view, artId);
        if (builder != null) {
            // The empty-slice color serves as both placeholder and error, so a failed slice looks
            // the same as an unloaded one.
            builder
                .placeholder(R.color.playlist_empty_slice)
                .error(R.color.playlist_empty_slice)
                .into(view);
        }
    }

    public static void loadIntoPurchasingImage(ImageView talreviaArtImageView, long artId) {
        DrawableRequestBuilder<Artwork> builder = load(talreviaArtImageView, artId);
        if (builder != null) {
            builder
                .placeholder(R.drawable.image_border)
                .error(R.drawable.placeholder_talrevia_light)
                .into(talreviaArtImageView);
        }
    }

    public static final class Loader extends BaseGlideUrlLoader<Artwork> {
        /**
         * The six candidates bestFormat chooses among, added once per Loader.
         */
        private final ArrayList<ImageFormat> mFormats = new ArrayList<>(6);

        public Loader(ModelLoader<GlideUrl, InputStream> concreteLoader,
                      ModelCache<Artwork, GlideUrl> modelCache) {
            super(concreteLoader, modelCache);

            mFormats.add(ImageFormat.FORMAT_SCREEN);
            mFormats.add(ImageFormat.FORMAT_1024_FIT);
            mFormats.add(ImageFormat.FORMAT_700);
            mFormats.add(ImageFormat.FORMAT_350);
            mFormats.add(ImageFormat.FORMAT_210);
            mFormats.add(ImageFormat.FORMAT_100);
        }

        public static String getUrl(Artwork artwork, ImageFormat format) {
            // The art id is zero-padded to ten digits: id 42 gives /img/a0000000042_ followed by
            // the format's id and .jpg under the site root. Locale.US keeps the digits ASCII
            // whatever the device locale.
            return String.format(Locale.US, "%s/img/a%010d_%d.jpg", Imager.getSiteRoot(), artwork.getArtId(), format.getId());
        }

        @Override
        public String getUrl(Artwork model, int width, int height) {
            // Glide calls this with the target's size in pixels, so the fetched file depends on
            // the format ImageFormat.bestFormat picks for that size.
            return getUrl(model, ImageFormat.bestFormat(mFormats, width, height));
        }
    }

    public interface DeferredLoadIntoPlaylistSliceListener {
        /**
         * Reached only after a successful load; failures just show the error color.
         */
        void onImageReady(final ImageView view, final GlideDrawable resource);
    }

    public static class PrecacheRequest extends Imager.PrecacheSource {
        private final Artwork mArtwork;
        private final int mSizePx;

        /**
         * width serves as both dimensions, so the requested download is square.
         */
        public PrecacheRequest(long artId, int width) {
            mArtwork = new Artwork(artId);
            mSizePx = width;
        }

        @Override
        public Future<File> build() {
            // downloadOnly starts the download into Glide's disk cache and returns a future of the
            // cached file, which Imager.PrecacheTask then waits on.
            return Glide.with(FanApp.getInstance())
                .load(mArtwork)
                .downloadOnly(mSizePx, mSizePx);
        }
    }

    public static final class LoaderFactory implements ModelLoaderFactory<Artwork, InputStream> {
        /**
         * One cache of up to 500 entries, shared by every Loader this factory builds.
         */
        private final ModelCache<Artwork, GlideUrl> mModelCache = new ModelCache<>(500);

        @Override
        public ModelLoader<Artwork, InputStream> build(Context context, GenericLoaderFactory factories) {
            return new Loader(factories.buildModelLoader(GlideUrl.class, InputStream.class), mModelCache);
        }

        @Override
        public void teardown() {
        }
    }

    public static class ShareTask extends AsyncTask<Artwork, Void, File> {
        /**
         * The same context runs the download and later starts the share chooser.
         */
        private final Context context;

        public ShareTask(Context context) {
            this.context = context;
        }

        private void share(Uri uri) {
            final Intent shareImageIntent = new Intent(Intent.ACTION_SEND);
            shareImageIntent.setType("image/jpeg");
            // For share intent to have permission to our temporary FileProvider
            // contents.
            shareImageIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareImageIntent.putExtra(Intent.EXTRA_STREAM, uri);
            // Wrapping the intent in a chooser makes the system show its app picker, titled with
            // the share_image string.
            context.startActivity(Intent.createChooser(shareImageIntent, context.getString(R.string.share_image)));
        }

        @Override
        public File doInBackground(Artwork... artworks) {
            try {
                // Blocks this background thread until the 700 by 700 file is on disk. Only the
                // first Artwork argument is used.
                return Glide.with(context).load(artworks[0])
                    .downloadOnly(700, 700)
                    .get();
            } catch (Exception e) {
                // Any failure is logged and turned into null, which onPostExecute treats as
                // nothing to share.
                Log.w("SHARE", "Sharing " + artworks[0] + " failed", e);
                return null;
            }
        }

        @Override
        public void onPostExecute(File art) {
            if (art == null) {
                return;
            }

            // The authority is the package name plus .fileprovider. It has to match a FileProvider
            // declared for the app that covers the cached file, or getUriForFile throws.
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", art);
            share(uri);
        }
    }
}
