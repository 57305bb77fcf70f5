/*
 * Parses a push card's JSON once, in the constructor, into final fields and nested value objects:
 * content provider, author with image, community, and attachments with images. All of them are
 * Serializable. Each nested class reads its JSON through the shared string helper. Two formatting
 * methods turn the title and the summary into notification text.
 */
package br.com.lanlelio.smartcanvas.models.notifications;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import br.com.lanlelio.smartcanvas.utils.TextUtils;

/**
 * The push "card" payload:
 * {"id":long, "mnemonic", "title", "summary", "content", "contentProvider":{"id","contentId"},
 * "author":{"id","displayName","image":{"url"}}, "community":{"id","displayName"},
 * "attachments":[{"type":"article|photo|video|drive|...", "images":[{"url"}]}]}.
 * Absent or null keys stay null.
 */
public class CardNotification implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Long mId;
    private final String mMnemonic;
    private final String mTitle;
    private final String mSummary;
    private final String mContent;
    private final ContentProvider mContentProvider;
    private final Author mAuthor;
    private final Community mCommunity;
    /**
     * Never null; it stays empty when the payload has no attachments array.
     */
    private final List<Attachment> mAttachments = new ArrayList<>();

    public CardNotification(JSONObject json) throws Exception {
        // isNull is true both for a missing key and for JSON null. A present id that is not
        // numeric makes getLong throw, and the constructor fails.
        mId = json.isNull("id") ? null : json.getLong("id");
        mMnemonic = string(json, "mnemonic");
        mTitle = string(json, "title");
        mSummary = string(json, "summary");
        mContent = string(json, "content");
        // A present value that is not an object makes getJSONObject throw, which fails the whole
        // constructor; the same holds for author and community.
        mContentProvider = json.isNull("contentProvider") ? null : new ContentProvider(json.getJSONObject("contentProvider"));
        mAuthor = json.isNull("author") ? null : new Author(json.getJSONObject("author"));
        mCommunity = json.isNull("community") ? null : new Community(json.getJSONObject("community"));
        // optJSONArray returns null for a missing or non-array value, and the loop condition
        // checks this on every pass.
        JSONArray attachments = json.optJSONArray("attachments");
        for (int i = 0; attachments != null && i < attachments.length(); i++) {
            // An element that is not an object throws, so one bad attachment rejects the whole
            // card.
            mAttachments.add(new Attachment(attachments.getJSONObject(i)));
        }
    }

    private static String string(JSONObject json, String key) throws Exception {
        // getString also turns non-string values into text; for example, a numeric 42 comes back
        // as "42".
        return json.isNull(key) ? null : json.getString(key);
    }

    public Long getId() {
        return mId;
    }

    public String getMnemonic() {
        return mMnemonic;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSummary() {
        return mSummary;
    }

    public String getContent() {
        return mContent;
    }

    public ContentProvider getContentProvider() {
        return mContentProvider;
    }

    public Author getAuthor() {
        return mAuthor;
    }

    public Community getCommunity() {
        return mCommunity;
    }

    public boolean hasAttachments() {
        return !mAttachments.isEmpty();
    }

    public Attachment getAttachment(int index) {
        // No bounds check: test hasAttachments first, since index 0 on an empty list throws
        // IndexOutOfBoundsException.
        return mAttachments.get(index);
    }

    /**
     * The card title, or the app's name when the card has none.
     */
    public String getFormattedNotificationTitle(Context context) {
        // isNotBlank treats null, "" and whitespace alike; for example, a title of " " falls back
        // to the application label.
        return StringUtils.isNotBlank(mTitle) ? mTitle
                : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * The summary, or else the content, as plain text (markup removed).
     */
    public String getFormattedNotificationText(Context context) {
        // A blank summary falls through to the content even when the content is itself blank. Only
        // a null result gives null.
        String text = StringUtils.isNotBlank(mSummary) ? mSummary : mContent;
        return text != null ? TextUtils.toSpanned(text).toString().trim() : null;
    }

    public static class ContentProvider implements Serializable {
        private static final long serialVersionUID = 1L;

        private final String mId;
        private final String mContentId;

        ContentProvider(JSONObject json) throws Exception {
            mId = string(json, "id");
            mContentId = string(json, "contentId");
        }

        public String getId() {
            return mId;
        }

        public String getContentId() {
            return mContentId;
        }
    }

    public static class Author implements Serializable {
        private static final long serialVersionUID = 1L;

        private final String mId;
        private final String mDisplayName;
        private final Image mImage;

        Author(JSONObject json) throws Exception {
            mId = string(json, "id");
            mDisplayName = string(json, "displayName");
            mImage = json.isNull("image") ? null : new Image(json.getJSONObject("image"));
        }

        public String getId() {
            return mId;
        }

        public String getDisplayName() {
            return mDisplayName;
        }

        public Image getImage() {
            return mImage;
        }

        public String getImageURL() {
            return mImage != null ? mImage.getUrl() : null;
        }
    }

    public static class Community implements Serializable {
        private static final long serialVersionUID = 1L;

        private final String mId;
        private final String mDisplayName;

        Community(JSONObject json) throws Exception {
            mId = string(json, "id");
            mDisplayName = string(json, "displayName");
        }

        public String getId() {
            return mId;
        }

        public String getDisplayName() {
            return mDisplayName;
        }
    }

    public static class Attachment implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * OTHER stands for any type the app has no layout for.
         */
        public enum Type {
            ARTICLE, PHOTO, VIDEO, DRIVE, OTHER
        }

        private final Type mType;
        private final List<Image> mImages = new ArrayList<>();

        Attachment(JSONObject json) throws Exception {
            // OTHER is kept when the type is missing, null or not a known name, such as "gif". In
            // those cases getString or valueOf throws and the catch leaves OTHER.
            Type type = Type.OTHER;
            try {
                // Locale.US keeps upper-casing independent of the device language, so "article"
                // always matches ARTICLE.
                type = Type.valueOf(json.getString("type").toUpperCase(Locale.US));
            } catch (Exception ignored) {
            }
            mType = type;
            JSONArray images = json.optJSONArray("images");
            for (int i = 0; images != null && i < images.length(); i++) {
                mImages.add(new Image(images.getJSONObject(i)));
            }
        }

        public Type getType() {
            return mType;
        }

        public Image getImage(int index) {
            // Same bounds rule as getAttachment; the images list may be empty.
            return mImages.get(index);
        }
    }

    public static class Image implements Serializable {
        private static final long serialVersionUID = 1L;

        private final String mUrl;

        Image(JSONObject json) throws Exception {
            mUrl = string(json, "url");
        }

        public String getUrl() {
            return mUrl;
        }
    }
}
