package br.com.lanlelio.smartcanvas.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;

import br.com.lanlelio.smartcanvas.helpers.AppHelper;
import br.com.lanlelio.smartcanvas.helpers.ConstantsHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Offers gallery and camera apps in one chooser and records which one answered. imageType stays
 * null until getImageUriFromResult sees RESULT_OK; until then getBitmap applies no rotation.
 */
public class ImagePickerUtils {

    private final Context context;
    private ImageType imageType;

    public enum ImageType {
        CAMERA, GALLERY
    }

    public ImagePickerUtils(Context context) {
        this.context = context.getApplicationContext();
        this.imageType = null;
    }

    // Helper: Start Image Picker On Activity
    public static ImagePickerUtils startPicker(final Activity activity, final int dialogTitleResource, final int requestCode) {
        // Build Picker
        final ImagePickerUtils imagePicker = new ImagePickerUtils(activity);

        // Start Image Picker On UI Thread
        AppHelper.postToMainThread(new Runnable() {
            // Posted to the main thread, so the picker is returned before the chooser opens.
            @Override
            public void run() {
                // Show Image Chooser
                Intent intent = imagePicker.buildChooserIntentFromResource(dialogTitleResource);
                activity.startActivityForResult(intent, requestCode);
            }
        });

        // Return Picker Reference
        return imagePicker;
    }

    public ImageType getImageType() {
        return imageType;
    }

    // Helper: Build Gallery Selection Intent From String Resource
    public Intent buildChooserIntentFromResource(int dialogTitleResource) {
        return buildChooserIntent(context.getString(dialogTitleResource));
    }

    // Helper: Build Gallery Selection Intent
    public Intent buildChooserIntent(String dialogTitleStr) {
        // Chooser Intent
        Intent chooserIntent = null;

        // Intent List
        List<Intent> intentList = new ArrayList<>();

        // Pick Intent
        Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        // Take Photo Intent
        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes to the fixed "pickedImage" cache file, which getImageUriFromResult
        // later reads back.
        takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getImageFile()));
        takePhotoIntent.putExtra("return-data", false);

        // Add Intents
        intentList = addResolvedIntents(intentList, pickIntent);
        intentList = addResolvedIntents(intentList, takePhotoIntent);

        // Build Chooser Intent
        if (!intentList.isEmpty()) {
            // The last resolved intent becomes the chooser's main target, and the rest are passed
            // as initial intents. That target is a camera app whenever one resolved. With no
            // handler at all, the method returns null.
            chooserIntent = Intent.createChooser(intentList.remove(intentList.size() - 1), dialogTitleStr);
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[0]));
        }

        // Launch Select Image Intent
        return chooserIntent;
    }

    // Helper: Add Intents To Intent List
    private List<Intent> addResolvedIntents(List<Intent> list, Intent intent) {
        // Recovery All Apps That Handles The Intent
        List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(intent, 0);

        // Add All Apps To Intent
        for (ResolveInfo resolveInfo : resInfo) {
            // Get Package Name
            String packageName = resolveInfo.activityInfo.packageName;

            // Add Intent With Package
            Intent targetedIntent = new Intent(intent);
            // Each package gets its own copy, so extras such as EXTRA_OUTPUT carry over. The given
            // list is changed in place and returned.
            targetedIntent.setPackage(packageName);
            list.add(targetedIntent);

            Log.d("ImagePickerUtils", "Intent: " + intent.getAction() + " Package: " + packageName);
        }

        return list;
    }

    // Helper: Image Uri From onActivityResult
    public Uri getImageUriFromResult(int resultCode, Intent imageReturnedIntent) {
        // Debug!
        Log.d("ImagePickerUtils", "getImageUri, ResultCode: " + resultCode);

        // Cache Path
        File imageFile = getImageFile();

        Uri selectedImage = null;

        // Resolve User Decision
        if (resultCode == Activity.RESULT_OK) {
            // Image Uri
            boolean isCamera = imageReturnedIntent == null || imageReturnedIntent.getData() == null
                    || imageReturnedIntent.getData().equals(Uri.fromFile(imageFile));
            // No data, or data equal to the cache file URI, means the camera answered; any other
            // URI is a gallery pick. On any other result code the method returns null and leaves
            // imageType as it was.
            if (isCamera) {
                // Use Saved Camera Photo
                selectedImage = Uri.fromFile(imageFile);

                // Photo Type Is Camera
                imageType = ImageType.CAMERA;
            } else {
                // Use Selected Gallery Image
                selectedImage = imageReturnedIntent.getData();

                // Photo Type Is Gallery
                imageType = ImageType.GALLERY;
            }

            // Debug!
            Log.d("ImagePickerUtils", "Selected Image: " + selectedImage);

        }

        return selectedImage;
    }

    public Bitmap getBitmap(Uri imageUri) {
        // Load Bitmap
        Bitmap bm = loadBitmap(imageUri);

        // Rotate Bitmap
        int rotation = getRotation(imageUri, imageType);
        bm = BitmapUtils.rotateBitmap(bm, rotation);

        return bm;
    }

    // Helper: Build Image File
    private File getImageFile() {
        // Cache Path
        File imageFile = new File(context.getExternalCacheDir(), "pickedImage");
        // The cache directory must exist before the camera app writes the file into it.
        imageFile.getParentFile().mkdirs();

        return imageFile;
    }

    // Helper: Load Image Bitmap
    private Bitmap loadBitmap(Uri selectedImage) {
        final int MAX_TEXTURE_SIZE = 1136;

        // Load Bitmap
        Bitmap bitmap = BitmapUtils.decodeBitmap(selectedImage, ConstantsHelper.gridSpans, MAX_TEXTURE_SIZE);

        // Log Loaded Bitmap Size
        if(bitmap != null) {
            Log.i(getClass().getSimpleName(), "BITMAP_SIZE: " + String.format("%d x %d", bitmap.getWidth(), bitmap.getHeight()));
        }

        return bitmap;
    }

    private int getRotation(Uri imageUri, ImageType imageType) {
        int rotation = 0;
        if (imageType != null)
            switch (imageType) {
                case CAMERA:
                    rotation = BitmapUtils.getCameraPhotoRotation(context, imageUri);
                    break;
                case GALLERY:
                    rotation = BitmapUtils.getGalleryPhotoRotation(context, imageUri);
                    break;
            }
        Log.d("ImagePickerUtils", "Image Rotation: " + rotation);
        return rotation;
    }
}
