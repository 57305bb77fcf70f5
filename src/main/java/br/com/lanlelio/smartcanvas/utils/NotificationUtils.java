/*
 * Builds and posts system notifications for plain messages, incoming cards, card posting results
 * and matches, each opening a screen of the app when tapped. Each public show method wraps its
 * work in a try and logs failures instead of throwing. Card notifications go through
 * showCardNotification, which picks a layout from the first attachment's type. A builder comes
 * from buildCardNotification, the author photo (and for photos the picture) loads asynchronously
 * through ImagesLoaderHelper, and the notification is finished and posted only inside
 * onAllImagesLoaded. Tap targets carry card data through a fresh SharedMemoryUtils object whose
 * store keys ride in the intent extras, and every post goes through postNotification, so a reused
 * id replaces the earlier notification.
 */
package br.com.lanlelio.smartcanvas.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import br.com.lanlelio.smartcanvas.activities.CardCreateActivity;
import br.com.lanlelio.smartcanvas.activities.CardsDetailsActivity;
import br.com.lanlelio.smartcanvas.activities.CardsListActivity;
import br.com.lanlelio.smartcanvas.gcpnext.R;
import br.com.lanlelio.smartcanvas.helpers.DateHelper;
import br.com.lanlelio.smartcanvas.helpers.ImagesLoaderHelper;
import br.com.lanlelio.smartcanvas.helpers.ImagesLoaderHelper.Image;
import br.com.lanlelio.smartcanvas.helpers.ImagesLoaderHelper.ImagesLoaderCallback;
import br.com.lanlelio.smartcanvas.managers.ThemeManager;
import br.com.lanlelio.smartcanvas.models.cards.Card;
import br.com.lanlelio.smartcanvas.models.cards.collections.Cards;
import br.com.lanlelio.smartcanvas.models.cards.helpers.MatchCardHelper;
import br.com.lanlelio.smartcanvas.models.cards.helpers.PostCardHelper;
import br.com.lanlelio.smartcanvas.models.notifications.CardNotification;
import br.com.lanlelio.smartcanvas.models.themes.Theme;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * Each instance holds one application context and one NotificationManager; instances come from
 * create and share no state beyond the static log tag.
 */
public class NotificationUtils {

    /**
     * Log tag equal to the simple class name; several callbacks build their own tag expressions
     * instead of using it.
     */
    private static final String logTag = NotificationUtils.class.getSimpleName();


    /**
     * Looked up once in the constructor; every post and cancelAll go through it.
     */
    private final NotificationManager notificationManager;
    /**
     * Always the application context, never the caller's, so a kept instance or a pending image
     * callback does not hold on to an activity.
     */
    private final Context             context;


