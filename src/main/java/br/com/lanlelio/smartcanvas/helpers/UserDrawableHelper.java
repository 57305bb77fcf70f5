/*
 * BitmapDrawable subclass that tags itself as a user photo or a placeholder and ignores color
 * filters when it is a photo, so theme tinting reaches only placeholders. setUserPhoto shows a
 * tinted placeholder at once. Then, for a non-anonymous user with a photo url, it loads the photo
 * through ImagesLoaderHelper, crops it to a circle and swaps it in, or re-applies the placeholder
 * on error. The create methods build the drawable from a resource id, a Drawable or a Bitmap, and
 * add the contrast color filter only when both contrast and viewType are given.
 */
package br.com.lanlelio.smartcanvas.helpers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.ImageView;

import br.com.lanlelio.smartcanvas.gcpnext.R;
import br.com.lanlelio.smartcanvas.helpers.ImagesLoaderHelper.Image;
import br.com.lanlelio.smartcanvas.models.themes.CustomColor.Contrast;
import br.com.lanlelio.smartcanvas.models.themes.Theme.ViewType;
import br.com.lanlelio.smartcanvas.models.user.User;
import br.com.lanlelio.smartcanvas.utils.BitmapUtils;
import br.com.lanlelio.smartcanvas.utils.DrawableUtils;
import br.com.lanlelio.smartcanvas.utils.WindowUtils;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class UserDrawableHelper extends BitmapDrawable {

    public enum ImageType {
        UserPhoto,
        UserPlaceholder
    }

    /**
     * Fixed at construction; setColorFilter uses it to decide whether tinting is honored.
     */
    private final ImageType imageType;

    /**
     * The resource is converted to a bitmap first, since BitmapDrawable is built from one.
     */
    public UserDrawableHelper(Resources resources, Integer userPlaceholderId, ImageType type) {
        super(resources, BitmapUtils.fromResource(resources, userPlaceholderId));
        this.imageType = type;
    }

    public UserDrawableHelper(Resources resources, Drawable userPhoto, ImageType type) {
        super(resources, BitmapUtils.fromDrawable(userPhoto));
        this.imageType = type;
    }

    public UserDrawableHelper(Resources resources, Bitmap userPhoto, ImageType type) {
        super(resources, userPhoto);
        this.imageType = type;
    }

    /**
     * maxSizeDp is converted to pixels by WindowUtils and becomes the decode size, while the
     * server is asked separately for sz=128 through the url options.
     */
    public static void setUserPhoto(final Context context, final ImageView imageView, final User user,
                                    final Contrast contrast, final ViewType viewType, int maxSizeDp) {
        final UserDrawableHelper userPlaceholderDrawable =
                UserDrawableHelper.createPlaceholderDrawable(context, R.drawable.ic_placeholder_user,
                        UserDrawableHelper.ImageType.UserPlaceholder, contrast, viewType);

        UserDrawableHelper.setDrawable(imageView, userPlaceholderDrawable);

        if ((user != null) && (!user.isAnonymous()) && !StringUtils.isBlank(user.getPhotoUrl())) {
            Log.i(UserDrawableHelper.class.getSimpleName(),
                    "Loading User Photo: " + user.getPhotoUrl());

            // A new loader per call holds only this one request, so onAllImagesLoaded reports on
            // the photo alone.
            ImagesLoaderHelper imageLoader = new ImagesLoaderHelper(context);

            // The placeholder drawable also serves as Glide's loading and error image, and it
            // comes back through image.getPlaceholder() in onImageLoadError.
            imageLoader.addImage(
                    new Image(user.getPhotoUrl())
                            .setPlaceholder(userPlaceholderDrawable)
                            .setSize(WindowUtils.getCurrent()
                                    .toPixels(1, maxSizeDp))
                            .setOptions(String.format("sz=%d", 128)));

            imageLoader.loadImages(new ImagesLoaderHelper.ImagesLoaderCallback() {
                @Override
                public void onImageLoaded(final Image image, final Bitmap imageBitmap) {
                    Log.i(UserDrawableHelper.class.getSimpleName(),
                            "onImageLoaded: " + image.getUrl() + " ( " + image.getSizeText() + " ) ");
                    // Scales to the requested average size, so a 96 x 96 request gives 96. It
                    // falls back to 64 when the size is unset, which happens when the converted
                    // size is zero or less.
                    int size = image.getAverageSizeOr(64);
                    final Bitmap userPhoto =
                            BitmapUtils.getCircularBitmap(
                                    Bitmap.createScaledBitmap(imageBitmap, size, size, true));
                    // Tagged UserPhoto, so the contrast filter passed along is dropped by
                    // setColorFilter.
                    applyBitmap(context, imageView, userPhoto,
                            UserDrawableHelper.ImageType.UserPhoto, contrast, viewType);
                }

                @Override
                public void onAllImagesLoaded(HashMap<Image, Bitmap> imagesByRequest,
                                              boolean isAllImagesLoaded) {
                    Log.i(UserDrawableHelper.class.getSimpleName(),
                            "onAllImagesLoaded: " + isAllImagesLoaded);
                }

                @Override
                public void onImageLoadError(final Image image, Exception error) {
                    Log.e(UserDrawableHelper.class.getSimpleName(),
                            "onImageLoadError: " + image.getUrl() + " ( " + image.getSizeText() + " ) ",
                            error);
                    // The stored placeholder is wrapped again in a new drawable tagged
                    // UserPlaceholder, so the contrast tint is applied to it again.
                    applyDrawable(context, imageView, image.getPlaceholder(),
                            UserDrawableHelper.ImageType.UserPlaceholder, contrast, viewType);
                }
            });
        } else {
            Log.i(UserDrawableHelper.class.getSimpleName(),
                    "Loading User Photo: NULL");
        }
    }

    public static void applyBitmap(Context context, ImageView imageView, Bitmap bitmap,
                                   ImageType type,
                                   Contrast contrast, ViewType viewType) {
        UserDrawableHelper.setDrawable(imageView,
                UserDrawableHelper.createBitmapDrawable(context, bitmap, type, contrast, viewType));
    }

    public static void applyDrawable(Context context, ImageView imageView, Drawable drawable,
                                     ImageType type,
                                     Contrast contrast, ViewType viewType) {
        UserDrawableHelper.setDrawable(imageView,
                UserDrawableHelper.createDrawable(context, drawable, type, contrast, viewType));
    }

    public static void setDrawable(ImageView imageView, UserDrawableHelper drawable) {
        imageView.setImageDrawable(drawable);
    }

    public static UserDrawableHelper createBitmapDrawable(Context context, Bitmap bitmap,
                                                          ImageType type,
                                                          Contrast contrast, ViewType viewType) {
        UserDrawableHelper drawable =
                new UserDrawableHelper(context.getResources(), bitmap, type);
        // Without both contrast and viewType, the drawable is left untinted.
        if((contrast != null) && (viewType != null)) {
            drawable.setColorFilter(DrawableUtils.createColorFilter(contrast.getContrastColor(viewType)));
        }
        return drawable;
    }

    public static UserDrawableHelper createDrawable(Context context, Drawable drawable,
                                                    ImageType type,
                                                    Contrast contrast, ViewType viewType) {
        UserDrawableHelper drawableHelper =
                new UserDrawableHelper(context.getResources(), drawable, type);
        if((contrast != null) && (viewType != null)) {
            drawableHelper.setColorFilter(DrawableUtils.createColorFilter(contrast.getContrastColor(viewType)));
        }
        return drawableHelper;
    }

    public static UserDrawableHelper createPlaceholderDrawable(Context context, Integer placeholderId,
                                                               ImageType type,
                                                               Contrast contrast, ViewType viewType) {
        UserDrawableHelper placeholderDrawable =
                new UserDrawableHelper(context.getResources(), placeholderId, type);
        if((contrast != null) && (viewType != null)) {
            placeholderDrawable.setColorFilter(DrawableUtils.createColorFilter(contrast.getContrastColor(viewType)));
        }
        return placeholderDrawable;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // A UserPhoto always ends up with no filter, even when a caller passes one; other types
        // take the filter as given.
        if (imageType != ImageType.UserPhoto) {
            super.setColorFilter(colorFilter);
        } else {
            super.setColorFilter(null);
        }
    }

    @Override
    public void setColorFilter(int color, PorterDuff.Mode mode) {
        // The color and mode overload follows the same rule, clearing the filter instead of
        // tinting a photo.
        if (imageType != ImageType.UserPhoto) {
            super.setColorFilter(color, mode);
        } else {
            super.setColorFilter(null);
        }
    }
}
