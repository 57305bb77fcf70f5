/*
 * Drives image cropping with the SoundCloud crop library. startCutter builds a cutter and posts
 * the crop activity launch to the main thread. createCrop writes the result to a fixed file in the
 * external cache and applies the aspect ratio. When the activity result arrives,
 * getCroppedImageFromResult yields the output Uri. getCroppedBitmap then decodes that file and
 * rotates it by the orientation read from the original image, which is looked up differently for
 * camera and gallery images.
 */
package br.com.lanlelio.smartcanvas.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import br.com.lanlelio.smartcanvas.helpers.AppHelper;
import br.com.lanlelio.smartcanvas.helpers.ConstantsHelper;

import com.soundcloud.android.crop.Crop;

import java.io.File;

public class ImageCutterUtils {

    private final Context context;
    private final ImagePickerUtils.ImageType imageType;
    private AspectRatio aspectRatio;

    /**
     * A value of -1 in either dimension marks the ratio as unconstrained; the default constructor
     * and create() both produce that state.
     */
    public static class AspectRatio {
        private int width, height;

        public AspectRatio() {
            this.width = -1;
            this.height = -1;
        }

        // Factory
        public static AspectRatio create() {
            return new AspectRatio();
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public boolean isUnconstrained() {
            return width == -1 || height == -1;
        }

        public boolean isSquare() {
            return !isUnconstrained() && width == height;
        }
    }

    public ImageCutterUtils(Context context, ImagePickerUtils.ImageType imageType, AspectRatio aspectRatio) {
        // Only the application context is kept, so the cutter does not hold on to the activity
        // passed in.
        this.context = context.getApplicationContext();
        this.imageType = imageType;
        this.aspectRatio = aspectRatio;
    }

    // Helper: Start Cut Process On Activity
    public static ImageCutterUtils startCutter(final Activity activity, final Uri imageUri, ImagePickerUtils.ImageType imageType, AspectRatio gridAspectRatio) {
        // Build Cutter
        final ImageCutterUtils imageCrop = new ImageCutterUtils(activity, imageType, gridAspectRatio);

        // Start Cutter On UI Thread
        AppHelper.postToMainThread(new Runnable() {
            // A null imageUri, as when nothing was picked, skips the crop launch, but startCutter
            // still returns the cutter.
            @Override
            public void run() {
                // Check Image Was Picked
                if (imageUri != null) {
                    // Build Crop
                    Crop crop = imageCrop.createCrop(imageUri);

                    // Start Crop Activity
                    crop.start(activity);
                }
            }
        });

        // Return Cutter Reference
        return imageCrop;
    }

    public ImagePickerUtils.ImageType getImageType() {
        return imageType;
    }

    public AspectRatio getAspectRatio() {
        return aspectRatio;
    }

    /**
     * Output always goes to the same croppedImage file, so each crop overwrites the previous one.
     * Square ratios use asSquare and other constrained ratios use withAspect; for example, 4 by 3
     * gives withAspect(4, 3). A null or unconstrained ratio leaves the crop free. A max size of
     * Integer.MAX_VALUE in both directions sets no practical limit on the output.
     */
    public com.soundcloud.android.crop.Crop createCrop(Uri imageUri) {
        // Destination Image
        Uri destination = Uri.fromFile(new File(context.getExternalCacheDir(), "croppedImage"));

        // Create Crop Intent
        Crop crop = Crop.of(imageUri, destination);
        if (aspectRatio != null && !aspectRatio.isUnconstrained()) {
            if (aspectRatio.isSquare()) {
                crop = crop.asSquare();
            } else {
                crop = crop.withAspect(aspectRatio.getWidth(), aspectRatio.getHeight());
            }
        }
        crop = crop.withMaxSize(Integer.MAX_VALUE, Integer.MAX_VALUE);

        return crop;
    }

    // Helper: Cropped Image Uri From onActivityResult
    public Uri getCroppedImageFromResult(int resultCode, Intent imageReturnedIntent) {
        // Debug!
        Log.d("ImageCutterUtils", "getImageFromResult, ResultCode: " + resultCode);

        // Check Request Was OK
        Uri imageUri = (resultCode == Activity.RESULT_OK) ? Crop.getOutput(imageReturnedIntent) : null;
        return imageUri;
    }

    /**
     * Rotation is read from the original image's Uri using the stored image type. A null type
     * gives no rotation.
     */
    public Bitmap getCroppedBitmap(Uri originalImageUri, Uri croppedImageUri) {
        // Load Cropped Bitmap
        Bitmap bm = loadBitmap(croppedImageUri);

        // Rotate Bitmap
        int rotation = getRotation(originalImageUri, imageType);
        bm = BitmapUtils.rotateBitmap(bm, rotation);

        return bm;
    }

    private Bitmap loadBitmap(Uri selectedImage) {
        // Both limits go to BitmapUtils.decodeBitmap. The result may be null, which here only
        // skips the size log.
        final int MAX_TEXTURE_SIZE = 1136;

        // Load Bitmap
        Bitmap bitmap = BitmapUtils.decodeBitmap(selectedImage, ConstantsHelper.gridSpans, MAX_TEXTURE_SIZE);

        // Log Loaded Bitmap Size
        if(bitmap != null) {
            Log.i(getClass().getSimpleName(), "BITMAP_SIZE: " + String.format("%d x %d", bitmap.getWidth(), bitmap.getHeight()));
        }

        return bitmap;
    }

    private int getRotation(Uri imageUri, ImagePickerUtils.ImageType imageType) {
        // Stays 0 for a null image type.
        int rotation = 0;
        if(imageType != null)
            switch (imageType) {
                case CAMERA:
                    rotation = BitmapUtils.getCameraPhotoRotation(context, imageUri);
                    break;
                case GALLERY:
                    rotation = BitmapUtils.getGalleryPhotoRotation(context, imageUri);
                    break;
            }
        Log.d("ImageCutterUtils", "Image Rotation: " + rotation);
        return rotation;
    }
}