    /**
     * Private so instances come only from create; the manager is looked up from the application
     * context, not from the one passed in.
     */
    private NotificationUtils(Context context) {

        this.context = context.getApplicationContext();
        this.notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Returns a new instance on every call; nothing is cached, so callers may create one per use.
     */
    public static NotificationUtils create(Context context) {
        return new NotificationUtils(context);
    }

    /**
     * Removes every notification this app has shown, including ones posted by other instances,
     * since they all reach the same system service.
     */
    public void cancelAll() {
        notificationManager.cancelAll();
    }

    /**
     * Posts a low-priority notification titled with the message, using the message's hash code as
     * id. Posting the same text again replaces the earlier notification, and so does a different
     * text with an equal hash code. A null message throws no later than hashCode, and the catch
     * only logs it, so nothing is shown.
     */
    public void showMessageNotification(final String message) {
        try {
            NotificationCompat.Builder notificationBuilder = buildMessageNotification(message);
            postNotification(message.hashCode(), notificationBuilder);
        } catch (Exception e) {
            Log.e(logTag, "Message Has Probably Null Or Broken Value(s).", e);
        }
    }

    /**
     * Only the first attachment decides the layout; later attachments are not read here. No
     * attachments, or a first attachment of any type outside the four cases, gives the text
     * layout. The catch covers dispatch and setup only; the code that runs later inside image
     * callbacks is outside it.
     */
    public void showCardNotification(final CardNotification cardNotification) {
        try {
            if (cardNotification.hasAttachments()) {
                CardNotification.Attachment attachment = cardNotification.getAttachment(0);

                switch (attachment.getType()) {
                case ARTICLE:
                    showArticleNotification(cardNotification);
                    break;

                case PHOTO:
                    showPhotoNotification(cardNotification);
                    break;

                case VIDEO:
                    showVideoNotification(cardNotification);
                    break;

                case DRIVE:
                    showDriveNotification(cardNotification);
                    break;

                default:
                    showTextNotification(cardNotification);
                    break;
                }
            } else {
                showTextNotification(cardNotification);
            }
        } catch (Exception e) {
            Log.e(logTag, "CardNotification Has Probably Null Or Broken Value(s).", e);
        }
    }

    /* PRIVATE NOTIFICATION HELPERS */

    private NotificationCompat.Builder buildMessageNotification(final String message) throws Exception {
        // Tapping opens the app's launcher activity. getLaunchIntentForPackage returns null when
        // the package has no launcher entry, and setFlags then throws, which
        // showMessageNotification logs.
        final PackageManager pm = context.getPackageManager();
        final String packageName = context.getPackageName();

        Intent notificationIntent = pm.getLaunchIntentForPackage(packageName);
        // NEW_TASK is needed because the activity is started from outside an activity context.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Every message notification uses request code 0 with an equal intent, so the system can
        // hand back one shared PendingIntent, and FLAG_ONE_SHOT lets it fire only once.
        int requestCode = 0;
        PendingIntent contentIntent = PendingIntent.getActivity(context, requestCode, notificationIntent, PendingIntent.FLAG_ONE_SHOT);

        // Same base settings as the card builders: app icon, low priority, removed when tapped,
        // the theme's primary color at hue N500, and the default notification sound.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_notification)
                .setPriority(Notification.PRIORITY_LOW)
                .setAutoCancel(true)
                .setColor(ThemeManager.getInstance().getTheme().getPrimaryColorFromHue(Theme.Hue.N500).getColor())
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        notificationBuilder.setContentIntent(contentIntent);

        // The message is the title; the body line shows when the notification was posted.
        notificationBuilder.setContentTitle(message);

        final Date timestamp = new Date();
        // Formats the current moment with medium date and medium time styles in the device's
        // default time zone through DateHelper.
        final String text = DateHelper.formatDate(timestamp, DateFormat.MEDIUM, DateFormat.MEDIUM, TimeZone.getDefault());
        notificationBuilder.setContentText(text);

        return notificationBuilder;
    }

    /**
     * Returns a builder with the tap action and base look set but with no title, text or style;
     * each show method fills those in after its images load. Any exception here propagates, and
     * for the card show methods that means showCardNotification's catch logs it and nothing is
     * posted.
     */
    private NotificationCompat.Builder buildCardNotification(final CardNotification cardNotification) throws Exception {
        // Turns the payload into a Card and wraps it in a one-card Cards collection under the
        // card's bucket, which is what the details screen receives.
        Card card = new Card(cardNotification);
        Cards cards = new Cards(card.getBucket(), card);

        // Intents that differ only in extras match as equal for PendingIntent, so a distinct
        // request code per card keeps a second card from reusing the first card's pending intent
        // and extras.
        int requestCode = 0;

        try {
            // If reading the id throws, the code stays 0 and the tap may open another card. The
            // cast keeps only what fits in an int; for a long id, 4294967297 becomes 1, so
            // distinct ids can collide.
            requestCode = (int) card.getId();
        } catch (Exception e) {
            Log.e(logTag, "Card ID Cannot Be Found, Notifications Could Open Wrong.", e);
        }

        // A new shared-memory object per notification; the card and the collection are stored in
        // it, and the returned keys plus the object itself travel as extras for the details
        // screen.
        SharedMemoryUtils sharedMemory = SharedMemoryUtils.createNew();

        // PARENT_ACTIVITY names the list screen as parent and open_parent_activity is set;
        // CLEAR_TOP closes the activities above a running details screen in the task instead of
        // stacking another on top.
        Intent cardsDetailsIntent = new Intent(context, CardsDetailsActivity.class)
                .putExtra("cards_cached_key", SharedMemoryUtils.SharedMemoryEntry.store(sharedMemory, cards))
                .putExtra("card_cached_key", SharedMemoryUtils.SharedMemoryEntry.store(sharedMemory, card))
                .putExtra("opened_from_notification", true)
                .putExtra("custom_shared_memory", sharedMemory)
                .putExtra("android.support.PARENT_ACTIVITY", CardsListActivity.class.getName())
                .putExtra("open_parent_activity", true)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // ONE_SHOT lets this tap action fire a single time.
        PendingIntent contentIntent = PendingIntent.getActivity(context, requestCode, cardsDetailsIntent, PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_notification)
                .setPriority(Notification.PRIORITY_LOW)
                .setAutoCancel(true)
                .setColor(ThemeManager.getInstance().getTheme().getPrimaryColorFromHue(Theme.Hue.N500).getColor())
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        notificationBuilder.setContentIntent(contentIntent);

        return notificationBuilder;
    }

    /**
     * Builds the card builder first, so setup errors surface synchronously, then loads the author
     * photo and completes the notification in onAllImagesLoaded with an expanded big-text style.
     * Article, video and text notifications share this same layout.
     */
    private void showArticleNotification(final CardNotification cardNotification) throws Exception {
        final NotificationCompat.Builder builder = buildCardNotification(cardNotification);

        final ImagesLoaderHelper helper = new ImagesLoaderHelper(context);

        // Null when there is no author; otherwise the author's image URL with the option sz=128.
        // An author whose image is null makes getUrl throw here, ending the method before anything
        // loads.
        final ImagesLoaderHelper.Image imageAuthorPhoto = cardNotification.getAuthor() == null ? null : new ImagesLoaderHelper.Image(cardNotification.getAuthor().getImage().getUrl())
                .setOptions(String.format("sz=%d", 128));

        if (imageAuthorPhoto != null) {
            helper.addImage(imageAuthorPhoto);
        }

        // Nothing is posted until the helper calls onAllImagesLoaded; the per-image callbacks only
        // log.
        helper.loadImages(new ImagesLoaderCallback() {

            @Override
            public void onImageLoaded(Image image, Bitmap bitmap) {
                Log.i(logTag, "onImageLoaded: " + image.getUrl() + " ( " + image.getSizeText() + " ) ");
            }

            @Override
            public void onAllImagesLoaded(HashMap<Image, Bitmap> images, boolean isAllImagesLoaded) {
                // isAllImagesLoaded is only logged, so a failed photo still leads to a post, just
                // without a large icon.
                Log.i(logTag, "onAllImagesLoaded: " + isAllImagesLoaded);

                NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();

                // The same formatted title and text go into the expanded style and the collapsed
                // view, so both states read alike.
                style.setBigContentTitle(cardNotification.getFormattedNotificationTitle(context));
                style.bigText(cardNotification.getFormattedNotificationText(context));

                // The lookup yields null when no author image was added or it did not load;
                // circleAuthorPicture passes that null through and setLargeIcon is skipped.
                final Bitmap authorPhoto = circleAuthorPicture(images.get(imageAuthorPhoto));

                if (authorPhoto != null) {
                    builder.setLargeIcon(authorPhoto);
                }

                builder.setStyle(style);

                builder.setContentTitle(cardNotification.getFormattedNotificationTitle(context));
                builder.setContentText(cardNotification.getFormattedNotificationText(context));

                try {
                    // The id is the payload id narrowed by intValue, so a later notification with
                    // the same id replaces this one; a null id throws here and is only logged.
                    postNotification(cardNotification.getId().intValue(), builder);
                } catch (Exception e) {
                    Log.e(logTag, "CardNotification has probably null or broken value(s).", e);
                }

                // Called after the post attempt and outside its try, so it runs whether posting
                // succeeded or failed.
                helper.release(false);
            }

            @Override
            public void onImageLoadError(Image image, Exception error) {
                Log.e(logTag, "onImageLoadError: " + image.getUrl() + " ( " + image.getSizeText() + " ) ", error);
            }

            // Returns null unchanged, otherwise a circular copy made by BitmapUtils.
            private Bitmap circleAuthorPicture(Bitmap originalAuthorPicture) {
                return (originalAuthorPicture != null)
                        ? BitmapUtils.getCircularBitmap(originalAuthorPicture)
                        : originalAuthorPicture;
            }
        });
    }

    /**
     * Same flow and layout as the article notification: the circular author photo as large icon
     * and big text with the formatted title and text.
     */
    private void showVideoNotification(final CardNotification cardNotification) throws Exception {
        final NotificationCompat.Builder builder = buildCardNotification(cardNotification);

        final ImagesLoaderHelper helper = new ImagesLoaderHelper(context);

        final ImagesLoaderHelper.Image imageAuthorPhoto = cardNotification.getAuthor() == null ? null : new ImagesLoaderHelper.Image(cardNotification.getAuthor().getImage().getUrl())
                .setOptions(String.format("sz=%d", 128));

        if (imageAuthorPhoto != null) {
            helper.addImage(imageAuthorPhoto);
        }

        helper.loadImages(new ImagesLoaderCallback() {

            @Override
            public void onImageLoaded(Image image, Bitmap bitmap) {
                Log.i(logTag, "onImageLoaded: " + image.getUrl() + " ( " + image.getSizeText() + " ) ");
            }

            @Override
            public void onAllImagesLoaded(HashMap<Image, Bitmap> images, boolean isAllImagesLoaded) {
                Log.i(logTag, "onAllImagesLoaded: " + isAllImagesLoaded);

                NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();

                style.setBigContentTitle(cardNotification.getFormattedNotificationTitle(context));
                style.bigText(cardNotification.getFormattedNotificationText(context));

                final Bitmap authorPhoto = circleAuthorPicture(images.get(imageAuthorPhoto));

                if (authorPhoto != null) {
                    builder.setLargeIcon(authorPhoto);
                }

                builder.setStyle(style);

                builder.setContentTitle(cardNotification.getFormattedNotificationTitle(context));
                builder.setContentText(cardNotification.getFormattedNotificationText(context));

                try {
                    postNotification(cardNotification.getId().intValue(), builder);
                } catch (Exception e) {
                    Log.e(logTag, "CardNotification has probably null or broken value(s).", e);
                }

                helper.release(false);
            }

            @Override
            public void onImageLoadError(Image image, Exception error) {
                Log.e(NotificationUtils.class.getSimpleName(),
                        "onImageLoadError: " + image.getUrl() + " ( " + image.getSizeText() + " ) ", error);
            }

            private Bitmap circleAuthorPicture(Bitmap originalAuthorPicture) {
                return (originalAuthorPicture != null)
                        ? BitmapUtils.getCircularBitmap(originalAuthorPicture)
                        : originalAuthorPicture;
            }
        });
    }

    /**
     * Uses a big-picture layout whose picture is always the bundled file placeholder; only the
     * author photo is downloaded.
     */
    private void showDriveNotification(final CardNotification cardNotification) throws Exception {
        final NotificationCompat.Builder builder = buildCardNotification(cardNotification);

        final ImagesLoaderHelper helper = new ImagesLoaderHelper(context);

        final ImagesLoaderHelper.Image imageAuthorPhoto = cardNotification.getAuthor() == null ? null : new ImagesLoaderHelper.Image(cardNotification.getAuthor().getImage().getUrl())
                .setOptions(String.format("sz=%d", 128));

        if (imageAuthorPhoto != null) {
            helper.addImage(imageAuthorPhoto);
        }

        helper.loadImages(new ImagesLoaderCallback() {

            @Override
            public void onImageLoaded(Image image, Bitmap bitmap) {
                Log.i(NotificationUtils.class.getSimpleName(), "onImageLoaded: " + image.getUrl() + " ( " + image.getSizeText() + " ) ");
            }

            @Override
            public void onAllImagesLoaded(HashMap<Image, Bitmap> images, boolean isAllImagesLoaded) {
                Log.i(NotificationUtils.class.getSimpleName(), "onAllImagesLoaded: " + isAllImagesLoaded);

                // In the picture style the formatted text becomes the summary line under the image
                // rather than an expanded body.
                NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();

                style.setBigContentTitle(cardNotification.getFormattedNotificationTitle(context));
                style.setSummaryText(cardNotification.getFormattedNotificationText(context));

                final Bitmap authorPhoto = circleAuthorPicture(images.get(imageAuthorPhoto));

                if (authorPhoto != null) {
                    builder.setLargeIcon(authorPhoto);
                    // bigLargeIcon sets the icon shown while expanded, here the same circular
                    // author photo as the collapsed large icon.
                    style.bigLargeIcon(authorPhoto);
                }

                final Bitmap drivePhoto = BitmapFactory.decodeResource(context.getResources(), R.drawable.placeholder_file);

                // The placeholder is decoded afresh from resources each time a drive notification
                // completes.
                style.bigPicture(drivePhoto);

                builder.setStyle(style);

                builder.setContentTitle(cardNotification.getFormattedNotificationTitle(context));
                builder.setContentText(cardNotification.getFormattedNotificationText(context));

                try {
                    postNotification(cardNotification.getId().intValue(), builder);
                } catch (Exception e) {
                    Log.e(this.getClass().getSimpleName(), "CardNotification has probably null or broken value(s).", e);
                }

                helper.release(false);
            }

            @Override
            public void onImageLoadError(Image image, Exception error) {
                Log.e(NotificationUtils.class.getSimpleName(), "onImageLoadError: " + image.getUrl() + " ( " + image.getSizeText() + " ) ", error);
            }

            private Bitmap circleAuthorPicture(Bitmap originalAuthorPicture) {
                return (originalAuthorPicture != null)
                        ? BitmapUtils.getCircularBitmap(originalAuthorPicture)
                        : originalAuthorPicture;
            }
        });
    }

    /**
     * Loads both the author photo and the first image of the first attachment, then shows that
     * image in a big-picture layout.
     */
    private void showPhotoNotification(final CardNotification cardNotification) throws Exception {
        final NotificationCompat.Builder builder = buildCardNotification(cardNotification);

        final ImagesLoaderHelper helper = new ImagesLoaderHelper(context);

        final ImagesLoaderHelper.Image imageAuthorPhoto = cardNotification.getAuthor() == null ? null : new ImagesLoaderHelper.Image(cardNotification.getAuthor().getImage().getUrl())
                .setOptions(String.format("sz=%d", 128));

        // Runs before any loading starts, so a failure reading image 0 ends the method with
        // nothing posted and is logged by showCardNotification.
        final ImagesLoaderHelper.Image imagePhoto = new ImagesLoaderHelper.Image(cardNotification.getAttachment(0).getImage(0).getUrl());

        if (imageAuthorPhoto != null) {
            helper.addImage(imageAuthorPhoto);
        }

        if (imagePhoto != null) {
            helper.addImage(imagePhoto);
        }

        helper.loadImages(new ImagesLoaderCallback() {

            @Override
            public void onImageLoaded(Image image, Bitmap bitmap) {
                Log.i(NotificationUtils.class.getSimpleName(), "onImageLoaded: " + image.getUrl() + " ( " + image.getSizeText() + " ) ");
            }

            @Override
            public void onAllImagesLoaded(HashMap<Image, Bitmap> images, boolean isAllImagesLoaded) {
                Log.i(NotificationUtils.class.getSimpleName(), "onAllImagesLoaded: " + isAllImagesLoaded);

                NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();

                style.setBigContentTitle(cardNotification.getFormattedNotificationTitle(context));
                style.setSummaryText(cardNotification.getFormattedNotificationText(context));

                // The author and photo lookups are independent: either one may be missing while
                // the other is still shown.
                final Bitmap authorPhoto = circleAuthorPicture(images.get(imageAuthorPhoto));

                if (authorPhoto != null) {
                    builder.setLargeIcon(authorPhoto);
                    style.bigLargeIcon(authorPhoto);
                }

                // The placeholder replaces the photo when it was not loaded (its key maps to null).
                final Bitmap photo = (images.get(imagePhoto) != null)
                        ? images.get(imagePhoto)
                        : BitmapFactory.decodeResource(context.getResources(), R.drawable.placeholder_file);

                style.bigPicture(photo);

                builder.setStyle(style);

                builder.setContentTitle(cardNotification.getFormattedNotificationTitle(context));
                builder.setContentText(cardNotification.getFormattedNotificationText(context));

                try {
                    postNotification(cardNotification.getId().intValue(), builder);
                } catch (Exception e) {
                    Log.e(this.getClass().getSimpleName(), "CardNotification has probably null or broken value(s).", e);
                }

                helper.release(false);
            }

            @Override
            public void onImageLoadError(Image image, Exception error) {
                Log.e(NotificationUtils.class.getSimpleName(), "onImageLoadError: " + image.getUrl() + " ( " + image.getSizeText() + " ) ", error);
            }

            private Bitmap circleAuthorPicture(Bitmap originalAuthorPicture) {
                return (originalAuthorPicture != null)
                        ? BitmapUtils.getCircularBitmap(originalAuthorPicture)
                        : originalAuthorPicture;
            }
        });
    }

    /**
     * Layout for cards with no attachments or an unlisted attachment type; it matches the article
     * layout line for line.
     */
    private void showTextNotification(final CardNotification cardNotification) throws Exception {
        final NotificationCompat.Builder builder = buildCardNotification(cardNotification);

        final ImagesLoaderHelper helper = new ImagesLoaderHelper(context);

        final ImagesLoaderHelper.Image imageAuthorPhoto = cardNotification.getAuthor() == null ? null : new ImagesLoaderHelper.Image(cardNotification.getAuthor().getImage().getUrl())
                .setOptions(String.format("sz=%d", 128));

        if (imageAuthorPhoto != null) {
            helper.addImage(imageAuthorPhoto);
        }

        helper.loadImages(new ImagesLoaderCallback() {
            @Override
            public void onImageLoaded(Image image, Bitmap bitmap) {
                Log.i(NotificationUtils.class.getSimpleName(), "onImageLoaded: " + image.getUrl() + " ( " + image.getSizeText() + " ) ");
            }

            @Override
            public void onAllImagesLoaded(HashMap<Image, Bitmap> images, boolean isAllImagesLoaded) {
                Log.i(NotificationUtils.class.getSimpleName(), "onAllImagesLoaded: " + isAllImagesLoaded);

                NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();

                style.setBigContentTitle(cardNotification.getFormattedNotificationTitle(context));
                style.bigText(cardNotification.getFormattedNotificationText(context));

                final Bitmap authorPhoto = circleAuthorPicture(images.get(imageAuthorPhoto));

                if (authorPhoto != null) {
                    builder.setLargeIcon(authorPhoto);
                }

                builder.setStyle(style);

                builder.setContentTitle(cardNotification.getFormattedNotificationTitle(context));
                builder.setContentText(cardNotification.getFormattedNotificationText(context));

                try {
                    postNotification(cardNotification.getId().intValue(), builder);
                } catch (Exception e) {
                    Log.e(this.getClass().getSimpleName(), "CardNotification has probably null or broken value(s).", e);
                }

                helper.release(false);
            }

            @Override
            public void onImageLoadError(Image image, Exception error) {
                Log.e(NotificationUtils.class.getSimpleName(), "onImageLoadError: " + image.getUrl() + " ( " + image.getSizeText() + " ) ", error);
            }

            private Bitmap circleAuthorPicture(Bitmap originalAuthorPicture) {
                return (originalAuthorPicture != null)
                        ? BitmapUtils.getCircularBitmap(originalAuthorPicture)
                        : originalAuthorPicture;
            }
        });
    }

    /**
     * Reports that publishing a card succeeded, titled as edited when existingCard is true and as
     * created otherwise, and opening the card's details when tapped. Unlike card notifications it
     * is built and posted synchronously, with no image loading.
     */
    public void showPostCardNotification(PostCardHelper postCardHelper, boolean existingCard) {
        try {
            final Card card = postCardHelper.getCard();

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.ic_action_notifications_done)
                    .setContentTitle(context.getString(existingCard
                            ? R.string.post_card_edited_success_notification_title
                            : R.string.post_card_created_success_notification_title))
                    .setContentText(context.getString(R.string.post_card_success_notification_message))
                    .setPriority(Notification.PRIORITY_LOW)
                    .setAutoCancel(true)
                    .setColor(ThemeManager.getInstance().getTheme().getPrimaryColorFromHue(Theme.Hue.N500).getColor())
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

            // One-card collection, as in buildCardNotification, so the details screen receives
            // extras of the same shape.
            final Cards cards = new Cards(card.getBucket(), card);

            int requestCode = 0;

            try {
                // The fallback to 0 affects only the request code; the post below reads the id
                // again, and if that throws nothing is posted.
                requestCode = (int) postCardHelper.getCardId();
            } catch (Exception e) {
                Log.e(logTag, "PostCardHelper ID cannot be found, notifications could open wrong.", e);
            }

            SharedMemoryUtils sharedMemory = SharedMemoryUtils.createNew();

            Intent cardsDetailsIntent = new Intent(context, CardsDetailsActivity.class)
                    .putExtra("cards_cached_key", SharedMemoryUtils.SharedMemoryEntry.store(sharedMemory, cards))
                    .putExtra("card_cached_key", SharedMemoryUtils.SharedMemoryEntry.store(sharedMemory, card))
                    .putExtra("opened_from_notification", true)
                    .putExtra("custom_shared_memory", sharedMemory)
                    .putExtra("android.support.PARENT_ACTIVITY", CardsListActivity.class.getName())
                    .putExtra("open_parent_activity", true)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // A distinct request code per card keeps each pending intent's extras apart, for the
            // same reason as in buildCardNotification.
            PendingIntent contentIntent = PendingIntent.getActivity(context, requestCode, cardsDetailsIntent, PendingIntent.FLAG_ONE_SHOT);

            builder.setContentIntent(contentIntent);

            try {
                // The card id is the notification id, the same one the error notification uses, so
                // success and failure notifications for one card replace each other.
                postNotification((int) postCardHelper.getCardId(), builder);
            } catch (Exception e) {
                Log.e(this.getClass().getSimpleName(), "CardNotification has probably null or broken value(s).", e);
            }
        } catch (Exception e) {
            Log.e(logTag, "PostCardHelper has probably null or broken value(s).", e);
        }
    }

