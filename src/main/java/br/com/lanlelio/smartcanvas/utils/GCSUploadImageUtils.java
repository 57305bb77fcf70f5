/*
 * Uploads a bitmap to a Google Cloud Storage bucket through one shared instance that holds the
 * signed-in user's auth, the caller's callback and the call in flight. startUpload configures that
 * instance. uploadBitmap then compresses the image off the main thread, createUploadCall builds a
 * POST with a progress-counting body, and executeCall cancels any earlier call, stores the new one
 * and enqueues it. Progress, success, cancel and failure are delivered to the callback on the main
 * thread, and the stored call field is what isUploading and cancelUpload read. The callback is
 * read from the singleton at notification time, so a later startUpload redirects the events of an
 * upload already running.
 */
package br.com.lanlelio.smartcanvas.utils;

import android.graphics.Bitmap;
import android.util.Log;

import br.com.lanlelio.smartcanvas.helpers.AppHelper;
import br.com.lanlelio.smartcanvas.helpers.HttpHelper;
import br.com.lanlelio.smartcanvas.models.cards.Photo;
import br.com.lanlelio.smartcanvas.models.user.AuthUser;
import br.com.lanlelio.smartcanvas.models.user.User;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.Serializable;

import okio.BufferedSink;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles Google Cloud Storage Image Upload Feature
 */
public class GCSUploadImageUtils {

    /**
     * Created lazily by startUpload or reset when init was not called first; init always replaces
     * it, dropping the previous user, callback and call reference.
     */
    private static GCSUploadImageUtils instance;

    /**
     * The client supplied to init; every upload call is created from it.
     */
    private final OkHttpClient httpClient;

    /**
     * The call in flight, written from the background runnable and from the OkHttp callback
     * threads; null when nothing is uploading.
     */
    private Call call;

    /**
     * Null after setUser received a null user or getAuthUser threw; createUploadCall then throws
     * on getPersonId and uploadBitmap reports that as onImageUploadFailed.
     */
    private AuthUser authUser;
    private ImageUploadCallback callback;

    /**
     * Call this before startUpload to choose the client; otherwise the lazy paths use the
     * HttpHelper client.
     */
    public static void init(OkHttpClient httpClient) {
        instance = new GCSUploadImageUtils(httpClient);
    }

    private GCSUploadImageUtils(OkHttpClient httpClient) {
        this.httpClient = httpClient;
        this.call = null;
    }

    // Singleton Access
    public static GCSUploadImageUtils startUpload(User user, ImageUploadCallback callback) {
        // Create Instance If Necessary
        if(instance == null) {
            init(HttpHelper.getHttpClient());
        }

        // Configure User And Callback
        return instance.setUser(user).setCallback(callback);
    }

    // Singleton Reset
    public static void reset() {
        // Create Instance If Necessary
        if(instance == null) {
            // The field reset clears user and callback but leaves any call in flight running; its
            // later events are dropped because every notification checks for a null callback.
            init(HttpHelper.getHttpClient());
        }

        // Reset Instance Data
        instance.setUser(null).setCallback(null);
    }

    /**
     * A null user throws inside the try, so the auth is cleared instead of the exception escaping;
     * reset depends on this when it passes null.
     */
    public GCSUploadImageUtils setUser(User user) {
        try {
            // Configure User Auth For Storage Access
            this.authUser = user.getAuthUser();

        } catch (Exception e) {
            // Clear User
            this.authUser = null;
        }

        return this;
    }

    /**
     * A null callback silences every notification, since each one checks it first.
     */
    public GCSUploadImageUtils setCallback(ImageUploadCallback callback) {
        this.callback = callback;
        return this;
    }

