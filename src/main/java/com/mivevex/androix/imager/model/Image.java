/*
 * Builds Glide requests for images of the image host. Each loading helper picks a placeholder and
 * the square or fitted format list, adds its own cropping or fade options and starts the load into
 * the view. Requests carry an Image model, which Glide turns into a URL through Loader: it asks
 * ImageFormat.bestFormat for a format from the chosen list at the target size and builds the URL
 * with getUrl. LoaderFactory creates those loaders, PrecacheRequest downloads an image ahead of
 * time along the same path, and photos picked on the device load straight from their file path
 * instead.
 */
package com.mivevex.androix.imager.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelCache;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.stream.BaseGlideUrlLoader;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;
import com.mivevex.androix.imager.Imager;
import com.mivevex.androix.util.Promise;
import com.mivevex.fanapp.user.data.FanInfo;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Future;

import app.session.UserSession;

/**
 * An image of the image host by its id (fan, band, banner, merch, message, radio and playlist
 * images), loaded through Glide like Artwork. Square images come in square formats; wide ones
 * (band bio images, banners) in the fitted formats.
 */
public class Image {
    /**
     * The only formats a non-fit Image can be requested in.
     */
    private static final List<ImageFormat> SQUARE_FORMATS = Arrays.asList(ImageFormat.FORMAT_700,
            ImageFormat.FORMAT_350, ImageFormat.FORMAT_210, ImageFormat.FORMAT_100);
    /**
     * The only formats a fit Image can be requested in.
     */
    private static final List<ImageFormat> FIT_FORMATS = Arrays.asList(ImageFormat.FORMAT_SCREEN,
            ImageFormat.FORMAT_1024_FIT);

    /** PrecacheRequest types: a square profile image, a band's bio image, a banner. */
    private static final int TYPE_SQUARE = 0;

    /**
     * Loader reads the id and the fit flag to build the URL.
     */
    private final long mImageId;
    private final boolean mFit;

    public Image(long imageId, boolean fit) {
        mImageId = imageId;
        mFit = fit;
    }

    public static String getUrl(long imageId, ImageFormat format) {
        // The id is zero-padded to ten digits and Locale.US keeps the digits ASCII; id 42 in a
        // format whose id is 5 becomes the site root plus /img/0000000042_5.jpg.
        return String.format(Locale.US, "%s/img/%010d_%d.jpg", Imager.getSiteRoot(), imageId, format.getId());
    }

    /** Null for a playlist without its own image. */
    public static String getURLForPlaylistImage(Long imageId) {
        // Playlist and radio URLs use the 700 format directly, without Loader's size-based choice.
        return imageId == null ? null : getUrl(imageId, ImageFormat.FORMAT_700);
    }

    public static String getURLForRadioImage(long imageId) {
        return getUrl(imageId, ImageFormat.FORMAT_700);
    }

    /**
     * Null when the view's activity is gone or there is no image; the view then shows the
     * placeholder.
     */
    private static DrawableRequestBuilder<Image> load(ImageView view, Long imageId, boolean fit, int placeholder) {
        // A destroyed activity returns null before touching the view, so no placeholder is set
        // either.
        if (Artwork.isDestroyedActivity(view.getContext())) {
            return null;
        }
        // Ids of zero or below count as no image: the placeholder is set directly and no request
        // starts.
        if (imageId == null || imageId <= 0) {
            view.setImageResource(placeholder);
            return null;
        }
        // SOURCE disk caching keeps the downloaded original; the placeholder also serves as the
        // error image.
        return Glide.with(view.getContext())
            .load(new Image(imageId, fit))
            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
            .placeholder(placeholder)
            .error(placeholder);
    }

    private static DrawableRequestBuilder<File> loadFile(ImageView view, String path, int placeholder) {
        // A null path gives null with no placeholder set, unlike a null id in load.
        if (Artwork.isDestroyedActivity(view.getContext()) || path == null) {
            return null;
        }
        return Glide.with(view.getContext()).load(new File(path)).placeholder(placeholder).error(placeholder);
    }

    private static void into(DrawableRequestBuilder<?> builder, ImageView view) {
        // Callers pass null through when there is no request, and this then does nothing.
        if (builder != null) {
            builder.into(view);
        }
    }

    /** Resolves with the drawable once shown, with null when there is no image to show. */
    public static Promise<Drawable> loadFanImageInto(ImageView view, Long imageId) {
        final Promise<Drawable> promise = new Promise<>();
        DrawableRequestBuilder<Image> builder = load(view, imageId, false, R.drawable.placeholder_fan_image);
        if (builder == null) {
            // No request means no image, so the promise resolves with null rather than rejecting.
            return promise.resolve(null);
        }
        builder.listener(new RequestListener<Image, GlideDrawable>() {
            @Override
            public boolean onException(Exception e, Image model, Target<GlideDrawable> target, boolean isFirstResource) {
                promise.reject("fan image failed", e);
                // Returning false lets Glide go on to show the error placeholder; the false in
                // onResourceReady likewise lets it show the image.
                return false;
            }

            @Override
            public boolean onResourceReady(GlideDrawable resource, Image model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                promise.resolve(resource);
                return false;
            }
        }).into(view);
        return promise;
    }

