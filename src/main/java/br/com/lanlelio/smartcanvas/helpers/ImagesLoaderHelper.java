/*
 * Loads bitmaps through Glide, either one at a time with loadImage or as a batch kept in a map
 * from Image request to Bitmap. Callers build Image requests with the chained setters, register
 * them with addImage, then call loadImages. Each request reports through the per-image callbacks,
 * and a CountDownLatch sized to the map lets a background task wait for every request before
 * posting onAllImagesLoaded back to the main thread. The map is the shared state: addImage puts
 * null, a successful load replaces it with the bitmap, isAllLoaded reads it, and release empties
 * it after clearing the Glide targets.
 */
package br.com.lanlelio.smartcanvas.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;

import br.com.lanlelio.smartcanvas.gcpnext.R;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContentImage;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.lang3.StringUtils;

public class ImagesLoaderHelper {

    /**
     * Describes one load request and serves as a map key, so its url, size and options should not
     * change after addImage, or the entry can no longer be found by hash.
     */
    public static class Image {

        private String url;
        /**
         * Integer.MIN_VALUE marks an unset side; the setters turn zero or negative input into it,
         * so a positive value always means an explicit size.
         */
        private int width = Integer.MIN_VALUE;
        private int height = Integer.MIN_VALUE;
        private String[] options = null;
        private Drawable placeholder = null;

        public Image(String url) {
            this.url = url;
        }

        /**
         * Sets a square request: setSize(128) gives 128 x 128, while setSize(0) resets both sides
         * to unset.
         */
        public Image setSize(int size) {
            this.width = size > 0 ? size : Integer.MIN_VALUE;
            this.height = size > 0 ? size : Integer.MIN_VALUE;
            return this;
        }

        public Image setDimensions(int width, int height) {
            this.width = width > 0 ? width : Integer.MIN_VALUE;
            this.height = height > 0 ? height : Integer.MIN_VALUE;
            return this;
        }

        /**
         * The varargs array is kept as given and compared by identity in equals and hashCode, so
         * two requests whose option strings are equal but sit in separate arrays count as
         * different keys.
         */
        public Image setOptions(String... options) {
            this.options = options;
            return this;
        }

        public Image setPlaceholder(Drawable placeholder) {
            this.placeholder = placeholder;
            return this;
        }

        /**
         * Options are applied on every call rather than stored, so url stays the raw address and
         * each call rebuilds the decorated one through addUrlOptions.
         */
        public String getUrl() {
            return options != null ? addUrlOptions(url, options) : url;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        /**
         * Averages the two sides only when both were set: 100 x 60 gives 80, while an unset side
         * returns defaultSize.
         */
        public int getAverageSizeOr(int defaultSize) {
            return width > 0 && height > 0 ?
                    (width + height) / 2 : defaultSize;
        }

        /**
         * Unset sides print as Integer.MIN_VALUE, giving "-2147483648 x -2147483648" for a request
         * with no size.
         */
        public String getSizeText() {
            return String.format("%d x %d", width, height);
        }

        public Drawable getPlaceholder() {
            return placeholder;
        }

        @Override
        public int hashCode() {
            // Both branches hash the same four fields in the same order, matching the fields
            // equals compares; the options array contributes its identity hash.
            return
                    android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT ?
                            Objects.hash(url, width, height, options) :
                            Arrays.hashCode(new Object[]{url, width, height, options});
        }


        /**
         * Objects of the same class are equal when url, width, height and the options array
         * (by identity) match.
         */
        @Override
        public boolean equals(Object obj) {
            boolean equals = (this == obj);;

            // Requires the exact same class, so a subclass instance never equals an Image;
            // StringUtils.equals treats two null urls as equal.
            if(!equals && (obj != null) && getClass() == obj.getClass()) {
                Image other = (Image) obj;
                equals = StringUtils.equals(url, other.url) && width == other.width &&
                        height == other.height && options == other.options;
            }
            return equals;
        }

        /**
         * Whitespace-only urls count as missing.
         */
        public boolean hasUrl() {
            return !StringUtils.isBlank(url);
        }

    }

    /**
     * Receives the outcome of a single loadImage call.
     */
    public interface ImageLoaderCallback {
        void onImageLoaded(Image image, Bitmap imageBitmap);
        void onImageLoadError(Image image, Exception e);
    }

    /**
     * Batch callback for loadImages: the per-image methods fire as each request finishes, then
     * onAllImagesLoaded fires on the main thread once the latch opens, with the shared map and
     * whether every entry now holds a bitmap.
     */
    public interface ImagesLoaderCallback {
        void onImageLoaded(Image image, Bitmap imageBitmap);
        void onImageLoadError(Image image, Exception e);

