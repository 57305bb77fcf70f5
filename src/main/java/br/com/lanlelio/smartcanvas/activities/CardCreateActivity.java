/*
 * Activity where the user writes a card with a title, text and an optional image, then posts or
 * saves it through the jobs manager. Draft fields are written both to the saved Bundle and back
 * into the activity's own intent, and onCreate reads them from the intent. Each image, whether
 * picked, cropped or shared, goes through a background decode, is shown, and is then uploaded by
 * the GCS helper; its callbacks set mPostGCSImage. Posting builds a PostCardHelper from the
 * intent's card and the screen fields and passes it to the jobs manager with a PostCardFeedback.
 * When the job ends, that feedback reports the outcome to whichever activity is current then, or
 * as a notification. After most view changes the options menu is invalidated so the post/save item
 * can recompute its enabled state.
 */
package br.com.lanlelio.smartcanvas.activities;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.os.AsyncTaskCompat;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import br.com.lanlelio.smartcanvas.activities.base.BaseActivity;
import br.com.lanlelio.smartcanvas.fragments.base.BaseFragment;
import br.com.lanlelio.smartcanvas.gcpnext.R;
import br.com.lanlelio.smartcanvas.helpers.AppHelper;
import br.com.lanlelio.smartcanvas.helpers.ConstantsHelper;
import br.com.lanlelio.smartcanvas.helpers.HttpHelper;
import br.com.lanlelio.smartcanvas.helpers.ImagesLoaderHelper;
import br.com.lanlelio.smartcanvas.helpers.behaviors.ScrollingAppBarBehavior;
import br.com.lanlelio.smartcanvas.managers.CardsManager;
import br.com.lanlelio.smartcanvas.managers.JobsManager;
import br.com.lanlelio.smartcanvas.managers.jobs.CardJob;
import br.com.lanlelio.smartcanvas.models.cards.Card;
import br.com.lanlelio.smartcanvas.models.cards.Content;
import br.com.lanlelio.smartcanvas.models.cards.Photo;
import br.com.lanlelio.smartcanvas.models.cards.collections.Cards;
import br.com.lanlelio.smartcanvas.models.cards.helpers.PostCardHelper;
import br.com.lanlelio.smartcanvas.models.menus.Category;
import br.com.lanlelio.smartcanvas.tracker.Tracker;
import br.com.lanlelio.smartcanvas.utils.BitmapUtils;
import br.com.lanlelio.smartcanvas.utils.DialogUtils;
import br.com.lanlelio.smartcanvas.utils.GCSUploadImageUtils;
import br.com.lanlelio.smartcanvas.utils.ImageCutterUtils;
import br.com.lanlelio.smartcanvas.utils.ImagePickerUtils;
import br.com.lanlelio.smartcanvas.utils.NetworkUtils;
import br.com.lanlelio.smartcanvas.utils.NotificationUtils;
import br.com.lanlelio.smartcanvas.utils.SharedMemoryUtils;
import br.com.lanlelio.smartcanvas.views.ToolbarView;
import br.com.lanlelio.smartcanvas.views.UploadImageButtonView;

import butterknife.Bind;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Receives the upload progress, success, failure and cancel callbacks from the GCSUploadImageUtils
 * instance created in onCreate.
 */
public class CardCreateActivity extends BaseActivity implements GCSUploadImageUtils.ImageUploadCallback {

    /**
     * Private keys used in both the saved Bundle and this activity's own intent. onCreate restores
     * draft state only from the intent copies.
     */
    private static final String PRIVATE_EXTRA_POST_IMAGE_ORIGINAL = "post_image_original";
    private static final String PRIVATE_EXTRA_POST_IMAGE_EDITED = "post_image_edited";
    private static final String PRIVATE_EXTRA_POST_IMAGE_UPLOADED = "post_image_uploaded";
    private static final String PRIVATE_EXTRA_POST_TITLE = "post_title";
    private static final String PRIVATE_EXTRA_POST_TEXT = "post_text";

    /**
     * Holds the serialized PostCardFeedback, so a post that is still running or has finished can
     * be recognised after the activity is recreated.
     */
    private static final String PRIVATE_EXTRA_POST_FEEDBACK = "post_feedback";

    /**
     * Public extras that callers may set: the category's posting configuration, and a
     * SharedMemoryEntry whose value is the PostCardHelper to edit.
     */
    public static final String EXTRA_CREATE_CARD_CONFIGURATION = "create_card_configuration";
    public static final String EXTRA_POST_CARD_CACHED_KEY = "post_card_cached_key";

    /**
     * Request codes that onActivityResult uses to tell the picker result apart from the cropper
     * result. Any other code goes to the superclass.
     */
    public static final int REQUEST_CODE_IMAGE_SELECTOR = 9162;
    public static final int REQUEST_CODE_IMAGE_CROPPER = 6709;

    /**
     * These are filled by the generated ViewBinder and set back to null on unbind.
     */
    @Bind(R.id.layout_card_image) protected ViewGroup mCardImageContainer;
    @Bind(R.id.layout_card_content) protected ViewGroup mCardContentContainer;
    @Bind(R.id.buttons_container) protected ViewGroup mImageButtonsContainer;
    @Bind(R.id.add_image) protected UploadImageButtonView mInsertImage;
    @Bind(R.id.retry_image) protected UploadImageButtonView mRetryImage;
    @Bind(R.id.crop_image) protected UploadImageButtonView mCropImage;
    @Bind(R.id.remove_image) protected UploadImageButtonView mRemoveImage;
    @Bind(R.id.selected_image) protected ImageView mSelectedImageContainer;
    @Bind(R.id.media_uploading_progress) protected ProgressBar mUploadingProgress;
    @Bind(R.id.media_downloading_loading) protected ProgressBar mDownloadingLoading;
    @Bind(R.id.card_title_field) protected EditText mCardTitleField;
    @Bind(R.id.card_text_field) protected EditText mCardTextField;
    @Bind(R.id.post_card_loading_overlay) protected ViewGroup mPostingCardOverlay;
    @Bind(R.id.post_card_loading) protected ProgressBar mPostingCardLoading;
    @Bind(R.id.load_card_loading) protected ProgressBar mLoadingCardLoading;

    /**
     * Created once per onCreate. Every upload or cancel goes through this instance, and its
     * callbacks land in this activity.
     */
    private GCSUploadImageUtils mGCSUploadImageUtils;

    /**
     * Non-null from selectImage until the picker result is handled. isSelectingOrCroppingImage
     * reads it to hide the image buttons.
     */
    private ImagePickerUtils mImagePickerUtils;

    /**
     * URI of the picked, shared or downloaded image. Cropping always starts from this URI, not
     * from the edited one.
     */
    private Uri mOriginalImageUri;

    /**
     * Non-null while a crop is running, in the same way mImagePickerUtils is non-null while
     * picking.
     */
    private ImageCutterUtils mImageCutterUtils;

    private ImagePickerUtils.ImageType mImageType;

    /**
     * Cropped image URI. configCardImage prefers it over the original when it decodes from URIs.
     */
    private Uri mEditedImageUri;

    private ImageCutterUtils.AspectRatio mAspectRatio;

    /**
     * Bitmap currently shown. Whether it is null decides whether the retry and remove buttons are
     * visible, and whether an upload counts as running.
     */
    private Bitmap mCurrentImageBitmap;

    /**
     * Set only when an upload completes or when an existing card's photo is shown. Null means no
     * uploaded image, and when the configuration requires a photo, posting is blocked.
     */
    private GCSUploadImageUtils.GCSImage mPostGCSImage;

    /**
     * Posting configuration. While it is null, isCardReadyToUpload always returns false.
     */
    private Category.PostCardConfiguration mPostCardConfiguration;

    private String mPostTitle;

    private String mPostText;

    /**
     * True when the intent's card is valid. It picks the save item instead of the post item and
     * chooses the back transition animation.
     */
    private boolean mExistingCard;