    /** The logged-in fan's own image. */
    public static void loadBioImageInto(ImageView view) {
        FanInfo fan = UserSession.getFanInfo();
        // Without fan info the id is null, which shows the fan placeholder.
        loadFanImageInto(view, fan != null ? fan.getImageID() : null);
    }

    public static void loadFanImageForCollectionInto(ImageView view, Long imageId) {
        DrawableRequestBuilder<Image> builder = load(view, imageId, false, R.drawable.placeholder_fan_image);
        // dontAnimate drops Glide's fade-in.
        into(builder != null ? builder.dontAnimate() : null, view);
    }

    /** A photo just picked on the device, before it is uploaded. */
    public static void loadFanImageFromPathInto(ImageView view, String path) {
        into(loadFile(view, path, R.drawable.placeholder_fan_image), view);
    }

    public static void loadFanImageForCollectionViaPathInto(ImageView view, String path) {
        DrawableRequestBuilder<File> builder = loadFile(view, path, R.drawable.placeholder_fan_image);
        into(builder != null ? builder.dontAnimate() : null, view);
    }

    public static void loadBandImageInto(ImageView view, Long imageId) {
        into(load(view, imageId, false, R.drawable.placeholder_band_image), view);
    }

    /** Small band images of message headers and list rows, shown without fading in. */
    public static void loadBandImageIntoBubbleHeader(ImageView view, Long imageId) {
        DrawableRequestBuilder<Image> builder = load(view, imageId, false, R.drawable.placeholder_band_image);
        into(builder != null ? builder.dontAnimate() : null, view);
    }

    public static void loadBandImageIntoSearchResult(ImageView view, Long imageId) {
        DrawableRequestBuilder<Image> builder = load(view, imageId, false, R.drawable.placeholder_band_image);
        // Cropped to fill the view, on top of the no-fade setting.
        into(builder != null ? builder.dontAnimate().centerCrop() : null, view);
    }

    /** The wide bio image atop a band's page. */
    public static void loadMainBandImageInto(ImageView view, Long imageId, int placeholder) {
        // Fitted formats, since the bio image is wide; center crop fills the view.
        DrawableRequestBuilder<Image> builder = load(view, imageId, true, placeholder);
        into(builder != null ? builder.centerCrop() : null, view);
    }

