/*
 * Shows one image block's media full screen, taking the content from a shared-memory entry passed
 * in the starting intent. onCreate sets up the zoomable photo attacher and a gesture detector for
 * the video view, then reads the entry into mBlockContent. onStart and refresh call setupMedia,
 * which uses the block's image type to choose between the photo view for still formats and a
 * looping video view for GIF content. Single taps on either view toggle the toolbar and the
 * low-profile system UI, and double taps on the video pause or resume it. Menu actions open the
 * image address in a browser or save it after a storage permission request.
 */
package br.com.lanlelio.smartcanvas.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.VideoView;

import br.com.lanlelio.smartcanvas.activities.base.BaseActivity;
import br.com.lanlelio.smartcanvas.fragments.base.BaseFragment;
import br.com.lanlelio.smartcanvas.gcpnext.R;
import br.com.lanlelio.smartcanvas.helpers.ImagesLoaderHelper;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContent;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContentImage;
import br.com.lanlelio.smartcanvas.models.themes.CustomColor;
import br.com.lanlelio.smartcanvas.models.themes.Theme;
import br.com.lanlelio.smartcanvas.utils.BitmapUtils;
import br.com.lanlelio.smartcanvas.utils.PermissionUtils;
import br.com.lanlelio.smartcanvas.utils.SharedMemoryUtils;
import br.com.lanlelio.smartcanvas.utils.WindowUtils;
import br.com.lanlelio.smartcanvas.views.ToolbarView;

import butterknife.Bind;

import org.apache.commons.lang3.StringUtils;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Toolbar, root view, snackbar, toast and up-navigation helpers used below are inherited, not
 * defined in this class.
 */
public class ImageViewerActivity extends BaseActivity {

    /**
     * Intent extra key holding a serialized SharedMemoryUtils.SharedMemoryEntry whose value is the
     * content to show. A missing extra or one of another class makes onCreate finish the activity.
     */
    public static final String EXTRA_BLOCK_CACHED_KEY = "block_cached_key";

    /**
     * Request code sent with the storage permission request and matched again in
     * onRequestPermissionsResult.
     */
    private static final int STORAGE_PERMISSION_TAG = 100;

    /**
     * Widgets
     */
    @Bind(R.id.content_photo)
    protected PhotoView mPhotoView;

    @Bind(R.id.content_gif)
    protected VideoView mGifView;

    @Bind(R.id.media_loading)
    protected ProgressBar mMediaLoading;

    /**
     * Adds zoom and tap handling to mPhotoView. It is created in onCreate and cleaned up in
     * onDestroy, and its scales are set again after each image load.
     */
    private PhotoViewAttacher mAttacher;

    /**
     * Content shown by this screen, or null when the extra could not be read. In that case
     * setupMedia, downloadMedia and openInBrowser return early.
     */
    private BlockContent mBlockContent;

    private SharedMemoryUtils.SharedMemoryEntry<BlockContent> mBlockSharedMemoryEntry;