    /**
     * Replaced on each post. It is saved into the intent so onStart can report a result that
     * arrived while the activity was stopped.
     */
    private PostCardFeedback mPostCardFeedback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(getClass().getSimpleName(), "PostCardConfiguration: " + mPostCardConfiguration);

        // Restores from the intent, which onSaveInstanceState updates alongside the Bundle.
        mOriginalImageUri = getIntent().getParcelableExtra(PRIVATE_EXTRA_POST_IMAGE_ORIGINAL);
        mEditedImageUri = getIntent().getParcelableExtra(PRIVATE_EXTRA_POST_IMAGE_EDITED);
        mPostTitle = getIntent().getStringExtra(PRIVATE_EXTRA_POST_TITLE);
        mPostText = getIntent().getStringExtra(PRIVATE_EXTRA_POST_TEXT);
        mPostGCSImage = (GCSUploadImageUtils.GCSImage) getIntent().getSerializableExtra(PRIVATE_EXTRA_POST_IMAGE_UPLOADED);
        mPostCardFeedback = (PostCardFeedback) getIntent().getSerializableExtra(PRIVATE_EXTRA_POST_FEEDBACK);

        // Starts the upload helper before the layout is set, so the upload callbacks have a live
        // helper to report from.
        mGCSUploadImageUtils = GCSUploadImageUtils.startUpload(getCurrentUser(), this);

        setContentView(R.layout.activity_card_create);

        bringViewToFront((View) mPostingCardLoading.getParent());

        // Listeners are attached before refresh, so the text that refresh writes into the fields
        // also passes through the TextWatchers into mPostTitle and mPostText.
        configListeners();

        refresh();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The overlay is shown only while a started post is still waiting for its response.
        configPostingProgress(getPostCardFeedback() != null && getPostCardFeedback().isWaitingResponse());

        // A feedback restored from the intent may already be finished. On success, the screen
        // reports it and closes.
        if (isCardPostedWithSuccess()) {
            showSnackbar(R.string.post_card_created_success);
            finish();
        }