    /**
     * Compression and call creation run off the main thread, or inline when the caller is already
     * on a worker thread. Any exception there, such as a missing auth user, clears the call field
     * and is reported as onImageUploadFailed on the main thread.
     */
    public void uploadBitmap(final Bitmap bitmap, final Bitmap.CompressFormat format, final int quality) {
        // Background Runnable
        runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    // Create Image Upload Call
                    Call call = createUploadCall(BitmapUtils.compressBitmap(bitmap, format, quality), BitmapUtils.getMediaType(format));

                    // Execute Upload Call
                    executeCall(call);

                } catch (final Exception e) {
                    // Reset Upload
                    call = null;

                    // Notify Failure
                    if (callback != null) runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onImageUploadFailed(e);
                        }
                    });
                }
            }
        });
    }

    /**
     * Acts only when a call is stored and not yet cancelled. The cancel runs off the main thread,
     * and the call's own handler then sees isCanceled and reports onImageUploadCanceled rather
     * than a failure.
     */
    public void cancelUpload() {
        // If Cancel Is Needed
        if (isUploading() && call != null && !call.isCanceled()) {
            // Background Runnable
            runInBackground(new Runnable() {
                @Override
                public void run() {
                    // Cancel Call
                    cancelCall();
                }
            });
        }
    }

    /**
     * A null field means idle, finished or cancelled.
     */
    public boolean isUploading() {
        return call != null && !call.isCanceled();
    }

    private Call createUploadCall(byte[] bytes, MediaType mediaType) throws Exception {
        // Destination Path
        String fileName = String.format("%s/%d.%s", authUser.getPersonId(), System.currentTimeMillis(), BitmapUtils.getFileExtension(mediaType));

        // GCS URL
        HttpUrl GCSUploadUrl = new HttpUrl.Builder()
                .scheme("https")
                .host(AppHelper.getGcsBucketAuthority())
                .addEncodedPathSegment("upload")
                .addEncodedPathSegment("storage")
                    .addEncodedPathSegment("v1")
                    .addEncodedPathSegment("b")
                    .addEncodedPathSegment(AppHelper.getGcsBucketName())
                    .addEncodedPathSegment("o")
                .addEncodedQueryParameter("uploadType", "media")
                .addEncodedQueryParameter("name", String.format("%s/%s", AppHelper.getGcsBucketImagePath(), fileName))
                .build();

        // GCS Headers
        Headers GCSUploadHeaders = new Headers.Builder()
                .add("User-Agent", HttpHelper.userAgent)
                .add("Content-Type", "application/json")
                .add("Connection", "keep-alive")
                .add("Accept", "application/json")
                .build();

        // Counting Request Body
        CountingRequestBody countingBody = new CountingRequestBody(bytes, mediaType, new CountingRequestBody.Listener() {
            @Override
            public void onBytesWritten(final long bytesWritten, final long contentLength) {
                // Notify Progress Event
                if(callback != null && isUploading()) {
                    // The listener fires only after a chunk is written, so contentLength is at
                    // least 1 here. Example: 4096 of 10000 bytes gives 40.96.
                    final float percentage = 100f * bytesWritten / contentLength;
                    // writeTo runs on an OkHttp thread, so progress is posted to the main thread.
                    runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // Clamped to keep the percentage within 0 to 100.
                            callback.onImageUploadProgress(bytesWritten, contentLength, Math.max(0f, Math.min(100f, percentage)));
                        }
                    });
                }
            }
        });

        // Debug
        Log.d(getClass().getSimpleName(), "GCS_URL: " + GCSUploadUrl.toString());

        // GCS Request
        Request request = new Request.Builder()
                .headers(GCSUploadHeaders)
                .url(GCSUploadUrl)
                .post(countingBody)
                .build();

        // Build & Return Call
        Call call = httpClient.newCall(request);
        return call;
    }

    /**
     * The field may already be cleared by a handler when this runs. Clearing the
     * field makes isUploading false at once.
     */
    private void cancelCall() {
        // Cancel Call
        Call current = call;
        // Reading the field once into a local keeps the null check and the cancel on the same
        // call, even if a handler clears the field in between.
        if (current != null) current.cancel();
        call = null;
    }

    /**
     * Runs inside the uploadBitmap runnable. When that is off the main thread, cancelUpload
     * cancels any previous call inline before the field is replaced. The handlers clear the field
     * before notifying, except that a cancelled call's failure handler leaves a newer call in place,
     * and a call that was cancelled is reported as cancelled, not failed.
     */
    private void executeCall(Call call) {
        try {
            // Cancel Any Pending Call
            cancelUpload();

            // New Call
            this.call = call;

            // Enqueue Call
            this.call.enqueue(new Callback() {
                // Runs on an OkHttp thread. A response that was not cancelled clears the field
                // first, so isUploading is already false when the callback runs. A 2xx body is
                // parsed into GCSImage, and any other status becomes a failure. On the cancelled
                // branch the field is cleared only if it still holds this call. The body is closed
                // after either branch.
                @Override
                public void onResponse(final Response response) throws IOException {
                    // Check If Response Should Be Ignored
                    if (!call.isCanceled()) {
                        // Clear Call Reference
                        GCSUploadImageUtils.this.call = null;

                        // Notify Response
                        if (callback != null) {
                            // Check If Request Failed
                            if(response.isSuccessful()) {
                                // Invalid JSON, or a missing required field, lands in the catch
                                // below and is reported as a failure.
                                try {
                                    // Retrieve GCS Image
                                    final GCSImage gcsResponse = new GCSImage(new JSONObject(response.body().string()));

                                    // Run Callback On UI Thread
                                    runOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // If the callback's own onImageUploaded throws, that
                                            // exception is passed to onImageUploadFailed on the
                                            // same callback.
                                            try {
                                                // Notify Callback
                                                callback.onImageUploaded(gcsResponse);
                                            }
                                            catch (Exception e) {
                                                // Notify Callback
                                                callback.onImageUploadFailed(e);
                                            }
                                        }
                                    });
                                }
                                catch (final Exception exception) {
                                    // Run Callback On UI Thread
                                    runOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // If onImageUploadFailed itself throws, it is called
                                            // once more with that exception; a second throw
                                            // propagates.
                                            try {
                                                // Notify Callback
                                                callback.onImageUploadFailed(exception);
                                            }
                                            catch (Exception e) {
                                                // Notify Callback
                                                callback.onImageUploadFailed(e);
                                            }
                                        }
                                    });
                                }
                            }
                            else {
                                // Run Callback On UI Thread
                                runOnMainThread(new Runnable() {
                                    // Example: a 403 response with message Forbidden is reported
                                    // as an exception whose message is "Forbidden (403)".
                                    @Override
                                    public void run() {
                                        // Notify Callback
                                        callback.onImageUploadFailed(new Exception(String.format("%s (%d)", response.message(), response.code())));
                                    }
                                });
                            }
                        }
                    } else {
                        // Clear Call Reference
                        if (GCSUploadImageUtils.this.call == call) GCSUploadImageUtils.this.call = null;

                        // Run Callback On UI Thread
                        if (callback != null) {
                            runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Notify Callback
                                    callback.onImageUploadCanceled();
                                }
                            });
                        }
                    }

                    // Release Response Body
                    response.body().close();
                }

                // Receives network IOExceptions and those thrown by CountingRequestBody.writeTo.
                // The cancel flag decides between reporting a failure and reporting a cancel.
                @Override
                public void onFailure(Request request, final IOException e) {
                    // Check If Response Should Be Ignored
                    if(!call.isCanceled()) {
                        // Clear Call Reference
                        GCSUploadImageUtils.this.call = null;

                        // Notify Failure
                        if(callback != null) runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onImageUploadFailed(e);
                            }
                        });
                    }
                    else {
                        // Clear Call Reference
                        if (GCSUploadImageUtils.this.call == call) GCSUploadImageUtils.this.call = null;

                        // Run Callback On UI Thread
                        if(callback != null) {
                            runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Notify Callback
                                    callback.onImageUploadCanceled();
                                }
                            });
                        }
                    }
                }
            });
        } catch (final Exception e) {
            // Clear Call Reference
            this.call = null;

            // Notify Failure
            if(callback != null) runOnMainThread(new Runnable() {
                // Covers an exception thrown by enqueue itself; clearing the field makes
                // isUploading false before the failure is reported.
                @Override
                public void run() {
                    callback.onImageUploadFailed(e);
                }
            });
        }
    }

    // Helper Method: Run Runnable In Background Thread
    private void runInBackground(Runnable runnable) {
        // Posting only from the main thread keeps compression and network setup off it. A caller
        // already on a worker thread runs the work inline and synchronously.
        if (AppHelper.isMainThread()) {
            AppHelper.runInBackground(runnable);

        } else {
            runnable.run();
        }
    }

    // Helper Method: Run Runnable On Main Thread
    private void runOnMainThread(Runnable runnable) {
        // Runs immediately when already on the main thread and posts otherwise, so every callback
        // method executes on the main thread.
        if (AppHelper.isMainThread()) {
            runnable.run();
        } else {
            AppHelper.postToMainThread(runnable);
        }
    }

    /**
     * Progress may fire many times. One of the other three methods normally ends an upload, but an
     * onImageUploaded that throws is followed by onImageUploadFailed.
     */
    public interface ImageUploadCallback {

        void onImageUploadProgress(long bytesWritten, long totalBytes, float percentage);

        void onImageUploaded(GCSImage uploadedImage);

        void onImageUploadCanceled();

        void onImageUploadFailed(Exception exception);
    }

    /**
     * Describes an uploaded object, parsed from the storage response or built from an existing
     * Photo. generationId is transient, so after serialization it is null and matchesBitmap
     * returns false.
     */
    public static class GCSImage implements Serializable {

        private String id;
        private String name;
        private String size;
        private String md5Hash;
        private String selfLink;
        private String mediaLink;
        private String contentType;
        private transient Integer generationId;

        /**
         * All seven values are required; getString throws JSONException for any that is missing,
         * and the upload path reports that as a failure.
         */
        public GCSImage(JSONObject response) throws JSONException {
            // Parse Required Values
            this.id = response.getString("id");
            this.name = response.getString("name");
            this.size = response.getString("size");
            this.md5Hash = response.getString("md5Hash");
            this.selfLink = response.getString("selfLink");
            this.mediaLink = response.getString("mediaLink");
            this.contentType = response.getString("contentType");
        }

        /**
         * Fills only id, mediaLink, contentType and size; name, md5Hash and selfLink stay null.
         * Here size holds pixel dimensions such as "640 x 480", not a byte count.
         */
        public GCSImage(Photo photo) throws Exception {
            // Build Pseudo Image
            this.id = String.valueOf(photo.getImageUrl().hashCode());
            this.mediaLink = photo.getImageUrl();
            this.contentType = photo.getImageTypeStr();
            this.size = String.format("%d x %d", photo.getImageWidth(), photo.getImageHeight());
        }

        public String getMediaLink() {
            return mediaLink;
        }

        public String getContentType() {
            return contentType;
        }

        /**
         * Bitmap.getGenerationId changes whenever the bitmap's pixels are modified, so the
         * recorded value detects later edits; a null bitmap clears it.
         */
        public void setGenerationId(Bitmap bitmap) {
            generationId = (bitmap != null)? bitmap.getGenerationId() : null;
        }

        public boolean matchesBitmap(Bitmap bitmap) {
            // True only when an id was recorded and the bitmap still reports the same one, meaning
            // it has not changed since setGenerationId.
            return (generationId != null && bitmap != null && bitmap.getGenerationId() == generationId);
        }
    }

    /**
     * Request body over a fixed byte array that reports cumulative progress to its listener after
     * each chunk it writes. The length is known up front from the array.
     */
    private static class CountingRequestBody extends RequestBody {

        protected byte[] bytes;
        protected Listener listener;
        protected MediaType contentType;

        public interface Listener {
            void onBytesWritten(long bytesWritten, long contentLength);
        }

        public CountingRequestBody(byte[] bytes, MediaType contentType, Listener listener) throws IOException {
            this.bytes = bytes;
            this.contentType = contentType;
            this.listener = listener;
        }

        @Override
        public MediaType contentType() {
            return contentType;
        }

        @Override
        public long contentLength() throws IOException {
            return bytes.length;
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            try {
                final int totalBytes = this.bytes.length;

                int chunkReaded = 0;
                // Example: 10000 bytes are written as chunks of 4096, 4096 and 1808, with progress
                // reported at 4096, 8192 and 10000.
                int maxChunkSize = 4096;
                // An empty array gives 0 here; the loop never runs and the listener is never
                // called.
                int nextReadSize = Math.min(totalBytes, maxChunkSize);
                while (chunkReaded < totalBytes) {
                    // Write Next Byte Chunk
                    sink.write(this.bytes, chunkReaded, nextReadSize);
                    // Advances by the size just written, so the last count reported equals the
                    // total, e.g. 10000 of 10000.
                    chunkReaded += nextReadSize;

                    // Compute Next Read Size
                    if (chunkReaded + nextReadSize > totalBytes) nextReadSize = totalBytes - chunkReaded;
                    else nextReadSize = maxChunkSize;

                    // Notify Listener
                    this.listener.onBytesWritten(chunkReaded, totalBytes);
                }
            } catch (Exception e) {
                // Wrap Exception In IOExeption
                throw new IOException(e);

            } finally {
                // Flush and close run even after a write error. An exception thrown by flush
                // replaces the one thrown from the try.
                try {
                    // Flush Sink Before Closing
                    sink.flush();
                } catch (Exception e) {
                    // Wrap Exception In IOExeption
                    throw new IOException(e);
                } finally {
                    sink.close();
                }
            }
        }
    }
}
