/*
 * Static Bitmap helpers. They decode a URI down to a size limit, read and apply camera or gallery
 * rotation, crop to a circle, draw drawables into bitmaps, compress, write to the cache, and
 * download into the public Pictures folder. decodeBitmap reads the image twice through decode,
 * first for bounds and then for pixels, using the context from AppHelper. getMediaType pairs a
 * CompressFormat with its MIME type, and getFileExtension turns a type into a file suffix;
 * downloadImage also uses it on the server's content type. downloadImage works on a background
 * thread and reports on the main thread.
 */
package br.com.lanlelio.smartcanvas.utils;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import br.com.lanlelio.smartcanvas.helpers.AppHelper;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import okio.BufferedSink;
import okio.Okio;

/**
 * Bitmap Utils class: decoding, rotating, cropping, encoding and saving images.
 */
public class BitmapUtils {

    /**
     * For each download, one of these two methods is called, on the main thread.
     */
    public interface DownloadCallback {
        void onSuccess(String destination);

        void onError(Exception error);
    }

    public static byte[] compressBitmap(Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // quality matters only for lossy formats; PNG ignores it.
        bitmap.compress(format, quality, out);
        return out.toByteArray();
    }

    public static MediaType getMediaType(Bitmap.CompressFormat format) {
        switch (format) {
            case PNG:
                return MediaType.parse("image/png");
            case WEBP:
                return MediaType.parse("image/webp");
            // Any other format, JPEG included, maps to image/jpeg.
            default:
                return MediaType.parse("image/jpeg");
        }
    }

    /**
     * "jpg" for image/jpeg, otherwise the subtype (e.g. "png", "webp").
     */
    public static String getFileExtension(MediaType mediaType) {
        // Only the subtype is used, so parameters such as charset don't change the result;
        // image/svg+xml gives "svg+xml".
        return "jpeg".equals(mediaType.subtype()) ? "jpg" : mediaType.subtype();
    }

    /**
     * Decodes a file:// or content:// image so that its longest side fits maxSize. sampleSizes
     * are the allowed decoding steps (BitmapFactory inSampleSize): the smallest one that makes the
     * image fit is used, or else the largest, and the result is scaled down to fit. Null if the
     * image can't be read.
     */
    public static Bitmap decodeBitmap(Uri uri, int[] sampleSizes, int maxSize) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the dimensions and allocates no pixels.
            options.inJustDecodeBounds = true;
            decode(uri, options);
            int longest = Math.max(options.outWidth, options.outHeight);
            // Non-positive bounds mean the stream held no image that could be decoded.
            if (longest <= 0) {
                return null;
            }

            // Sorting a clone leaves the caller's array as it was. An empty array throws at the
            // next line, and the catch returns null.
            int[] steps = sampleSizes.clone();
            Arrays.sort(steps);
            // This is the default when no step fits: the largest step.
            options.inSampleSize = steps[steps.length - 1];
            for (int step : steps) {
                // Integer division. For a 4000-pixel side with maxSize 1024: 4000/1 = 4000, 4000/2
                // = 2000, then 4000/4 = 1000 fits, so step 4 is used.
                if (longest / step <= maxSize) {
                    options.inSampleSize = step;
                    break;
                }
            }
            options.inJustDecodeBounds = false;
            Bitmap bitmap = decode(uri, options);
            if (bitmap == null) {
                return null;
            }