        void onAllImagesLoaded(HashMap<Image, Bitmap> imagesByRequest, boolean isAllImagesLoaded);
    }

    /**
     * Holds the target of every Glide request started by loadImages.
     */
    private final List<SimpleTarget<Bitmap>> targets = new ArrayList<SimpleTarget<Bitmap>>();
    /**
     * Application context, so a helper kept past an Activity's lifetime does not hold that
     * Activity.
     */
    private final Context context;

    /**
     * Keys are the requests added with addImage, and a null value means not loaded yet. Glide
     * callbacks write into it, and the batch callback reads it only after the latch opens.
     */
    private volatile HashMap<Image, Bitmap> imagesByRequest;
    /**
     * Latch of the latest loadImages call; each call replaces it, while the background waiter
     * keeps using its own captured copy.
     */
    private CountDownLatch loadLatch;

    public ImagesLoaderHelper() {
        // Uses the application object from AppHelper as the context.
        this(AppHelper.getApplication());
    }

    public ImagesLoaderHelper(Context context) {
        this(context, new HashMap<Image, Bitmap>());
    }

    private ImagesLoaderHelper(Context context, HashMap<Image, Bitmap> imagesByRequest) {
        this.context = context.getApplicationContext();
        this.imagesByRequest = imagesByRequest;
    }

    /**
     * Appends options only to urls containing googleusercontent or ggpht. When the url contains
     * png, jpg, jpeg or gif anywhere, options are joined with & as query parameters after ? or &.
     * Otherwise they are joined with - after = (or after - when the url already has =). For
     * example, a url ending in /abc with option sz=128 becomes /abc=sz=128, and /abc.jpg becomes
     * /abc.jpg?sz=128. A null url, empty options or any other host returns the url unchanged with
     * a warning.
     */
    public static String addUrlOptions(String url, String... options) {
        String sUrl;
        if((url != null) && (options != null) && (options.length > 0) &&
                (url.contains("googleusercontent") || url.contains("ggpht"))) { // Appengine
            StringBuilder newUrlBuilder = new StringBuilder(url);
            if(url.contains("png") || url.contains("jpg") || url.contains("jpeg") ||
                    url.contains("gif")) { // Arquivo
                newUrlBuilder.append(url.contains("?") ? "&" : "?");
                newUrlBuilder.append(StringUtils.join(options, '&'));
            } else {
                newUrlBuilder.append(url.contains("=") ? "-" : "=");
                newUrlBuilder.append(StringUtils.join(options, '-'));
            }
            sUrl = newUrlBuilder.toString();
        } else {
            String failUrl;
            if(url != null) {
                failUrl = url;
            } else {
                failUrl = "NULL";
            }
            // The log tag is taken from BlockContentImage, and a null url is printed as NULL.
            Log.w(BlockContentImage.class.getSimpleName(),
                    String.format("'%s' Is Not A AppEngine URL!", failUrl));
            sUrl = url;
        }

        return sUrl;
    }

    /**
     * Starts one Glide request sized to the Image, passing unset sides through as
     * Integer.MIN_VALUE, with the placeholder shown while loading and on error. Nothing is stored,
     * so the bitmap reaches the caller only through the callback.
     */
    public static void loadImage(final Context context, final Image image,
                                 final ImageLoaderCallback callback) {
        Glide.with(context)
                .load(image.getUrl())
                .asBitmap()
                .error(image.getPlaceholder())
                .placeholder(image.getPlaceholder())
                .into(
                        new SimpleTarget<Bitmap>(image.getWidth(), image.getHeight()) {
                            @Override
                            public void onResourceReady(Bitmap resource, GlideAnimation glideAnimation) {
                                // A null bitmap becomes an error carrying the generic error
                                // string, which is logged, but only when a callback exists.
                                if (resource != null) {
                                    if (callback != null) {
                                        callback.onImageLoaded(image, resource);
                                    }
                                } else {
                                    if (callback != null) {
                                        Exception error =
                                                new Exception(context.getString(R.string.general_generic_error));
                                        AppHelper.logException(error);
                                        callback.onImageLoadError(image, error);
                                    }
                                }
                            }

                            @Override
                            public void onLoadFailed(Exception error, Drawable placeholder) {
                                if(callback != null) {
                                    callback.onImageLoadError(image, error);
                                }
                            }
                        });
    }

    /**
     * Returns true for an empty map, since there is no null value to find; one null value is
     * enough to return false.
     */
    public boolean isAllLoaded() {
        boolean isAllLoaded = true;
        for(Image bRequest : this.imagesByRequest.keySet()) {
            Bitmap sRequest = this.imagesByRequest.get(bRequest);
            if (sRequest == null) {
                isAllLoaded = false;
                break;
            }
        }

        return isAllLoaded;
    }