    /**
     * Reports a failed post; tapping opens CardCreateActivity with the PostCardHelper stored in
     * shared memory under post_card_cached_key, next to the memory object itself. It is built and
     * posted synchronously.
     */
    public void showPostCardErrorNotification(PostCardHelper postCard, Exception error) {
        try {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.ic_action_notifications_error)
                    .setContentTitle(context.getString(R.string.post_card_error_notification_title))
                    .setContentText(context.getString(R.string.post_card_error_notification_message))
                    .setPriority(Notification.PRIORITY_LOW)
                    .setAutoCancel(true)
                    .setColor(ThemeManager.getInstance().getTheme().getPrimaryColorFromHue(Theme.Hue.N500).getColor())
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

            int requestCode = 0;

            try {
                requestCode = (int) postCard.getCardId();
            } catch (Exception e) {
                Log.e(logTag, "PostCardHelper ID cannot be found, notifications could open wrong.", e);
            }

            SharedMemoryUtils sharedMemory = SharedMemoryUtils.createNew();

            // Unlike the success path, no opened_from_notification flag is set and no Cards
            // collection is stored.
            Intent cardPostIntent = new Intent(context, CardCreateActivity.class)
                    .putExtra("post_card_cached_key", SharedMemoryUtils.SharedMemoryEntry.store(sharedMemory, postCard))
                    .putExtra("custom_shared_memory", sharedMemory)
                    .putExtra("android.support.PARENT_ACTIVITY", CardsListActivity.class.getName())
                    .putExtra("open_parent_activity", true)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Request code from the card id, so each failed card keeps its own pending intent and
            // extras.
            PendingIntent contentIntent = PendingIntent.getActivity(context, requestCode, cardPostIntent, PendingIntent.FLAG_ONE_SHOT);

            builder.setContentIntent(contentIntent);

            try {
                postNotification((int) postCard.getCardId(), builder);
            } catch (Exception e) {
                Log.e(this.getClass().getSimpleName(), "CardNotification has probably null or broken value(s).", e);
            }
        } catch (Exception e) {
            Log.e(logTag, "PostCardHelper has probably null or broken value(s).", e);
        }
    }

    /**
     * Loads the matched person's photo first, then builds the whole notification, including its
     * tap action into the card's details, inside onAllImagesLoaded. The outer try covers only the
     * setup done before loadImages returns; inside the callback only the notify call is guarded.
     */
    public void showMatchNotification(MatchCardHelper stackedCardHelper) {
        try {
            final Card card = stackedCardHelper.getCard();

            final ImagesLoaderHelper helper = new ImagesLoaderHelper(context);

            // The Image is always constructed here, so the person's photo is always requested; the
            // URL comes from getPersonPhotoUrl(64) with the option sz=128 added.
            final ImagesLoaderHelper.Image imageAuthorPhoto = new ImagesLoaderHelper.Image(stackedCardHelper.getPerson().getPersonPhotoUrl(64))
                    .setOptions(String.format("sz=%d", 128));

            if (imageAuthorPhoto != null) {
                helper.addImage(imageAuthorPhoto);
            }

            helper.loadImages(new ImagesLoaderCallback() {
                @Override
                public void onImageLoaded(Image image, Bitmap bitmap) {
                    Log.i(NotificationUtils.class.getSimpleName(), "onImageLoaded: " + image.getUrl() + " ( " + image.getSizeText() + " ) ");
                }

                @Override
                public void onAllImagesLoaded(HashMap<Image, Bitmap> images, boolean isAllImagesLoaded) {
                    Log.i(NotificationUtils.class.getSimpleName(), "onAllImagesLoaded: " + isAllImagesLoaded);

                    final String title = context.getString(R.string.match_notification_title);
                    // String.replace swaps every occurrence of the literal token ### PERSON ### in
                    // the template for the person's name; a template without the token is shown
                    // unchanged.
                    final String message = context
                            .getString(R.string.match_notification_text)
                            .replace("### PERSON ###", stackedCardHelper.getPerson().getPersonName());

                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                            .setSmallIcon(R.drawable.ic_action_notifications_done)
                            .setLargeIcon(circleAuthorPicture(images.get(imageAuthorPhoto)))
                            .setContentTitle(title)
                            .setContentText(message)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                            .setPriority(Notification.PRIORITY_LOW)
                            .setAutoCancel(true)
                            .setColor(ThemeManager.getInstance().getTheme().getPrimaryColorFromHue(Theme.Hue.N500).getColor())
                            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

                    final Cards cards = new Cards(card.getBucket(), card);

                    int requestCode = 0;

                    try {
                        // If reading the id throws, the request code stays 0 while the post below
                        // reads the id again and may fail there.
                        requestCode = (int) stackedCardHelper.getCardId();
                    } catch (Exception e) {
                        Log.e(logTag, "MatchCardHelper ID cannot be found, notifications could open wrong.", e);
                    }

                    SharedMemoryUtils sharedMemory = SharedMemoryUtils.createNew();

                    Intent cardsDetailsIntent = new Intent(context, CardsDetailsActivity.class)
                            .putExtra("cards_cached_key", SharedMemoryUtils.SharedMemoryEntry.store(sharedMemory, cards))
                            .putExtra("card_cached_key", SharedMemoryUtils.SharedMemoryEntry.store(sharedMemory, card))
                            .putExtra("opened_from_notification", true)
                            .putExtra("custom_shared_memory", sharedMemory)
                            .putExtra("android.support.PARENT_ACTIVITY", CardsListActivity.class.getName())
                            .putExtra("open_parent_activity", true)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    PendingIntent contentIntent = PendingIntent.getActivity(context, requestCode, cardsDetailsIntent, PendingIntent.FLAG_ONE_SHOT);

                    builder.setContentIntent(contentIntent);

                    try {
                        // Match, success and error notifications all use the card id as id, so a
                        // later one for the same card id replaces the one shown.
                        postNotification((int) stackedCardHelper.getCardId(), builder);
                    } catch (Exception e) {
                        Log.e(this.getClass().getSimpleName(), "CardNotification has probably null or broken value(s).", e);
                    }

                    // Released once the post attempt is over, whether or not it succeeded.
                    helper.release(false);

                }

                @Override
                public void onImageLoadError(Image image, Exception error) {
                    Log.e(NotificationUtils.class.getSimpleName(), "onImageLoadError: " + image.getUrl() + " ( " + image.getSizeText() + " ) ", error);
                }

                private Bitmap circleAuthorPicture(Bitmap originalAuthorPicture) {
                    return (originalAuthorPicture != null)
                            ? BitmapUtils.getCircularBitmap(originalAuthorPicture)
                            : originalAuthorPicture;
                }
            });
        } catch (Exception e) {
            Log.e(logTag, "MatchCardHelper has probably null or broken value(s).", e);
        }
    }

    /**
     * Builds the notification at the last moment and hands it to the manager; a later notify with
     * the same id replaces the shown notification instead of adding another.
     */
    private void postNotification(final int id, final NotificationCompat.Builder notificationBuilder) throws Exception {
        notificationManager.notify(id, notificationBuilder.build());
    }
}