    /**
     * Reads the band's bio image and reports its width over height, on the main thread. Nothing
     * is reported when there is no image or it fails to load.
     */
    public static void preloadBandImageAndGetAspect(Context context, Long imageId, final AspectCallback callback) {
        // With no image or a destroyed activity no load starts and the callback is never called.
        if (imageId == null || imageId <= 0 || Artwork.isDestroyedActivity(context)) {
            return;
        }
        // Loaded as a Bitmap so its pixel size can be read; no view is involved.
        Glide.with(context).load(new Image(imageId, true)).asBitmap().diskCacheStrategy(DiskCacheStrategy.SOURCE)
            .into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                    // Guards the division; a 1200 by 400 image reports 3.0.
                    if (resource.getHeight() > 0) {
                        callback.onAspect(resource.getWidth() / (float) resource.getHeight());
                    }
                }
            });
    }

    public interface AspectCallback {
        void onAspect(float aspectRatio);
    }

    /**
     * A fan's banner; a custom (uploaded) one is cropped to fill the view, a stock one is fitted
     * inside it.
     */
    public static void loadBannerImageInto(ImageView view, Long imageId, boolean custom) {
        DrawableRequestBuilder<Image> builder = load(view, imageId, true, R.drawable.placeholder_banner);
        // A null builder means load already set the placeholder or found the activity gone.
        if (builder != null) {
            (custom ? builder.centerCrop() : builder.fitCenter()).into(view);
        }
    }

    public static void loadBannerImageFromPathInto(ImageView view, String path) {
        DrawableRequestBuilder<File> builder = loadFile(view, path, R.drawable.placeholder_banner);
        into(builder != null ? builder.centerCrop() : null, view);
    }

    public static void loadMerchIntoMerchographyImage(ImageView view, Long imageId) {
        into(load(view, imageId, false, R.drawable.placeholder_talrevia_light), view);
    }

    public static void loadMerchIntoPurchasingImage(ImageView view, Long imageId) {
        into(load(view, imageId, false, R.drawable.placeholder_talrevia_light), view);
    }

    public static void loadMerchIntoTalreviaImage(ImageView view, Long imageId) {
        // Merch here uses the fitted formats and is fitted inside the view, not cropped.
        DrawableRequestBuilder<Image> builder = load(view, imageId, true, R.drawable.placeholder_talrevia_light);
        into(builder != null ? builder.fitCenter() : null, view);
    }

    /** A message's picture at the view's width, keeping its own proportions. */
    public static void loadMessageImageInto(ImageView view, Long imageId, int width) {
        DrawableRequestBuilder<Image> builder = load(view, imageId, true, R.drawable.placeholder_talrevia_light);
        if (builder != null) {
            // A width of zero or below leaves sizing to Glide; otherwise the width is fixed and
            // the height left at original size, so the fit keeps the proportions.
            if (width > 0) {
                builder.override(width, Target.SIZE_ORIGINAL);
            }
            builder.fitCenter().into(view);
        }
    }

    public static void loadMessageImageIntoPreview(ImageView view, Long imageId) {
        DrawableRequestBuilder<Image> builder = load(view, imageId, false, R.drawable.placeholder_talrevia_light);
        into(builder != null ? builder.centerCrop().dontAnimate() : null, view);
    }

    public static void loadSubscriptionVideoThumbInto(ImageView view, Long imageId) {
        DrawableRequestBuilder<Image> builder = load(view, imageId, true, R.drawable.placeholder_talrevia_light);
        into(builder != null ? builder.centerCrop() : null, view);
    }

    public static void loadRadioImageInto(ImageView view, Long imageId) {
        into(load(view, imageId, false, R.drawable.placeholder_talrevia_light), view);
    }

    public static void loadCustomPlaylistImageInto(ImageView view, Long imageId) {
        DrawableRequestBuilder<Image> builder = load(view, imageId, false, R.drawable.placeholder_talrevia_light);
        into(builder != null ? builder.centerCrop() : null, view);
    }

    /**
     * A full-size image in the gallery; the progress view goes away once it shows or fails.
     */
    public static void loadIntoGalleryView(final ImageView view, long imageId, final View progressView) {
        // Bypasses the memory cache and caps the decoded size at 2000 by 2000, fitted inside; both
        // failure and success hide the progress view.
        Glide.with(view.getContext())
            .load(new Image(imageId, true))
            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
            .skipMemoryCache(true)
            .override(2_000, 2_000)
            .fitCenter()
            .into(new ImageViewTarget<GlideDrawable>(view) {
                @Override
                public void onLoadFailed(Exception e, Drawable errorDrawable) {
                    // The super call keeps the target's normal failure handling before the
                    // progress view is hidden.
                    super.onLoadFailed(e, errorDrawable);
                    progressView.setVisibility(View.GONE);
                }

                @Override
                public void setResource(GlideDrawable resource) {
                    // setResource is replaced whole, so the drawable is set directly with no
                    // transition.
                    progressView.setVisibility(View.GONE);
                    getView().setImageDrawable(resource);
                }
            });
    }

    /**
     * Glide calls getUrl with the target size each time an Image model is loaded.
     */
    public static final class Loader extends BaseGlideUrlLoader<Image> {
        public Loader(ModelLoader<GlideUrl, InputStream> concreteLoader, ModelCache<Image, GlideUrl> modelCache) {
            super(concreteLoader, modelCache);
        }

        @Override
        public String getUrl(Image model, int width, int height) {
            // The model's fit flag picks the list and bestFormat picks one format in it for the
            // size.
            return Image.getUrl(model.mImageId, ImageFormat.bestFormat(model.mFit ? FIT_FORMATS : SQUARE_FORMATS, width, height));
        }
    }

    public static final class LoaderFactory implements ModelLoaderFactory<Image, InputStream> {
        /**
         * One cache of up to 500 model-to-URL entries, shared by every loader this factory builds.
         */
        private final ModelCache<Image, GlideUrl> mModelCache = new ModelCache<>(500);

        @Override
        public ModelLoader<Image, InputStream> build(Context context, GenericLoaderFactory factories) {
            return new Loader(factories.buildModelLoader(GlideUrl.class, InputStream.class), mModelCache);
        }

        @Override
        public void teardown() {
        }
    }

    /**
     * Fetches an image ahead of showing it; type 0 is a square profile image, any other a wide
     * one (band bio image, banner).
     */
    public static class PrecacheRequest extends Imager.PrecacheSource {
        private final Image mImage;
        private final int mWidth;
        private final int mHeight;

        public PrecacheRequest(long imageId, int type, float width, float height) {
            // Type 0 requests square formats; every other value requests the fitted ones.
            mImage = new Image(imageId, type != TYPE_SQUARE);
            // Sizes are rounded to whole pixels; 99.5 becomes 100.
            mWidth = Math.round(width);
            mHeight = Math.round(height);
        }

        @Override
        public Future<File> build() {
            // downloadOnly fetches the file at that size into Glide's disk cache without decoding
            // it and returns a future for the file.
            return Glide.with(FanApp.getInstance()).load(mImage).downloadOnly(mWidth, mHeight);
        }
    }
}