    /**
     * Interprets touches on mGifView once setupVideo installs its touch listener. Its listener
     * also keeps the position saved by a pausing double tap.
     */
    private GestureDetector mGestureDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_image_viewer);

        /**
         * Photo viewer configurations
         */
        mAttacher = new PhotoViewAttacher(mPhotoView);
        // A tap on the photo toggles both the legacy toolbar and the system UI, the same as a
        // confirmed single tap on the video.
        mAttacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                toggleLegacyToolbarVisibility(null, null);
                toggleSystemUIVisibility();
            }
        });
        // Returning false leaves the long press unconsumed, so this screen adds no long-press
        // action.
        mAttacher.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return false;
            }
        });

        /**
         * Video gif viewer configuration
         */
        mGestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {

            // Playback position saved by a pausing double tap; -1 means no position is saved.
            private int mGifVideoPosition = -1;

            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true for each down is needed so the detector keeps getting the rest of
                // the gesture and can report taps and double taps.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // This fires only after the double-tap timeout has passed, so a double tap does
                // not also toggle the UI.
                toggleLegacyToolbarVisibility(null, null);
                toggleSystemUIVisibility();
                return super.onSingleTapConfirmed(e);
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Pause when playing and save the position. Any other double tap seeks to the
                // saved position, starts playback and clears it.
                if (mGifView.isPlaying()) {
                    mGifVideoPosition = mGifView.getCurrentPosition();
                    mGifView.pause();
                    Log.i(ImageViewerActivity.class.getSimpleName(), "VIDEO_PAUSED: " + mGifVideoPosition);
                } else {
                    Log.i(ImageViewerActivity.class.getSimpleName(), "VIDEO_RESUMED: " + mGifVideoPosition);
                    mGifView.seekTo(mGifVideoPosition);
                    mGifView.start();
                    mGifVideoPosition = -1;
                }
                return super.onDoubleTap(e);
            }
        });

        try {
            // The cast checks only the raw entry class, not its value type. A null extra fails at
            // getValue, and any failure is logged and finishes the activity, though onCreate
            // itself still returns normally.
            mBlockSharedMemoryEntry = (SharedMemoryUtils.SharedMemoryEntry<BlockContent>)
                    getIntent().getSerializableExtra(EXTRA_BLOCK_CACHED_KEY);
            mBlockContent = mBlockSharedMemoryEntry.getValue();
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    @Override
    public void onDestroy() {
        // Releases the attacher's hold on mPhotoView before the base teardown runs.
        mAttacher.cleanup();
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Media is set up on every start, so coming back to the screen loads the image again or
        // restarts the video that onStop stopped.
        setupMedia();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops video playback whenever the screen is hidden; the next onStart sets the address
        // and starts playback again.
        mGifView.stopPlayback();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.i(getClass().getSimpleName(), "onConfigurationChanged: " + newConfig.orientation);
    }

    @Override
    protected void configToolbar(ActionBar actionBar, ToolbarView toolbar) {
        // A semi-transparent black toolbar with light contrast lies over the media rather than
        // pushing it down.
        toolbar.setToolbarColor(new CustomColor(getResources().getColor(R.color.black_alpha_55),
                CustomColor.Contrast.LIGHT), true);
        toolbar.setToolbarDefaultViewType(Theme.ViewType.PRIMARY, true);
        toolbar.setEnabled(true);

        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
    }

    @Override
    public void refresh() {
        // Shows the toolbar again before reloading the media.
        showLegacyToolbar(null, null, true);
        setupMedia();
    }

    @Override
    public BaseFragment getCurrentFragment() {
        // No fragment hosts content on this screen, so there is none to return.
        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_image_viewer, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true for every item handled here; any other item returns whatever the base class
        // returns.
        boolean retorno = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                navigateUpToParent();
                // Replaces the default transition with a fade, as onBackPressed and the finishing
                // paths also do.
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                break;
            case R.id.action_download_photo:
                // When the permission is already held, the callback downloads at once. Otherwise
                // the dialog's result arrives in onRequestPermissionsResult under
                // STORAGE_PERMISSION_TAG, which also downloads when access is granted.
                PermissionUtils.requestPermissionsWithCallback(this, getStoragePermissions(), STORAGE_PERMISSION_TAG, new PermissionUtils.PermissionCallback() {
                    @Override
                    public void onPermissionsAlreadyGranted() {
                        downloadMedia();
                    }

                    @Override
                    public void onPermissionRationale() {

                    }
                });
                break;
            case R.id.action_open_in_browser:
                // Any failure while opening, such as no activity for the address, is only logged.
                try {
                    openInBrowser(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                retorno = super.onOptionsItemSelected(item);
                break;
        }
        return retorno;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean retorno = super.onPrepareOptionsMenu(menu);
        return retorno;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    protected void setupScreenOrientation() {
        // Lets the screen follow the sensor into any of the four orientations, including reverse
        // portrait and reverse landscape.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Results for any other request code are ignored.
        switch (requestCode) {
            case STORAGE_PERMISSION_TAG:
                checkStoragePermissions(grantResults);
                break;
        }
    }

    /**
     * Check storage permissions
     *
     * @param grantResults results of the permission request
     */
    private void checkStoragePermissions(int[] grantResults) {
        // Passes index 0, the position of the only permission that getStoragePermissions asks for.
        if (PermissionUtils.isPermissionGranted(0, grantResults)) {
            // Success storage permissions request.
            showToast(R.string.general_permission_granted);

            downloadMedia();
        } else {
            // Fail storage permission request.
            showToast(R.string.general_permission_denied);
        }

    }

    /**
     * If low profile is set, the root view's flags are reset to visible. Otherwise the flags are
     * replaced with low profile alone, which drops any other flag that was set.
     */
    private synchronized void toggleSystemUIVisibility() {
        int systemUiVisibility = getRootView().getSystemUiVisibility();
        if ((systemUiVisibility & View.SYSTEM_UI_FLAG_LOW_PROFILE) == View.SYSTEM_UI_FLAG_LOW_PROFILE) {
            getRootView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        } else {
            getRootView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
    }

    /**
     * Toggle loading visibility
     *
     * @param visibility new visibility of the loading indicator
     */
    private void setLoadingVisibility(int visibility) {
        // The loading bar is bound as optional, so without it this call does nothing.
        if (mMediaLoading != null) {
            mMediaLoading.setVisibility(visibility);
        }
    }

    /**
     * Download image
     */
    private void downloadMedia() {
        try {
            // Without content or a block type there is nothing to save.
            if (mBlockContent == null
                    || mBlockContent.getContentBlockType() == null) {
                return;
            }

            // Assumes an image block. Any other subtype throws ClassCastException here, and the
            // outer catch only logs it.
            BlockContentImage blockContentImage = (BlockContentImage) mBlockContent;
            String imageUrl = blockContentImage.getImageUrl();

            // A blank address skips the download with no message. Otherwise the callback reports
            // success or failure by snackbar, and every error shows the offline message.
            if (!StringUtils.isBlank(imageUrl)) {
                BitmapUtils.downloadImage(this, imageUrl, new BitmapUtils.DownloadCallback() {
                    @Override
                    public void onSuccess(String destination) {
                        showSnackbar(getString(R.string.media_downloaded));
                    }

                    @Override
                    public void onError(Exception error) {
                        showSnackbar(getString(R.string.general_offline_error));
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Open photo in browser
     *
     * @param finishWhenDone finish activity when done
     */
    private void openInBrowser(boolean finishWhenDone) {
        // Unlike downloadMedia, this method catches nothing. A non-image block, or a null address
        // at Uri.parse, throws to the caller, and onOptionsItemSelected logs it.
        if (mBlockContent == null
                || mBlockContent.getContentBlockType() == null) {
            return;
        }

        BlockContentImage blockContentImage = (BlockContentImage) mBlockContent;
        String imageUrl = blockContentImage.getImageUrl();

        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse(imageUrl));
        startActivity(browserIntent);

        // Only a true argument closes the screen after handing off; the menu action passes false.
        if (finishWhenDone) {
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }

    /**
     * Setup media content
     */
    private void setupMedia() {
        if (mBlockContent == null
                || mBlockContent.getContentBlockType() == null) {
            return;
        }

        // The same image-block cast as elsewhere, but a failure here is not caught.
        BlockContentImage blockContentImage = (BlockContentImage) mBlockContent;
        BlockContentImage.ImageType imageType = blockContentImage.getImageType();

        if (imageType != null) {
            // Still formats load the full address into the photo view. GIF plays as a video from
            // the address built with the option string. A type not listed matches no case, so
            // neither view is set up.
            switch (blockContentImage.getImageType()) {
                case BMP:
                case ICO:
                case JPEG:
                case PNG:
                case TIFF:
                case WEBP:
                    setupImage(blockContentImage.getFullImageUrl());
                    break;
                case GIF:
                    setupVideo(blockContentImage.getImageUrlWithOptions("rh"));
                    break;
            }
        } else {
            // fallback media info
            Log.w(getClass().getSimpleName(), "IMAGE_TYPE == NULL");
            // An unknown type falls back to the still-image path.
            setupImage(blockContentImage.getFullImageUrl());
        }
    }

    /**
     * Load image into the photo view
     */
    private void setupImage(String urlPath) {
        // Before the asynchronous load starts, the photo view and loading bar are shown and the
        // video view is hidden. A null address instead hides the photo and closes the screen with
        // a fade.
        if (urlPath != null) {
            Log.i(getClass().getSimpleName(), "IMAGE: " + urlPath);
            setLoadingVisibility(View.VISIBLE);
            mPhotoView.setVisibility(View.VISIBLE);
            mGifView.setVisibility(View.GONE);
            mPhotoView.requestFocus();

            ImagesLoaderHelper.Image image = new ImagesLoaderHelper.Image(urlPath)
                    .setOptions(new String[]{"s0"});

            ImagesLoaderHelper.loadImage(getApplicationContext(),
                    image,
                    new ImagesLoaderHelper.ImageLoaderCallback() {
                        @Override
                        public void onImageLoaded(ImagesLoaderHelper.Image image, Bitmap bitmap) {
                            Log.d(ImageViewerActivity.class.getSimpleName(),
                                    "onImageLoaded -> " + bitmap.getWidth() + " x " + bitmap.getHeight());
                            setLoadingVisibility(View.GONE);
                            mPhotoView.setVisibility(View.VISIBLE);
                            mPhotoView.setImageBitmap(bitmap);

                            // Ratios of bitmap size to screen size. For example, a 2160x1080
                            // bitmap on a 1080x1920 screen gives 2.0 and 0.5625, so maxZoom starts
                            // at 2.0. It is then scaled by mAttacher.getMaximumScale() and never drops below
                            // that value.
                            float ratioWidth = (float) bitmap.getWidth() / WindowUtils.getCurrent().getScreenWidth();
                            float ratioHeight = (float) bitmap.getHeight() / WindowUtils.getCurrent().getScreenHeight();

                            float maxZoom = Math.max(ratioWidth, ratioHeight);
                            // Continuing that example with a current maximum of 3.0: max(3.0, 2.0
                            // × 3.0) = 6.0, so the medium scale becomes 3.0. A bitmap at half the
                            // screen size gives max(3.0, 1.5), which keeps 3.0.
                            maxZoom = Math.max(mAttacher.getMaximumScale(), maxZoom * mAttacher.getMaximumScale());

                            // If any of these setters throws, fixed scales of 1, 2 and 3 are
                            // applied instead.
                            try {
                                mAttacher.setMinimumScale(1.0F);
                                mAttacher.setMaximumScale(maxZoom);
                                mAttacher.setMediumScale(maxZoom / 2.0F);
                            } catch (Exception e) {
                                // fallback zoom
                                mAttacher.setMinimumScale(1.0F);
                                mAttacher.setMaximumScale(3.0F);
                                mAttacher.setMediumScale(2.0F);
                            }

                            // Makes the attacher apply the new bitmap and scale limits.
                            mAttacher.update();
                            supportInvalidateOptionsMenu();
                        }

                        @Override
                        public void onImageLoadError(ImagesLoaderHelper.Image image, Exception error) {
                            Log.e(ImageViewerActivity.class.getSimpleName(), "onImageLoadError", error);
                            setLoadingVisibility(View.GONE);
                            mPhotoView.setVisibility(View.INVISIBLE);
                            mAttacher.update();
                            showSnackbar(getString(R.string.media_load_error));
                        }
                    });
            // Zoom is enabled at once, before the asynchronous load finishes.
            mAttacher.setZoomable(true);
        } else {
            setLoadingVisibility(View.GONE);
            mPhotoView.setVisibility(View.INVISIBLE);
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }

    /**
     * Play the gif as a looping video in the video view
     *
     * @param urlPath video address
     */
    public void setupVideo(String urlPath) {
        // Shows the video view and loading bar and hides the photo view. The listeners are
        // registered before the address is set, so preparation and errors from this load reach
        // them.
        if (urlPath != null) {
            Log.i(getClass().getSimpleName(), "VIDEO: " + urlPath);
            setLoadingVisibility(View.VISIBLE);
            mGifView.setVisibility(View.VISIBLE);
            mPhotoView.setVisibility(View.GONE);
            mGifView.requestFocus();

            mGifView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    Log.i(ImageViewerActivity.class.getSimpleName(), "VIDEO_PREPARED!!!");
                    setLoadingVisibility(View.GONE);
                    // Looping makes the GIF repeat, so the completion listener below is not
                    // reached during normal playback.
                    mp.setLooping(true);
                }
            });

            mGifView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Log.e(ImageViewerActivity.class.getSimpleName(),
                            String.format("VIDEO_ERROR: WHAT: %d | EXTRA: %d", what, extra));
                    setLoadingVisibility(View.GONE);
                    mGifView.setVisibility(View.INVISIBLE);
                    showSnackbar(getString(R.string.media_load_error));
                    // Returning false leaves the error unconsumed, so VideoView also applies its
                    // own default error handling.
                    return false;
                }
            });

            mGifView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    Log.i(ImageViewerActivity.class.getSimpleName(), "VIDEO_COMPLETE!!!");
                }
            });

            mGifView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Hands every touch to the gesture detector. The detector returns true for
                    // each down, which keeps the rest of the gesture coming so taps and double
                    // taps are recognised.
                    return mGestureDetector.onTouchEvent(event);
                }
            });

            mGifView.setVideoURI(Uri.parse(urlPath));
            // Calling start before preparation records that playback is wanted; VideoView begins
            // playing once the media is prepared.
            mGifView.start();
        } else {
            setLoadingVisibility(View.GONE);
            mGifView.setVisibility(View.INVISIBLE);
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }

    /**
     * @return required permissions for this flow
     */
    private String[] getStoragePermissions() {
        // Write access is the only permission requested, so checkStoragePermissions reads its
        // result at index 0.
        return new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }

}