            // The last fit. For a 40000-pixel side with maxSize 1024, no step fits (40000/16 =
            // 2500), so 16 decodes about 2500 pixels and a scale of about 0.41 brings that side to
            // 1024. A scale of 1 or more keeps the decoded bitmap.
            float scale = (float) maxSize / Math.max(bitmap.getWidth(), bitmap.getHeight());
            return scale < 1
                    ? Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true)
                    : bitmap;
        } catch (Exception e) {
            Log.e(BitmapUtils.class.getSimpleName(), "decodeBitmap: " + uri, e);
            return null;
        }
    }

    public static Bitmap loadBitmap(Uri uri, int maxSize) {
        // Powers of two, which are the sample sizes BitmapFactory applies exactly.
        return decodeBitmap(uri, new int[]{1, 2, 4, 8, 16}, maxSize);
    }

    private static Bitmap decode(Uri uri, BitmapFactory.Options options) throws Exception {
        InputStream in = AppHelper.getContext().getContentResolver().openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            // The stream is closed after each pass, so the two passes open the URI separately.
            in.close();
        }
    }

    /**
     * A rotated copy; a null bitmap or 0 degrees returns the input.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        // Any multiple of 360, negative ones included, returns the input. A negative value such as
        // -90 rotates counter-clockwise.
        if (bitmap == null || degrees % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // filter true smooths the result; angles that aren't multiples of 90 make the output
        // larger.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * The EXIF orientation of a camera file in degrees, 0 if unknown.
     */
    public static int getCameraPhotoRotation(Context context, Uri fileUri) {
        try {
            // Only the plain rotations are mapped; flipped or transposed orientations fall to 0.
            switch (new ExifInterface(fileUri.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The MediaStore orientation of a gallery image in degrees, 0 if unknown.
     */
    public static int getGalleryPhotoRotation(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(contentUri,
                    new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);
            // The ORIENTATION column already holds degrees. No row, or a failed query, gives 0.
            return (cursor != null && cursor.moveToFirst()) ? cursor.getInt(0) : 0;
        } catch (Exception e) {
            return 0;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * The centre square of the bitmap, cropped to a circle (transparent outside).
     */
    public static Bitmap getCircularBitmap(Bitmap bitmap) {
        // The output side is the shorter edge; for example, 300 for a 400x300 bitmap.
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        // Shifting the shader by half the size difference centres the image. For 400x300 the
        // offset is (-50, 0), so columns 50 to 349 fill the circle.
        matrix.setTranslate((size - bitmap.getWidth()) / 2f, (size - bitmap.getHeight()) / 2f);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        new Canvas(output).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return output;
    }

    public static Bitmap fromResource(Resources resources, Integer resId) {
        return fromDrawable(resources.getDrawable(resId));
    }

    /**
     * The drawable's bitmap, or the drawable drawn at its intrinsic size (vectors and shapes
     * included).
     */
    public static Bitmap fromDrawable(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Math.max(1, ...) covers drawables without an intrinsic size (-1), such as colours, which
        // then give a 1x1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
                Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Writes the bitmap as JPEG to the app cache, in a file named after name, and returns that
     * file. A write failure is logged and leaves the file missing or incomplete.
     */
    public static File saveBitmap(Bitmap bitmap, String name) {
        // Saving again under the same name overwrites the earlier file.
        File file = new File(AppHelper.getContext().getCacheDir(), name + ".jpg");
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                // Maximum JPEG quality; the JPEG format keeps no alpha channel.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            } finally {
                out.close();
            }
        } catch (Exception e) {
            Log.e(BitmapUtils.class.getSimpleName(), "saveBitmap: " + file, e);
        }
        return file;
    }

    /**
     * Downloads the image at url into the public Pictures folder and adds it to the media store.
     * The callback runs on the main thread.
     */
    public static void downloadImage(final Context context, final String url, final DownloadCallback callback) {
        // The application context is captured so the background task keeps no reference to the
        // caller's context.
        final Context appContext = context.getApplicationContext();
        AppHelper.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    // A new client for each call. execute blocks, so it runs here on the
                    // background thread.
                    Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute();
                    if (!response.isSuccessful()) {
                        // The body is closed before the exception so the response is released; the
                        // exception then reaches onError.
                        response.body().close();
                        throw new Exception("HTTP " + response.code() + " for " + url);
                    }
                    final File file;
                    BufferedSink sink;
                    try {
                        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                        // If the folder can't be created, opening the sink throws below, which
                        // closes the body and reports the error.
                        folder.mkdirs();
                        MediaType type = response.body().contentType();
                        // Names carry a timestamp; for example, IMG_<millis>.png for an image/png
                        // response, or .jpg when no content type is sent.
                        file = new File(folder, String.format("IMG_%d.%s", System.currentTimeMillis(),
                                type != null ? getFileExtension(type) : "jpg"));
                        sink = Okio.buffer(Okio.sink(file));
                    } catch (Exception openError) {
                        // The response is closed when the file can't be opened, and the error then
                        // goes on to onError.
                        response.body().close();
                        throw openError;
                    }
                    try {
                        sink.writeAll(response.body().source());
                    } finally {
                        // Both are closed even if the copy fails. A failed copy leaves a partial
                        // file and ends in onError.
                        sink.close();
                        response.body().close();
                    }
                    // Registers the file with the media store; the scan runs asynchronously and no
                    // completion callback is given.
                    MediaScannerConnection.scanFile(appContext, new String[]{file.getAbsolutePath()}, null, null);
                    AppHelper.postToMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(file.getAbsolutePath());
                        }
                    });
                } catch (final Exception e) {
                    // A failure in any step, HTTP errors included, is posted to the main thread
                    // just as success is.
                    AppHelper.postToMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(e);
                        }
                    });
                }
            }
        });
    }
}