        // A failed post offers a retry that resubmits the exact PostCardHelper kept in the
        // feedback.
        if (isCardPostedWithError()) {
            View.OnClickListener retryClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    postCard(getPostCardFeedback().getPostCard());
                }
            };

            showSnackbar(R.string.post_card_error, R.string.general_retry, retryClickListener);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        GCSUploadImageUtils.reset();
    }

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        // Both results use the same three steps from execInBackground. The first runs on the main
        // thread: it hides the buttons and gets the helper. The second decodes in the background.
        // The third runs on the main thread: it clears the helper, redraws and uploads.
        switch (requestCode) {
            case REQUEST_CODE_IMAGE_CROPPER:
                execInBackground(new Runnable() {
                    @Override
                    public void run() {
                        configReadingProgress(true);
                        // Creates a new cutter when the field is null, for example after the
                        // activity was recreated, using the current image type and the default
                        // aspect ratio.
                        mImageCutterUtils = getImageCutterUtils();
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        // Decodes the cropped bitmap from the original and cropped URIs off the
                        // main thread, then copies the cutter's image type and aspect ratio.
                        if (resultCode == Activity.RESULT_OK && mImageCutterUtils != null) {
                            /*
                             * Store the URI of the cropped image returned by
                             * image cropping library. It will be displayed
                             * and uploaded to GCS.
                             */
                            mEditedImageUri = mImageCutterUtils.getCroppedImageFromResult(resultCode, data);
                            mCurrentImageBitmap = mImageCutterUtils.getCroppedBitmap(mOriginalImageUri, mEditedImageUri);
                            mImageType = mImageCutterUtils.getImageType();
                            mAspectRatio = mImageCutterUtils.getAspectRatio();

                        } else if (resultCode == Activity.RESULT_CANCELED && mEditedImageUri == null) {
                            /*
                             * Copies the uri to the cropped uri variable to ensure
                             * that the cropped image will be shown if a cropping is
                             * later performed.
                             */
                            mEditedImageUri = mOriginalImageUri;
                            mCurrentImageBitmap = mCurrentImageBitmap;
                            mImageType = mImageType;
                            // Without a previous crop, the original image is treated as the edited
                            // one, with the default aspect ratio. The bitmap and image type keep
                            // their values.
                            mAspectRatio = ConstantsHelper.defaultAspectRatio;

                        }
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        // Clearing the helper first ends the cropping state, so the
                        // configCardImageButtons call below shows the buttons again.
                        mImageCutterUtils = null;

                        configReadingProgress(false);
                        configCardImage(mCurrentImageBitmap, mOriginalImageUri, mEditedImageUri);
                        configCardImageButtons(mCurrentImageBitmap, mPostGCSImage, mOriginalImageUri, mEditedImageUri);

                        // Not forced: if the cropper was cancelled and the bitmap still matches
                        // the uploaded image, uploadImage does nothing, so the same image is not
                        // uploaded twice.
                        uploadImage(mCurrentImageBitmap, false);
                    }
                });
                break;
            case REQUEST_CODE_IMAGE_SELECTOR:
                execInBackground(new Runnable() {
                    @Override
                    public void run() {
                        configReadingProgress(true);
                        mImagePickerUtils = getImagePickerUtils();
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        // A new pick resets mEditedImageUri to null, so an earlier crop of another
                        // image is not shown.
                        if (resultCode == Activity.RESULT_OK && mImagePickerUtils != null) {
                            // Obtém o URI da imagem selecionada
                            mOriginalImageUri = mImagePickerUtils.getImageUriFromResult(resultCode, data);
                            mEditedImageUri = null;
                            mCurrentImageBitmap = mImagePickerUtils.getBitmap(mOriginalImageUri);
                            mImageType = mImagePickerUtils.getImageType();

                        } else if (resultCode == Activity.RESULT_CANCELED && mOriginalImageUri == null) {
                            /*
                             * Define o URI original como null para que o botão de selecionar imagem seja
                             * apresentado ao usuário.
                             */
                            mOriginalImageUri = null;
                            mCurrentImageBitmap = null;
                            mImageType = null;
                        }
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        // Ends the selecting state before redrawing, in the same way as the
                        // cropper branch.
                        mImagePickerUtils = null;

                        configReadingProgress(false);
                        configCardImage(mCurrentImageBitmap, mOriginalImageUri, mEditedImageUri);
                        configCardImageButtons(mCurrentImageBitmap, mPostGCSImage, mOriginalImageUri, mEditedImageUri);

                        // If the pick left the bitmap null, uploadImage takes its cancel branch
                        // and hides the upload progress.
                        uploadImage(mCurrentImageBitmap, false);
                    }
                });
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Preserva os dados do estado para recuperá-lo posteriormente
        retrieveCardContentsFromScreen();

        // Each value goes to both the Bundle and the intent, because onCreate reads it back only
        // from the intent. Text is read from the fields first, so the saved draft includes what
        // was typed.
        outState.putParcelable(PRIVATE_EXTRA_POST_IMAGE_ORIGINAL, mOriginalImageUri);
        getIntent().putExtra(PRIVATE_EXTRA_POST_IMAGE_ORIGINAL, mOriginalImageUri);

        outState.putParcelable(PRIVATE_EXTRA_POST_IMAGE_EDITED, mEditedImageUri);
        getIntent().putExtra(PRIVATE_EXTRA_POST_IMAGE_EDITED, mEditedImageUri);

        outState.putString(PRIVATE_EXTRA_POST_TITLE, mPostTitle);
        getIntent().putExtra(PRIVATE_EXTRA_POST_TITLE, mPostTitle);

        outState.putString(PRIVATE_EXTRA_POST_TEXT, mPostText);
        getIntent().putExtra(PRIVATE_EXTRA_POST_TEXT, mPostText);

        outState.putSerializable(EXTRA_CREATE_CARD_CONFIGURATION, mPostCardConfiguration);
        getIntent().putExtra(EXTRA_CREATE_CARD_CONFIGURATION, mPostCardConfiguration);

        outState.putSerializable(PRIVATE_EXTRA_POST_IMAGE_UPLOADED, mPostGCSImage);
        getIntent().putExtra(PRIVATE_EXTRA_POST_IMAGE_UPLOADED, mPostGCSImage);

        outState.putSerializable(PRIVATE_EXTRA_POST_FEEDBACK, mPostCardFeedback);
        getIntent().putExtra(PRIVATE_EXTRA_POST_FEEDBACK, mPostCardFeedback);

        // Chama a super implementação depois de salver as informações locais
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // The runnable performs the actual back navigation, and confirmExit may run it only after
        // the user accepts a dialog.
        confirmExit(new Runnable() {
            @Override
            public void run() {
                CardCreateActivity.super.onBackPressed();

                // An existing card slides back out to the right; a new card closes with no
                // animation.
                if (mExistingCard) {
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                } else {
                    overridePendingTransition(0, 0);
                }
            }
        });
    }

    @Override
    protected void configToolbar(ActionBar actionBar, ToolbarView toolbar) {
        toolbar.setPadding(0, 0, 16, 0);

        actionBar.setDisplayShowTitleEnabled(false);

        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setHomeButtonEnabled(true);

        toolbar.setNavigationIcon(R.drawable.ic_action_back);
        // The title comes from the posting configuration and may be null.
        toolbar.setTitle(getScreenTitle());
        toolbar.configView(new ToolbarView.ToolbarTitleViewCallback() {
            @Override
            public void onToolbarClicked(ToolbarView toolbar) {
            }

            @Override
            public void onToolbarLongClicked(ToolbarView toolbar) {
            }
        });

        // Keeps the toolbar fixed and collapsed for this screen.
        setToolbarScrollType(ScrollingAppBarBehavior.ScrollType.NEVER_SCROLL);
        expandToolbar(false);
        lockToolbar();
    }

    @Override
    public void refresh() {
        // Refresh de elementos da UI que configuram as informações passadas para esta tela
        expandToolbar(true);

        // Progress views are reset first, and then the screen is drawn from the fields.
        // restorePostFromIntent runs last, so a card or share found in the intent replaces what
        // was just drawn.
        configUploadingProgress(false, 0);
        configPostingProgress(false);
        configCardImage(mCurrentImageBitmap, mOriginalImageUri, mEditedImageUri);
        configCardImageButtons(mCurrentImageBitmap, mPostGCSImage, mOriginalImageUri, mEditedImageUri);
        configCardContent(mPostTitle, mPostText);

        // Restaura o post que pode ter sido criado na intent
        try {
            // Failures while restoring are only logged. The screen keeps the state already drawn.
            restorePostFromIntent(getIntent());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public BaseFragment getCurrentFragment() {
        // This screen has no fragments.
        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_card_create, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                // The up button goes through the same exit confirmation and transitions as back.
                confirmExit(new Runnable() {
                    @Override
                    public void run() {
                        navigateUpToParent();

                        if (mExistingCard) {
                            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                        } else {
                            overridePendingTransition(0, 0);
                        }
                    }
                });
                break;

            case R.id.action_post:
            case R.id.action_save:
                // Post and save share one path. The posting check blocks a second submit while the
                // overlay is showing or the feedback is still waiting.
                if (isCardReadyToUpload() && !isPostingCardToBrain()) {
                    postCard();
                }
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = true;

        MenuItem postMenuItem = menu.findItem(R.id.action_post);
        MenuItem saveMenuItem = menu.findItem(R.id.action_save);

        // Only one item is shown: save for an existing card, post for a new one. The other is
        // always disabled and hidden.
        MenuItem visibleMenuItem = mExistingCard ? saveMenuItem : postMenuItem;
        MenuItem invisibleMenuItem = mExistingCard ? postMenuItem : saveMenuItem;

        // Enabled only when the card is ready, and hidden while a post is running. The loading
        // overlay also counts as posting, so the item is hidden while an existing card loads.
        visibleMenuItem.setEnabled(isCardReadyToUpload());
        visibleMenuItem.setVisible(!isPostingCardToBrain());

        invisibleMenuItem.setEnabled(false);
        invisibleMenuItem.setVisible(false);

        // The menu is shown only if both the color hook and the superclass return true.
        result = adjustMenuItemColor(menu) && super.onPrepareOptionsMenu(menu);

        return result;
    }

    /**
     * Returns true, so onPrepareOptionsMenu's result depends only on the superclass.
     */
    public boolean adjustMenuItemColor(Menu menu) {
        return true;
    }

    public String getScreenTitle() {
        // Falls back to reading the intent when the field has not been set yet. Returns null when
        // neither has a configuration.
        Category.PostCardConfiguration postCardConfiguration = ObjectUtils.firstNonNull(mPostCardConfiguration, getPostCardConfigurationFromIntent(getIntent()));
        return postCardConfiguration != null ? postCardConfiguration.getActivityTitle() : null;
    }

    protected void configListeners() {
        // The insert button asks for confirmation only when an uploaded image would be replaced.
        // Without one it opens the picker at once.
        mInsertImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        configCardImage(mCurrentImageBitmap, mOriginalImageUri, mEditedImageUri);
                        configCardImageButtons(mCurrentImageBitmap, mPostGCSImage, mOriginalImageUri, mEditedImageUri);

                        selectImage();
                    }
                };

                if (mPostGCSImage != null) {
                    showReplaceImageDialog(runnable);
                } else {
                    runnable.run();
                }

            }
        });

        mRetryImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        // Forced, so the current bitmap is uploaded again even if mPostGCSImage
                        // still matches it.
                        uploadImage(mCurrentImageBitmap, true);

                        configCardImage(mCurrentImageBitmap, mOriginalImageUri, mEditedImageUri);
                        configCardImageButtons(mCurrentImageBitmap, mPostGCSImage, mOriginalImageUri, mEditedImageUri);
                    }
                };

                runnable.run();
            }
        });

        mCropImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        configCardImage(mCurrentImageBitmap, mOriginalImageUri, mEditedImageUri);
                        configCardImageButtons(mCurrentImageBitmap, mPostGCSImage, mOriginalImageUri, mEditedImageUri);

                        // Cropping always starts from the original URI and image type, so repeated
                        // crops do not compound.
                        cropImage(mOriginalImageUri, mImageType);
                    }
                };

                runnable.run();
            }
        });

        // Removal clears all image references, then forces uploadImage with a null bitmap, which
        // cancels any running upload. The dialog text depends on whether an upload is in progress.
        mRemoveImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        // Remove as referências da imagem
                        mOriginalImageUri = null;
                        mEditedImageUri = null;
                        mCurrentImageBitmap = null;
                        mPostGCSImage = null;

                        uploadImage(mCurrentImageBitmap, true);
                        configCardImage(mCurrentImageBitmap, mOriginalImageUri, mEditedImageUri);
                        configCardImageButtons(mCurrentImageBitmap, mPostGCSImage, mOriginalImageUri, mEditedImageUri);
                    }
                };

                if (isUploadingImageToGCS()) {
                    showCancelImageUploadDialog(runnable);
                } else {
                    showRemoveImageDialog(runnable);
                }
            }
        });

        mCardTitleField.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Intencionalmente não implementado para este caso
            }

            // Keeps mPostTitle in sync on each change and re-evaluates whether the post item is
            // enabled.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mPostTitle = s.toString();
                supportInvalidateOptionsMenu();
            }

            public void afterTextChanged(Editable s) {
                // Intencionalmente não implementado para este caso
            }
        });

        mCardTextField.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Intencionalmente não implementado para este caso
            }

            // Keeps mPostText in sync and re-evaluates the menu, as the title watcher does.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mPostText = s.toString();
                supportInvalidateOptionsMenu();
            }

            public void afterTextChanged(Editable s) {
                // Intencionalmente não implementado para este caso
            }
        });
    }

    public Category.PostCardConfiguration getPostCardConfigurationFromIntent(Intent intent) {
        Category.PostCardConfiguration postCardConfiguration;

        String action = intent.getAction();
        // A share intent gets a configuration built here, with the share title and the
        // "socialmedia" hashtag. Any other intent uses the serialized extra, which may be absent,
        // giving null.
        if (Intent.ACTION_SEND.equals(action)) {
            postCardConfiguration = new Category.PostCardConfiguration();
            postCardConfiguration.setActivityTitle(getString(R.string.create_card_title_share));
            postCardConfiguration.setHashtags("socialmedia");

        } else {
            postCardConfiguration = (Category.PostCardConfiguration) intent.getSerializableExtra(EXTRA_CREATE_CARD_CONFIGURATION);
        }

        return postCardConfiguration;
    }

    public void restorePostFromIntent(Intent intent) throws Exception {
        String action = intent.getAction();
        // A share intent is turned into a new draft. Any other intent may carry a card to edit.
        if (Intent.ACTION_SEND.equals(action)) {
            showShareFromIntent(intent);

        } else {
            showCardFromIntent(intent);
        }
    }

    public void showShareFromIntent(Intent intent) throws Exception {
        mPostCardConfiguration = getPostCardConfigurationFromIntent(intent);

        String type = intent.getType();
        PostCardHelper postCard = null;

        // Plain text is split into a title and content, with the image left empty.
        if (type.equals("text/plain")) {
            String text = intent.getStringExtra(Intent.EXTRA_TEXT);

            if (text != null) {
                // Everything before the first "http" becomes the title, and the rest becomes the
                // content. For example, "Read this http..." gives the title "Read this " and
                // content starting at "http". Text without "http" is all content.
                int urlStartIndex = Math.max(0, text.indexOf("http"));

                String title = text.substring(0, urlStartIndex);
                String content = text.substring(urlStartIndex, text.length());

                postCard = new PostCardHelper(mPostCardConfiguration, getCurrentUser(), null, title, content);
            }

        }
        // An http image is used as though it were already uploaded: a GCSImage is wrapped around
        // its URL. A content URI is decoded and uploaded instead.
        if (type.startsWith("image/")) {
            // Obtém a imagem compartilhada do intent
            final Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);

            String uriScheme = imageUri != null ? imageUri.getScheme() : null;
            if (imageUri != null && uriScheme != null) {
                if (uriScheme.startsWith("http")) {
                    Photo photo = new Photo(null);
                    photo.setOriginalImageUrl(imageUri.toString());
                    photo.setImageUrl(imageUri.toString());
                    photo.setImageType(type);

                    GCSUploadImageUtils.GCSImage image = new GCSUploadImageUtils.GCSImage(photo);

                    postCard = new PostCardHelper(mPostCardConfiguration, getCurrentUser(), image, "", "");
                }
                // execInBackground posts its work to the main thread, so configScreenWithPostCard
                // at the end of this method runs first and clears the screen. The shared image
                // then appears when this background load finishes.
                if (uriScheme.startsWith(ContentResolver.SCHEME_CONTENT)) {
                    // Update the share image into view
                    execInBackground(new Runnable() {
                        @Override
                        public void run() {
                            // Original and edited URIs are both set to the shared image, so the
                            // image can be cropped or decoded again.
                            mOriginalImageUri = imageUri;
                            mEditedImageUri = imageUri;

                            configReadingProgress(true);
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            mCurrentImageBitmap = BitmapUtils.loadBitmap(mOriginalImageUri, 1136);
                            mImageType = null;
                            mAspectRatio = null;
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            // The picker and cutter fields are cleared so the image buttons are
                            // not held hidden as if a selection were running.
                            mImagePickerUtils = null;
                            mImageCutterUtils = null;

                            configReadingProgress(false);
                            configCardImage(mCurrentImageBitmap, mOriginalImageUri, mEditedImageUri);
                            configCardImageButtons(mCurrentImageBitmap, mPostGCSImage, mOriginalImageUri, mEditedImageUri);

                            // Start uploading the selected image
                            uploadImage(mCurrentImageBitmap, false);
                        }
                    });
                }
            }

        }
        configScreenWithPostCard(postCard);
    }

    public void showCardFromIntent(Intent intent) throws Exception {
        mPostCardConfiguration = getPostCardConfigurationFromIntent(intent);

        // Null when the intent has no usable cached entry. In that case the method only hides the
        // loading progress.
        final PostCardHelper postCard = getPostCardFromIntent(intent);
        Card card = (postCard != null) ? postCard.getCard() : null;
        mExistingCard = card != null && card.isValid();

        // No card means there is nothing to draw. A loaded card is drawn at once, and an unloaded
        // one is fetched first, with the loading overlay shown meanwhile.
        if (card == null || card.isLoaded()) {
            configLoadingProgress(false);

            if (card != null && card.isLoaded()) {
                configScreenWithPostCard(postCard);
            }

        } else {
            configLoadingProgress(true);
            getCardsManager().updateCard(card, 4, 1, new CardsManager.CardCallback() {
                @Override
                public void onCardLoaded(Card card) throws Exception {
                    // The callback arrives later. It does nothing unless the current activity is a
                    // CardCreateActivity of any instance.
                    if (!isSameScreen()) {
                        return;
                    }

                    configLoadingProgress(false);

                    if (card.isLoaded()) {
                        // postCard.updateCard(card) supplies the helper whose card is drawn.
                        configScreenWithPostCard(postCard.updateCard(card));
                    }
                }

                @Override
                public void onCancel(HttpHelper.HttpCall call) {
                    if (!isSameScreen()) {
                        return;
                    }

                    configLoadingProgress(false);

                    // The snackbar is shown after twice the default animation time, on whatever
                    // activity is current then, because this screen finishes right away.
                    AppHelper.postToMainThreadDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getCurrentActivity().showSnackbar(R.string.post_card_load_error);
                        }
                    }, CardCreateActivity.this.getResources().getInteger(R.integer.animation_time_default) * 2);

                    finish();
                }

                @Override
                public void onError(HttpHelper.HttpCall call, Exception error) {
                    if (!isSameScreen()) {
                        return;
                    }

                    configLoadingProgress(false);

                    // Same delayed snackbar and finish as the cancel path.
                    AppHelper.postToMainThreadDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getCurrentActivity().showSnackbar(R.string.post_card_load_error);
                        }
                    }, CardCreateActivity.this.getResources().getInteger(R.integer.animation_time_default) * 2);

                    finish();
                }

                private BaseActivity getCurrentActivity() {
                    return AppHelper.getCurrentActivity();
                }

                private boolean isSameScreen() {
                    return isSameScreen(getCurrentActivity());
                }

                private boolean isSameScreen(BaseActivity currentActivity) {
                    return (currentActivity instanceof CardCreateActivity);
                }

            }, true, null);
        }
    }

    public void configScreenWithPostCard(PostCardHelper postCard) throws Exception {
        if (postCard != null) {
            // Only the first Photo block and the first Content block are drawn.
            Card card = (postCard != null) ? postCard.getCard() : null;
            Photo blockPhoto = (card != null) ? (Photo) card.getBlock(Photo.class, 0) : null;
            Content blockContent = (card != null) ? card.getBlock(Content.class, 0) : null;

            configCardImage(blockPhoto);
            // The card's photo stands in for the uploaded image, so retry stays hidden.
            configCardImageButtons(null, blockPhoto, null, null);
            configCardContent(blockContent);

            // Takes the first non-null configuration: the field, then the helper's, then the
            // intent's.
            mPostCardConfiguration =
                    ObjectUtils.firstNonNull(mPostCardConfiguration, postCard.getPostCardConfiguration(), getPostCardConfigurationFromIntent(getIntent()));

            // The card's existing photo counts as already uploaded, so the card can be saved
            // without uploading again.
            mPostGCSImage = blockPhoto != null ? new GCSUploadImageUtils.GCSImage(blockPhoto) : null;

            mPostTitle = blockContent != null ? blockContent.getTitle() : null;
            mPostText = blockContent != null ? blockContent.getContent() : null;
        } else {
            // With no helper, the screen and draft fields are cleared, but the configuration is
            // still resolved.
            configCardImage((Photo) null);
            configCardImageButtons(null, (Photo) null, null, null);
            configCardContent(null);

            mPostCardConfiguration =
                    ObjectUtils.firstNonNull(mPostCardConfiguration, getPostCardConfigurationFromIntent(getIntent()));

            mPostGCSImage = null;

            mPostTitle = null;
            mPostText = null;
        }

        // The configuration may have changed, so the toolbar title and the menu are refreshed.
        invalidateToolbar();
        supportInvalidateOptionsMenu();
    }

    public PostCardHelper popPostCardFromIntent(Intent intent) {
        PostCardHelper postCard = null;
        try {
            // The extra is removed whether or not reading it succeeded, so the intent cannot give
            // the same helper twice.
            postCard = getPostCardFromIntent(intent);

            // Remove postCard from intent
            intent.removeExtra(EXTRA_POST_CARD_CACHED_KEY);

        } catch (Exception e) {
            // Remove postCard from intent
            intent.removeExtra(EXTRA_POST_CARD_CACHED_KEY);
        }

        return postCard;
    }

    public PostCardHelper getPostCardFromIntent(Intent intent) {
        PostCardHelper postCard = null;

        // Any failure, such as a missing extra (which makes cachedKey null) or a value of another
        // type, results in null.
        try {
            SharedMemoryUtils.SharedMemoryEntry cachedKey = (SharedMemoryUtils.SharedMemoryEntry) intent.getSerializableExtra(EXTRA_POST_CARD_CACHED_KEY);
            postCard = (PostCardHelper) cachedKey.getValue();

        } catch (Exception e) {
        }

        return postCard;
    }

    public PostCardHelper getPostCardFromScreen() {
        PostCardHelper postCard = null;

        try {
            // Built from the current fields. If the constructor throws, null is returned.
            postCard = new PostCardHelper(mPostCardConfiguration, getCurrentUser(), mPostGCSImage, mPostTitle, mPostText);
        } catch (Exception e) {
        }

        return postCard;
    }

    public PostCardHelper getPostCardFromIntentAndScreen(Intent intent) {
        PostCardHelper postCardFromIntent = getPostCardFromIntent(intent);
        PostCardHelper postCardFromScreen = getPostCardFromScreen();
        // Starts from a screen-built helper. If the intent has a helper, its card is updated in
        // place with the screen values and the intent's helper is returned instead, so an edit
        // keeps the card's identity. Example: the intent holds card X and the title field reads
        // "New". X gets title "New", and the intent's helper is posted.
        PostCardHelper postCard = postCardFromScreen;

        if (postCardFromIntent != null) {
            Card card = postCardFromIntent.getCard();

            if (card != null) {
                try {
                    card.updateCard(mPostGCSImage, mPostTitle, mPostText);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            postCard = postCardFromIntent;
        }

        return postCard;
    }

    public PostCardHelper getPostCardFromFeedback() {
        return (mPostCardFeedback != null) ? mPostCardFeedback.getPostCard() : null;
    }

    protected void postCard() {
        // Rechecks readiness, hides the keyboard, then builds the helper. A failure while building
        // is logged and nothing is posted.
        if (isCardReadyToUpload()) {
            removeFocusAndHideKeyboard();

            try {
                PostCardHelper postCard = getPostCardFromIntentAndScreen(getIntent());
                postCard(postCard);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    protected void postCard(PostCardHelper postCard) {
        // A null helper, or a post already in progress, skips the post. Only the menu refresh at
        // the end still runs.
        if (postCard != null && !isPostingCardToBrain()) {
            // A helper without a defined card is a new card, and only new cards send the tracking
            // event.
            boolean creatingNewCard = !postCard.hasCardDefined();

            if (creatingNewCard) {
                Card card = postCard.getCard();

                HashMap<String, String> properties = new HashMap<String, String>();
                properties.put("Type", TextUtils.join(", ", postCard.getPostCardConfiguration().getHashtags()));
                properties.put("Title", card.getTitle());
                properties.put("Has Image", String.valueOf(!card.getBlocks(Photo.class).isEmpty()));
                // Uses the length of the first Content block's text, or "0" when the card has no
                // Content block.
                properties.put("Content length", !card.getBlocks(Content.class).isEmpty() ?
                        String.valueOf(((Content) card.getBlocks(Content.class).get(0)).getContent().length()) : "0");
                Tracker.getInstance().trackEvent("[TW16] Card Created", properties);
            }

            // Publish postCard through the jobs manager
            configPostingProgress(true);

            // The feedback is stored in the field before the job runs. isPostingCardToBrain then
            // sees it waiting, and onSaveInstanceState saves it.
            getJobsManager().postCard(postCard, mPostCardFeedback = new PostCardFeedback(postCard));
            // Internet access is checked on every post. When the network is down, the post is left with
            // the jobs manager, the screen closes, and an indefinite snackbar explains it.
            NetworkUtils.getInstance(this).checkInternetAvailability(new NetworkUtils.NetworkAvailabilityListener() {
                @Override
                public void onNetworkAvailabilityChecked(boolean isNetworkAvailable, int availabilityReason,  String uniqueIdentifier) {
                    // Ignores the check if the activity is already finishing, for example because
                    // the post has already completed.
                    if (!isFinishing()) {
                        if (isNetworkAvailable) {
                            Log.i(CardCreateActivity.class.getSimpleName(), "isNetworkAvailable");
                        } else {
                            Log.w(CardCreateActivity.class.getSimpleName(), "!isNetworkAvailable!");

                            configPostingProgress(false);

                            AppHelper.postToMainThreadDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    BaseActivity parentActivity = AppHelper.getCurrentActivity();
                                    if (parentActivity != null) {
                                        // -2: indefinite snackbar duration
                                        parentActivity.showSnackbar(R.string.post_card_offline, -2);
                                    }
                                }
                            }, getResources().getInteger(R.integer.animation_time_default) * 2);

                            finish();
                        }
                    }
                }
            });
        }

        supportInvalidateOptionsMenu();
    }

    protected void retrieveCardContentsFromScreen() {
        // Copies the typed text into the fields. Readiness checks and state saving call this
        // first, so they always see the current text.
        mPostTitle = mCardTitleField.getText().toString();
        mPostText = mCardTextField.getText().toString();
    }

    protected void configCardImageButtons(Bitmap currentImageBitmap,
                                          GCSUploadImageUtils.GCSImage postGCSImage,
                                          Uri originalImageUri,
                                          Uri editedImageUri) {
        // Ajusta o status dos botões de acordo com o estado atual da imagem selecionada
        mInsertImage.setVisibility(!isSelectingOrCroppingImage() ? View.VISIBLE : View.GONE);
        // Retry appears only after an upload failed or was cancelled: a bitmap exists, no upload
        // is running, and there is no uploaded image. Example: after onImageUploadFailed,
        // mPostGCSImage is null and the bar is hidden, so retry shows.
        mRetryImage.setVisibility(!isSelectingOrCroppingImage() && currentImageBitmap != null && !isUploadingImageToGCS() && postGCSImage == null ? View.VISIBLE : View.GONE);
        // Crop needs the original URI. A downloaded card photo is given one from its saved file.
        mCropImage.setVisibility(!isSelectingOrCroppingImage() && originalImageUri != null ? View.VISIBLE : View.GONE);
        mRemoveImage.setVisibility(!isSelectingOrCroppingImage() && currentImageBitmap != null ? View.VISIBLE : View.GONE);

        supportInvalidateOptionsMenu();
    }

    /**
     * Same visibility rules, with the card's Photo playing the role of the uploaded image.
     */
    protected void configCardImageButtons(Bitmap currentImageBitmap,
                                          Photo postPhoto,
                                          Uri originalImageUri,
                                          Uri editedImageUri) {
        // Ajusta o status dos botões de acordo com o estado atual da imagem selecionada
        mInsertImage.setVisibility(!isSelectingOrCroppingImage() ? View.VISIBLE : View.GONE);
        mRetryImage.setVisibility(!isSelectingOrCroppingImage() && currentImageBitmap != null && !isUploadingImageToGCS() && postPhoto == null ? View.VISIBLE : View.GONE);
        mCropImage.setVisibility(!isSelectingOrCroppingImage() && originalImageUri != null ? View.VISIBLE : View.GONE);
        mRemoveImage.setVisibility(!isSelectingOrCroppingImage() && currentImageBitmap != null ? View.VISIBLE : View.GONE);

        supportInvalidateOptionsMenu();
    }

    protected void configUploadingProgress(boolean visible, int progress) {
        // Exibe/oculta o Layout de feedback de estado do upload da imagem
        mUploadingProgress.setVisibility(visible ? View.VISIBLE : View.GONE);
        mUploadingProgress.setProgress(progress);

        // The menu is refreshed only when the upload starts (0) or ends (100), not on each
        // intermediate progress update.
        if (progress == 0 || progress == 100) {
            supportInvalidateOptionsMenu();
        }
    }

    protected void configDownloadingProgress(boolean visible) {
        // Hide image selector buttons and show the image downloader
        mDownloadingLoading.setVisibility(visible ? View.VISIBLE : View.GONE);
        // The image buttons and the download spinner are mutually exclusive.
        mImageButtonsContainer.setVisibility(!visible ? View.VISIBLE : View.GONE);

        supportInvalidateOptionsMenu();
    }

    protected void configReadingProgress(boolean visible) {
        // Oculta ou exibe os botões de seleção de imagem
        mImageButtonsContainer.setVisibility(visible ? View.GONE : View.VISIBLE);

        supportInvalidateOptionsMenu();
    }

    protected void configPostingProgress(boolean visible) {
        // Oculta ou exibe a tela de carregamento do post do card
        mPostingCardOverlay.setVisibility(visible ? View.VISIBLE : View.GONE);
        mPostingCardLoading.setVisibility(visible ? View.VISIBLE : View.GONE);
        // Posting and loading share one overlay. Each method hides the other's spinner, so only
        // one spinner shows.
        mLoadingCardLoading.setVisibility(View.GONE);

        supportInvalidateOptionsMenu();
    }

    protected void configLoadingProgress(boolean visible) {
        // Oculta ou exibe a tela de carregamento do card
        mPostingCardOverlay.setVisibility(visible ? View.VISIBLE : View.GONE);
        mLoadingCardLoading.setVisibility(visible ? View.VISIBLE : View.GONE);
        // Loading the existing card uses the same overlay, which isPostingCardToBrain also treats
        // as posting.
        mPostingCardLoading.setVisibility(View.GONE);

        supportInvalidateOptionsMenu();
    }

    protected void configCardImage(final Bitmap currentImageBitmap, final Uri originalImageUri, final Uri editedImageUri) {
        // Oculta ou exibe a sessão de imagem do card
        mSelectedImageContainer.setVisibility(currentImageBitmap != null ? View.VISIBLE : View.GONE);

        // A bitmap that is already decoded is shown directly, and the buttons are revealed.
        if (currentImageBitmap != null) {
            // Exibe a imagem já carregada
            configReadingProgress(false);

            mSelectedImageContainer.setImageBitmap(currentImageBitmap);

        } else {
            // Tenta carregar a imagem editada. Se não houver imagem editada, carrega a imagem original
            final Uri imageUri = ObjectUtils.firstNonNull(editedImageUri, originalImageUri);

            if (imageUri != null) {
                configReadingProgress(true);
                AppHelper.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        // Load the image in background
                        mCurrentImageBitmap = BitmapUtils.loadBitmap(imageUri, 1136);

                        // Once the bitmap is set, this method is re-entered and takes the bitmap
                        // branch.
                        if (mCurrentImageBitmap != null) {
                            AppHelper.postToMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    configReadingProgress(false);

                                    configCardImage(mCurrentImageBitmap, mOriginalImageUri, mEditedImageUri);
                                    configCardImageButtons(mCurrentImageBitmap, mPostGCSImage, mOriginalImageUri, mEditedImageUri);
                                }
                            });
                        }
                    }
                });
            }
        }

        supportInvalidateOptionsMenu();
    }

    protected void configCardImage(final Photo postPhoto) {
        // Oculta ou exibe a sessão de imagem do card
        mSelectedImageContainer.setVisibility(postPhoto != null ? View.VISIBLE : View.GONE);

        // The card's full image is downloaded, and the image buttons are swapped for the download
        // spinner meanwhile.
        if (postPhoto != null) {
            // Baixa e exibe a imagem do card
            configDownloadingProgress(true);

            ImagesLoaderHelper.loadImage(this, new ImagesLoaderHelper.Image(postPhoto.getFullImageUrl()), new ImagesLoaderHelper.ImageLoaderCallback() {
                @Override
                public void onImageLoaded(ImagesLoaderHelper.Image image, Bitmap bitmap) {
                    // Saving to a file named after the hash of the image URL gives the downloaded
                    // image a file URI, which later cropping needs.
                    File file = BitmapUtils.saveBitmap(bitmap, String.valueOf(postPhoto.getImageUrl().hashCode()));

                    configDownloadingProgress(false);

                    mOriginalImageUri = Uri.fromFile(file);
                    // The edited URI is cleared, so the downloaded file is now the only source of
                    // the image.
                    mEditedImageUri = null;
                    mCurrentImageBitmap = bitmap;

                    configCardImage(mCurrentImageBitmap, mOriginalImageUri, mEditedImageUri);
                    // Passing postPhoto keeps retry hidden, because the image is already on the
                    // card.
                    configCardImageButtons(mCurrentImageBitmap, postPhoto, mOriginalImageUri, mEditedImageUri);

                    supportInvalidateOptionsMenu();
                }

                @Override
                public void onImageLoadError(ImagesLoaderHelper.Image image, Exception error) {
                    configDownloadingProgress(false);

                    // After a failed download the bitmap is null, so the image area is hidden by
                    // the call below.
                    mCurrentImageBitmap = null;

                    configCardImage(mCurrentImageBitmap, mOriginalImageUri, mEditedImageUri);
                    configCardImageButtons(mCurrentImageBitmap, postPhoto, mOriginalImageUri, mEditedImageUri);

                    supportInvalidateOptionsMenu();
                }
            });

        }

        supportInvalidateOptionsMenu();
    }

    protected void configCardContent(String title, String content) {
        // Configura os campos com os dados do card
        mCardTitleField.setText(br.com.lanlelio.smartcanvas.utils.TextUtils.toSpanned(title));
        mCardTextField.setText(br.com.lanlelio.smartcanvas.utils.TextUtils.toSpanned(content));

        supportInvalidateOptionsMenu();
    }

    protected void configCardContent(Content cardContent) {
        // Configura os campos com os dados do card
        mCardTitleField.setText((cardContent != null) ? br.com.lanlelio.smartcanvas.utils.TextUtils.toSpanned(cardContent.getTitle()) : null);
        mCardTextField.setText((cardContent != null) ? br.com.lanlelio.smartcanvas.utils.TextUtils.toSpanned(cardContent.getContent()) : null);

        supportInvalidateOptionsMenu();
    }

    protected void selectImage() {
        // The returned helper marks that a selection is in progress until onActivityResult clears
        // it.
        mImagePickerUtils = ImagePickerUtils.startPicker(this, R.string.card_create_select_image, REQUEST_CODE_IMAGE_SELECTOR);
    }

    protected void cropImage(Uri imageUri, ImagePickerUtils.ImageType imageType) {
        // Marks cropping as in progress in the same way. The crop uses the default aspect ratio.
        mImageCutterUtils = ImageCutterUtils.startCutter(this, imageUri, imageType, ConstantsHelper.defaultAspectRatio);
    }

    protected ImagePickerUtils getImagePickerUtils() {
        // Lazily creates a picker when none survived, for example after the activity was
        // recreated, so the result can still be read.
        if (mImagePickerUtils == null) {
            mImagePickerUtils = new ImagePickerUtils(this);
        }

        return mImagePickerUtils;
    }

    protected ImageCutterUtils getImageCutterUtils() {
        if (mImageCutterUtils == null) {
            mImageCutterUtils = new ImageCutterUtils(this, mImageType, ConstantsHelper.defaultAspectRatio);
        }

        return mImageCutterUtils;
    }

    protected void uploadImage(Bitmap bitmap, boolean forceUpload) {
        // Sobe a imagem selecionada para o GCS
        if (forceUpload || (bitmap == null) ||
                (mPostGCSImage == null) || !mPostGCSImage.matchesBitmap(bitmap)) {

            mPostGCSImage = null;

            if (bitmap != null) {
                mCurrentImageBitmap = bitmap;

                // Shows the bar at 0 right away, so isUploadingImageToGCS reports an upload before
                // the first progress callback arrives.
                mGCSUploadImageUtils.uploadBitmap(mCurrentImageBitmap, ConstantsHelper.imageCompressFormat, 85);
                configUploadingProgress(true, 0);
                configCardImageButtons(mCurrentImageBitmap, mPostGCSImage, mOriginalImageUri, mEditedImageUri);

            } else {
                mCurrentImageBitmap = null;

                mGCSUploadImageUtils.cancelUpload();
                configUploadingProgress(false, 0);
                configCardImageButtons(mCurrentImageBitmap, mPostGCSImage, mOriginalImageUri, mEditedImageUri);
            }
        }
    }

    protected boolean isSelectingOrCroppingImage() {
        // True while a picker or cutter helper is held, which is between its start and the end of
        // the matching result handling.
        return (mImagePickerUtils != null || mImageCutterUtils != null);
    }

    protected boolean isUploadingImageToGCS() {
        // Requires a bitmap, plus either the visible progress bar or the helper reporting an
        // upload.
        return mCurrentImageBitmap != null && (mUploadingProgress.getVisibility() == View.VISIBLE || mGCSUploadImageUtils.isUploading());
    }

    protected boolean isCardReadyToUpload() {
        boolean readyToUpload = false;

        // With no configuration, or while uploading, the card is never ready. When a photo is
        // required, only the uploaded image counts. Otherwise any non-blank title or text, or an
        // uploaded image, is enough. Example: title "  " with no image is not ready.
        retrieveCardContentsFromScreen();
        if (mPostCardConfiguration != null) {
            if (!isUploadingImageToGCS()) {
                if (mPostCardConfiguration.isPhotoRequired()) {
                    readyToUpload = (mPostGCSImage != null);
                } else {
                    readyToUpload = ((!StringUtils.isBlank(mPostTitle) || !StringUtils.isBlank(mPostText)) || mPostGCSImage != null);
                }
            }
        }

        return readyToUpload;
    }

    protected boolean isPostingCardToBrain() {
        // The overlay is also shown while an existing card loads, so this returns true during
        // loading too.
        return this.mPostingCardOverlay.getVisibility() == View.VISIBLE ||
                this.mPostingCardLoading.getVisibility() == View.VISIBLE ||
                (getPostCardFeedback() != null && getPostCardFeedback().isWaitingResponse());
    }

    protected boolean isCardPosted() {
        // A post counts as done once the feedback has received onJobTerminated.
        return getPostCardFeedback() != null && getPostCardFeedback().isFinished();
    }

    protected boolean isCardPostedWithSuccess() {
        return isCardPosted() && getPostCardFeedback().isSuccessful();
    }

    protected boolean isCardPostedWithError() {
        // Guarded by isCardPosted, so isSuccessful never returns null here.
        return isCardPosted() && !getPostCardFeedback().isSuccessful();
    }

    private void confirmExit(final Runnable runnable) {
        // A ready draft asks before discarding it. A running upload asks before cancelling it,
        // clears the image, then exits. In all other cases, including while posting, the screen
        // exits at once.
        if (isCardReadyToUpload() && !isPostingCardToBrain()) {
            showYesOrNoDialog(R.string.discard_post_dialog_title,
                    getString(R.string.discard_post_dialog_message),
                    runnable);

        } else if (isUploadingImageToGCS() && !isPostingCardToBrain()) {
            showCancelImageUploadDialog(new Runnable() {
                @Override
                public void run() {
                    // Remove as referências da imagem
                    mOriginalImageUri = null;
                    mEditedImageUri = null;
                    mCurrentImageBitmap = null;
                    mPostGCSImage = null;

                    uploadImage(mCurrentImageBitmap, true);
                    configCardImage(mCurrentImageBitmap, mOriginalImageUri, mEditedImageUri);
                    configCardImageButtons(mCurrentImageBitmap, mPostGCSImage, mOriginalImageUri, mEditedImageUri);

                    runnable.run();
                }
            });

        } else {
            runnable.run();
        }
    }

    private void showYesOrNoDialog(int titleResId, String message, final Runnable runnable) {
        DialogUtils.getInstance(this).createConfirmationDialog(titleResId,
                message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // Only the positive button runs the action. A cancel only dismisses the
                        // dialog.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            runnable.run();
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                }
        ).show();
    }

    private void showRemoveImageDialog(final Runnable runnable) {
        // Notifica o usuário sobre a remoção da imagem
        showYesOrNoDialog(0, getString(R.string.remove_image_dialog_message), runnable);
    }

    private void showCancelImageUploadDialog(final Runnable runnable) {
        // Notifica o usuário sobre o cancelamento do upload da imagem
        showYesOrNoDialog(0, getString(R.string.cancel_image_dialog_message), runnable);
    }

    private void showReplaceImageDialog(final Runnable runnable) {
        // Notifica o usuário sobre a substituição da imagem existente
        showYesOrNoDialog(0, getString(R.string.replace_image_dialog_message), runnable);
    }

    /**
     * PostCardFeedback also calls this to check whether the current activity owns that feedback.
     */
    private PostCardFeedback getPostCardFeedback() {
        return mPostCardFeedback;
    }

    private void execInBackground(final Runnable preMainThreadExec, final Runnable backgroundExec, final Runnable posMainThreadExec) {
        // Posting to the main thread first makes onPreExecute run there even when this is called
        // from another thread. executeParallel runs the task on the parallel executor. Steps run
        // in order: before (main thread), background, after (main thread). A null step is skipped.
        AppHelper.postToMainThread(new Runnable() {
            @Override
            public void run() {
                AsyncTaskCompat.executeParallel(new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();

                        if (preMainThreadExec != null) {
                            preMainThreadExec.run();
                        }
                    }

                    @Override
                    protected Void doInBackground(Void... params) {
                        if (backgroundExec != null) {
                            backgroundExec.run();
                        }

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        super.onPostExecute(result);

                        if (posMainThreadExec != null) {
                            posMainThreadExec.run();
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onImageUploadProgress(long bytesWritten, long contentLength, float progress) {
        Log.i(CardCreateActivity.class.getSimpleName(), "onImageUploadProgress: " + progress);
        // Progress is truncated to an int. For example, 42.7 shows as 42.
        configUploadingProgress(true, (int) progress);
    }

    @Override
    public void onImageUploaded(GCSUploadImageUtils.GCSImage gcsUploadedImage) {
        Log.d(CardCreateActivity.class.getSimpleName(), "onImageUploaded: " + gcsUploadedImage.getMediaLink());

        mPostGCSImage = gcsUploadedImage;
        // Tying the result to the current bitmap lets uploadImage skip the same bitmap later.
        mPostGCSImage.setGenerationId(mCurrentImageBitmap);

        // Setting 100 hides the bar and refreshes the menu, because 100 is one of the values that
        // triggers invalidation.
        configUploadingProgress(false, 100);
        configCardImageButtons(mCurrentImageBitmap, mPostGCSImage, mOriginalImageUri, mEditedImageUri);
    }

    @Override
    public void onImageUploadFailed(Exception error) {
        Log.e(CardCreateActivity.class.getSimpleName(), "onImageUploadFailed: " + error.getMessage(), error);

        // A failure drops any uploaded image, so retry becomes visible.
        mPostGCSImage = null;

        configUploadingProgress(false, 0);
        configCardImageButtons(mCurrentImageBitmap, mPostGCSImage, mOriginalImageUri, mEditedImageUri);

        View.OnClickListener retryClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The retry is forced, so it always uploads the current bitmap again.
                uploadImage(mCurrentImageBitmap, true);
            }
        };

        showSnackbar(R.string.general_upload_error, R.string.general_retry, retryClickListener);
    }

    @Override
    public void onImageUploadCanceled() {
        Log.w(CardCreateActivity.class.getSimpleName(), "onImageUploadCanceled");

        // Cancelling also drops the uploaded image and hides the progress.
        mPostGCSImage = null;

        configUploadingProgress(false, 0);
        configCardImageButtons(mCurrentImageBitmap, mPostGCSImage, mOriginalImageUri, mEditedImageUri);
    }

    /**
     * Receives the jobs manager's callbacks for one post and records the outcome. It is
     * Serializable so it can be stored in the intent. It finds the screen through
     * AppHelper.getCurrentActivity and holds no reference to an activity.
     */
    public static class PostCardFeedback implements JobsManager.CardsJobsCallback<JobsManager.CardJobIndicator>, Serializable {
        private static final long serialVersionUID = 8060132291446164340L;

        private final PostCardHelper mPostCard;
        private final Card mCard;
        private boolean mFinishedProcessing;
        private Exception mThrowedException;
        private boolean mExistingCard;

        public PostCardFeedback(PostCardHelper postCard) {
            mPostCard = postCard;
            mCard = postCard.getCard();
            mFinishedProcessing = false;
            // Decided when the post starts, and it picks between the edited and the created
            // success messages.
            mExistingCard = (mCard != null && mCard.isValid());
        }

        public PostCardHelper getPostCard() {
            return mPostCard;
        }

        public Card getCard() {
            return mCard;
        }

        public boolean isExistingCard() {
            return mExistingCard;
        }

        public Exception getThrowedException() {
            return mThrowedException;
        }

        /**
         * Stays true until onJobTerminated runs.
         */
        public boolean isWaitingResponse() {
            return !isFinished();
        }

        public boolean isFinished() {
            return mFinishedProcessing;
        }

        public Boolean isSuccessful() {
            // Tri-state: null until finished, then true only when there is a card and no recorded
            // exception.
            return isFinished() ? (mCard != null && mThrowedException == null) : null;
        }

        private BaseActivity getCurrentActivity() {
            return AppHelper.getCurrentActivity();
        }

        private boolean isSameScreen() {
            return isSameScreen(getCurrentActivity());
        }

        /**
         * Only the activity holding this exact feedback object counts, so another
         * CardCreateActivity does not receive this result.
         */
        private boolean isSameScreen(BaseActivity currentActivity) {
            return (currentActivity instanceof CardCreateActivity)
                    && (((CardCreateActivity) currentActivity).getPostCardFeedback() == this);
        }

        private boolean isSameCard(PostCardHelper postCard) {
            // Compares provider content ids. StringUtils.equals treats two null ids as equal.
            return StringUtils.equals(mPostCard.getProviderContentId(), postCard.getProviderContentId());
        }

        /**
         * Ignores results for another card. The returned card is merged into the card kept here.
         */
        private void finishWithSuccess(final PostCardHelper postCard, Card card) throws Exception {
            if (isSameCard(postCard)) {
                // Update the card with the resultant post
                mCard.updateCard(postCard.getCard(), true);

                BaseActivity currentActivity = getCurrentActivity();
                Log.d(getClass().getSimpleName(), "finishWithSuccess -> SAME_SCREEN: " + isSameScreen(currentActivity));

                // If the screen is still open, it hides the overlay and closes. The snackbar is
                // shown after twice the default animation time on whatever activity is current
                // then. Without one it falls back to a notification.
                if (currentActivity != null && isSameScreen(currentActivity)) {
                    final CardCreateActivity activity = (CardCreateActivity) currentActivity;
                    activity.configPostingProgress(false);

                    AppHelper.postToMainThreadDelayed(new Runnable() {
                        @Override
                        public void run() {
                            final BaseActivity parentActivity = getCurrentActivity();
                            if (parentActivity != null) {

                                View.OnClickListener viewClickListener = new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Create card and open details activity
                                        Card card = postCard.getCard();
                                        // The View action puts the card and its bucket collection
                                        // into global shared memory and opens the details screen,
                                        // with this class set as the parent.
                                        Cards cards = new Cards(card.getBucket(), card);

                                        Intent intent = new Intent(parentActivity, CardsDetailsActivity.class);
                                        intent.putExtra("cards_cached_key", SharedMemoryUtils.SharedMemoryEntry.storeGlobal(cards));
                                        intent.putExtra("card_cached_key", SharedMemoryUtils.SharedMemoryEntry.storeGlobal(card));

                                        intent.putExtra("android.support.PARENT_ACTIVITY", CardCreateActivity.class.getName());
                                        parentActivity.startActivity(intent);
                                        parentActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                                    }
                                };

                                parentActivity.showSnackbar(isExistingCard() ? R.string.post_card_edited_success : R.string.post_card_created_success, R.string.general_view, viewClickListener);
                            } else {
                                NotificationUtils.create(AppHelper.getApplication()).showPostCardNotification(mPostCard, isExistingCard());
                            }
                        }
                    }, activity.getResources().getInteger(R.integer.animation_time_default) * 2);

                    activity.finish();
                } else {
                    // When the screen is gone, a notification reports the result instead.
                    NotificationUtils.create(AppHelper.getApplication()).showPostCardNotification(mPostCard, isExistingCard());
                }

            }
        }

        private void finishWithError(final PostCardHelper postCard, Exception error) {
            if (isSameCard(postCard)) {
                // Error
                mThrowedException = error;

                BaseActivity currentActivity = getCurrentActivity();
                Log.e(getClass().getSimpleName(), "onCancel -> SAME_SCREEN: " + isSameScreen(currentActivity), error);

                if (currentActivity != null && isSameScreen(currentActivity)) {
                    final CardCreateActivity activity = (CardCreateActivity) currentActivity;
                    activity.configPostingProgress(false);

                    View.OnClickListener retryClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The retry resubmits the same helper through the activity that showed
                            // the snackbar.
                            activity.postCard(getPostCard());
                        }
                    };

                    activity.showSnackbar(R.string.post_card_error, R.string.general_retry, retryClickListener);
                } else {
                    NotificationUtils.create(AppHelper.getApplication()).showPostCardErrorNotification(mPostCard, error);
                }
            }
        }

        @Override
        public void onJobStatusUpdated(JobsManager.CardJobIndicator cardJobIndicator) throws Exception {
            Log.i(getClass().getSimpleName(), "onJobStatusUpdatedMessage -> " + cardJobIndicator.getStatus()
                    + " | ERROR -> " + ((cardJobIndicator.getStatus() == JobsManager.JobStatusIndicator.JobStatus.ERROR) ? cardJobIndicator.getError() : "NULL"));
        }

        @Override
        public void onJobTerminated(JobsManager.CardJobIndicator cardJobIndicator) throws Exception {
            Log.i(getClass().getSimpleName(), "onJobTerminated -> " + cardJobIndicator.getStatus()
                    + " | ERROR -> " + ((cardJobIndicator.getStatus() == JobsManager.JobStatusIndicator.JobStatus.CANCELED) ? cardJobIndicator.getError() : "NULL"));

            // Marked finished before dispatch, so isWaitingResponse turns false even when the
            // status is neither SUCCESS nor CANCELED. Those other statuses trigger no handling
            // here.
            mFinishedProcessing = true;

            CardJob jobManager = cardJobIndicator.getJob();

            switch (cardJobIndicator.getStatus()) {
                case SUCCESS:
                    finishWithSuccess(jobManager.getPostCardHelper(), jobManager.getCard());
                    break;

                case CANCELED:
                    finishWithError(jobManager.getPostCardHelper(), cardJobIndicator.getError());
                    break;

                default:
                    break;
            }
        }

    }

}
