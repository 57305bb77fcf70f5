/*
 * Uses the application context for resource look-ups: action bar height, raw asset text, the
 * bucket name table, placeholder images for card content, and android.resource URIs built from
 * names or ids. One instance is kept in a static field. init replaces it, getOrCreateInstance
 * creates it on first use, and getInstance returns whatever is stored, which is null until one of
 * the other two has run.
 */
package br.com.lanlelio.smartcanvas.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.util.TypedValue;

import br.com.lanlelio.smartcanvas.gcpnext.R;
import br.com.lanlelio.smartcanvas.models.cards.Drive;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContent;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Resource utilities.
 */
public class ResourceUtils {

    private static ResourceUtils instance;

    private final Context context;

    private ResourceUtils(Context context) {
        // Holding the application context keeps the long-lived singleton from referencing the
        // activity passed in.
        this.context = context.getApplicationContext();
    }

    /**
     * Call this method once on your Application's {@code onCreate()} to initialize the instance.
     *
     * @param context Any given Android Context.
     */
    public static void init(Context context) {
        // Each call builds a new instance and replaces any instance getOrCreateInstance already
        // created.
        instance = new ResourceUtils(context);
    }

    /**
     * Gets the global single instance, creating it if needed.
     *
     * @param context Any given Android Context.
     * @return The instance.
     */
    public static ResourceUtils getOrCreateInstance(Context context) {
        if (instance == null) {
            instance = new ResourceUtils(context);
        }
        return instance;
    }

    public static ResourceUtils getInstance() {
        return instance;
    }