    /**
     * Re-adding an equal Image resets its stored bitmap to null, so it is fetched again on the
     * next loadImages.
     */
    public ImagesLoaderHelper addImage(Image image) {
        this.imagesByRequest.put(image, null); // Nulo pois ainda não carregou
        return this;
    }

    /**
     * Must start on the main thread; from any other thread it reposts itself there and returns at
     * once.
     */
    public void loadImages(final ImagesLoaderCallback callback) {
        if(AppHelper.isMainThread()) {
            // One count per map entry is taken before the loop, so every entry must count down
            // exactly once: cached ones right away, others in onResourceReady or onLoadFailed. An
            // empty map gives a zero latch, so onAllImagesLoaded is posted at once with true.
            final CountDownLatch latch = new CountDownLatch(imagesByRequest.size());
            loadLatch = latch;
            for(final Image image : this.imagesByRequest.keySet()) {
                final Bitmap alreadyLoadedBitmap = imagesByRequest.get(image);
                if(alreadyLoadedBitmap != null) { // Já existe no cache (No caso, no próprio HashMap)
                    if(callback != null) {
                        // Cached bitmaps are reported synchronously, inside this call, before any
                        // network result.
                        callback.onImageLoaded(image, alreadyLoadedBitmap);
                    }
                    latch.countDown();
                } else { // Precisa ser carregado
                    SimpleTarget<Bitmap> target = Glide.with(context)
                            .load(image.getUrl())
                            .asBitmap()
                            .error(image.getPlaceholder())
                            .placeholder(image.getPlaceholder())
                            .into(new SimpleTarget<Bitmap>(image.getWidth(),
                                    image.getHeight()) {
                                @Override
                                public void onResourceReady(Bitmap resource, GlideAnimation glideAnimation) {
                                    if (resource != null) {
                                        // Storing the bitmap lets isAllLoaded and later loadImages
                                        // calls treat it as loaded; a null resource leaves the
                                        // entry null, so the batch is reported as incomplete.
                                        imagesByRequest.put(image, resource);
                                        if (callback != null) {
                                            callback.onImageLoaded(image, resource);
                                        }
                                    } else {
                                        if (callback != null) {
                                            Exception error =
                                                    new Exception(context.getString(R.string.general_generic_error));
                                            AppHelper.logException(error);
                                            callback.onImageLoadError(image, error);
                                        }
                                    }

                                    // Counted down on both branches, so the waiter is released
                                    // even when the bitmap was null.
                                    latch.countDown();
                                }

                                @Override
                                public void onLoadFailed(Exception error, Drawable placeholder) {
                                    if (callback != null) {
                                        callback.onImageLoadError(image, error);
                                    }

                                    latch.countDown();
                                }
                            });
                    // Kept so release can clear this request.
                    targets.add(target);
                }
            }

            // The wait runs off the main thread because Glide delivers the callbacks that count
            // the latch down on the main thread, and blocking it there would keep them from ever
            // running.
            AppHelper.runInBackground(new Runnable() {
                @Override
                public void run() {
                    try {
                        latch.await();
                        AppHelper.postToMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    // isAllLoaded runs on the main thread after every request has
                                    // reported, so false here means at least one load failed or
                                    // returned null.
                                    callback.onAllImagesLoaded(imagesByRequest, isAllLoaded());
                                }
                            }
                        });
                    } catch (InterruptedException e) {
                        AppHelper.postToMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if(callback != null) {
                                    // An interrupted wait reports through onImageLoadError with a
                                    // null Image, so implementations must accept a null Image.
                                    callback.onImageLoadError(null, e);
                                }
                            }
                        });
                    }
                }
            });
        } else { // run in main thread
            AppHelper.postToMainThread(new Runnable() {
                @Override
                public void run() {
                    loadImages(callback);
                }
            });
        }
    }

    /**
     * Clears every target started by loadImages. With recycleImages set, bitmaps already handed to callbacks
     * must not be drawn afterwards. The map is emptied either way.
     */
    public void release(boolean recycleImages) {
        // Clearing the targets first stops pending requests from writing into the map after it is
        // emptied below.
        for(SimpleTarget<Bitmap> startedTarget : this.targets) {
            Glide.clear(startedTarget);
        }
        this.targets.clear();
        if(recycleImages) {
            for(final Image image : this.imagesByRequest.keySet()) {
                Bitmap b = this.imagesByRequest.get(image);
                // Entries that never loaded are still null and are skipped.
                if(b != null) {
                    b.recycle();
                }
            }
        }
        this.imagesByRequest.clear();
    }

}