    public int getActionBarHeight() {
        TypedValue typedValue = new TypedValue();
        // Resolves the theme's actionBarSize attribute, following references, then converts it to
        // pixels with WindowUtils' display metrics. The cast drops the fraction: for example, 56dp
        // at density 1.33 gives 74.48 pixels, returned as 74.
        context.getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true);
        return (int) typedValue.getDimension(
                WindowUtils.getInstance(context).getDisplayMetrics());
    }

    public String readAsset(String assetFileName) {
        AssetManager am = context.getAssets();

        InputStream is;
        String contents = null;
        try {
            is = am.open(assetFileName);
            // The buffer is sized from available(), and the bytes are decoded with the platform
            // default charset. On IOException the method logs and returns null.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();

            contents = new String(buffer);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return contents;
    }

    /*
        Bucket Names Helper
     */

    public HashMap<String, String> getBucketNames() {
        HashMap<String, String> bucketNames = new HashMap<>();
        String[] bucketsArray = context.getResources().getStringArray(R.array.buckets);

        //
        // Put all to a common cache
        //
        for (String bucketName : bucketsArray) {
            // Each array item has the form name or name:value. "a:b" maps a to b. "a" maps a to
            // null, and so does "a:b:c", because its split yields three parts. A later item with
            // the same name replaces an earlier one.
            String[] bucketNameArray = bucketName.split(":");
            String bucketMainName = bucketNameArray[0];
            bucketNames.put(bucketMainName, (bucketNameArray.length == 2 ? bucketNameArray[1] : null));
        }
        return bucketNames;
    }

    /**
     * Chooses a placeholder URL by content category, then for attachments by block type, then for
     * Drive by document type. It returns null for null content, for Text, for categories without a
     * case here such as Event and Person, and for attachment types outside the listed ones.
     */
    public String getPlaceholderUrl(BlockContent content) {
        String result = null;

        if (content != null) {
            switch (content.getContentBlockType().getCategory()) {

                case Image:
                    result = context.getString(R.string.url_placeholder_image);
                    break;

                case Attachment:
                    switch (content.getContentBlockType()) {
                        case Article:
                        case Youtube:
                        case Vimeo:
                        case Tableau:
                        case Iframe:
                            result = context.getString(R.string.url_placeholder_image);
                            break;

                        case Drive:
                            // The cast requires that content with the Drive block type is a Drive
                            // object; any other class throws ClassCastException here.
                            Drive contentDrive = (Drive) content;
                            switch (contentDrive.getDocumentType()) {

                                case Drawing:
                                    result = context.getString(R.string.url_placeholder_drive_drawing);
                                    break;

                                case Document:
                                    result = context.getString(R.string.url_placeholder_drive_document);
                                    break;

                                case Presentation:
                                    result = context.getString(R.string.url_placeholder_drive_presentation);
                                    break;

                                case Spreadsheet:
                                    result = context.getString(R.string.url_placeholder_drive_spreadsheet);
                                    break;

                                case File:
                                    result = context.getString(R.string.url_placeholder_drive_file);
                                    break;

                                case Form:
                                    result = context.getString(R.string.url_placeholder_drive_form);
                                    break;

                                case Site:
                                    result = context.getString(R.string.url_placeholder_drive_site);
                                    break;

                                // Drive document types without their own placeholder fall back to
                                // the generic image URL.
                                default:
                                    result = context.getString(R.string.url_placeholder_image);
                                    break;
                            }
                            break;
                    }
                    break;

                case Text:
                    result = null;
                    break;

            }
        }

        return result;
    }

    /**
     * Follows the same decision tree as getPlaceholderUrl but returns drawable ids, and Event and
     * Person also get the person cover. A result of -1 means null content or an attachment type
     * that is not listed. A result of 0 means Text or any other category, that is, no placeholder.
     */
    public int getPlaceholderResId(BlockContent content) {
        int result = -1;

        if (content != null) {
            switch (content.getContentBlockType().getCategory()) {

                case Image:
                    result = R.drawable.placeholder_default;
                    break;

                case Attachment:
                    switch (content.getContentBlockType()) {
                        case Article:
                        case Youtube:
                        case Vimeo:
                        case Tableau:
                        case Iframe:
                            result = R.drawable.placeholder_default;
                            break;

                        case Drive:
                            Drive contentDrive = (Drive) content;
                            switch (contentDrive.getDocumentType()) {

                                case Drawing:
                                    result = R.drawable.placeholder_drawing;
                                    break;

                                case Document:
                                    result = R.drawable.placeholder_document;
                                    break;

                                case Presentation:
                                    result = R.drawable.placeholder_presentation;
                                    break;

                                case Spreadsheet:
                                    result = R.drawable.placeholder_spreadsheet;
                                    break;

                                case File:
                                    result = R.drawable.placeholder_file;
                                    break;

                                case Form:
                                    result = R.drawable.placeholder_form;
                                    break;

                                case Site:
                                    result = R.drawable.placeholder_site;
                                    break;

                                default:
                                    result = R.drawable.placeholder_default;
                                    break;
                            }
                            break;
                    }
                    break;

                case Event:
                case Person:
                    result = R.drawable.ic_placeholder_person_cover;
                    break;

                case Text:
                default:
                    result = 0;
                    break;
            }
        }

        return result;
    }

    /**
     * A convenience method to get a resource res URI by name
     */
    public Uri getResourceUri(String sourceName, String drawableName) {
        // A name that matches nothing yields id 0, and building a URI from that id fails in
        // getUriForResource.
        int drawableId = getResourceId(sourceName, drawableName);
        return getUriForResource(drawableId);
    }

    public Uri getUriForResource(int resId) {
        Context context = getContext();
        // Joins the package name, type name and entry name of the id with slashes after the
        // android.resource scheme. An id the resources do not know, such as 0, makes these getters
        // throw Resources.NotFoundException.
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
                context.getResources().getResourcePackageName(resId) + '/' +
                context.getResources().getResourceTypeName(resId) + '/' +
                context.getResources().getResourceEntryName(resId));
    }

    public int getResourceId(String sourceName, String drawableName) {
        // sourceName is passed as the resource name and drawableName as the resource type, and the
        // search runs in the app's own package; for example, ("icon", "drawable") finds the
        // drawable named icon.
        return findResourceId(sourceName, drawableName, context.getPackageName());
    }

    /**
     * Finds a drawable ID based on it's name.
     *
     * @param drawableName Name of the drawable.
     * @param packageName  Package to search.
     * @return Drawable ID (0 if none is found, -1 on error).
     */
    public int findResourceId(String drawableName, String resourceName, String packageName) {
        int foundId;
        try {
            // The first argument is the resource name and the second its type. getIdentifier
            // returns 0 when nothing matches, so -1 appears only when the lookup throws.
            foundId = context.getResources().getIdentifier(drawableName, resourceName, packageName);
        } catch (Exception e) {
            //noinspection MagicNumber
            foundId = -1;
            e.printStackTrace();
        }
        return foundId;
    }

    public Context getContext() {
        return context;
    }

}
