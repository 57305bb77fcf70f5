/*
 * Holds one comment attached to a card, built either from a JSON object (or its string form) or
 * from a new text plus the current user. updateComment copies fields from another instance into
 * this one and returns this instance. The key fields drive the state checks: isPersisted looks
 * only at the key, and isLocal looks only at the local key. isValid and isOwner gate use by
 * checking the owning card, the body text and the author id.
 */
package br.com.lanlelio.smartcanvas.models.cards;

import br.com.lanlelio.smartcanvas.helpers.DateHelper;
import br.com.lanlelio.smartcanvas.models.cards.base.BaseCardModel;
import br.com.lanlelio.smartcanvas.models.user.User;
import br.com.lanlelio.smartcanvas.utils.TextUtils;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Comment Model Class.
 * <p/>
 */
public class Comment extends BaseCardModel implements Serializable {
    private static final long serialVersionUID = -4461592954652238707L;

    /**
     * Owning card, fixed at construction; isValid depends on it being non-null and valid.
     */
    protected final Card mCard;

    /**
     * Set from the JSON "key"; a non-null value is what isPersisted reports.
     */
    private String mKey;
    /**
     * Never filled from JSON or by updateComment; only setLocalKey changes it, and isLocal reports
     * whether it is non-null.
     */
    private String mLocalKey;
    private long mAuthorId;
    private String mAuthorAvatarUrl;
    private String mAuthorName;
    /**
     * Epoch milliseconds; 0 when the JSON lacks "commentDate".
     */
    private long mDate;
    private String mBody;

    /**
     * Passing null JSON skips all parsing, so every field keeps its default (null or 0).
     */
    public Comment(Card card) throws Exception {
        this(card, (JSONObject) null);
    }

    /**
     * The string is parsed into a JSONObject first, so malformed JSON throws before any field is
     * set.
     */
    public Comment(Card card, String commentJsonStr) throws Exception {
        this(card, new JSONObject(commentJsonStr));
    }

    public Comment(Card card, JSONObject commentJson) throws Exception {
        mCard = card;

        // Each key is read only when present and not JSON null, so a missing field keeps its
        // default rather than throwing.
        if (commentJson != null) {
            // JSON Format
            if (!commentJson.isNull("body")) {
                // The body is run through markup escaping on the JSON path; the user-text
                // constructor stores its text unescaped.
                this.setBody(TextUtils.escapeMarkup(commentJson.getString("body")));
            }
            if (!commentJson.isNull("key")) {
                this.setKey(commentJson.getString("key"));
            }
            if (!commentJson.isNull("commentDate")) {
                this.setDate(commentJson.getLong("commentDate"));
            }
            if (!commentJson.isNull("authorId")) {
                this.setAuthorId(commentJson.getLong("authorId"));
            }
            if (!commentJson.isNull("authorName")) {
                this.setAuthorName(commentJson.getString("authorName"));
            }
            if (!commentJson.isNull("authorAvatarUrl")) {
                this.setAuthorAvatarUrl(commentJson.getString("authorAvatarUrl"));
            }
        }
    }

    public Comment(Card card, String comment, User user) throws Exception {
        mCard = card;

        // Author Info
        mAuthorId = Long.valueOf(user.getAuthUser().getPersonId());
        mAuthorAvatarUrl = user.getPhotoUrl();
        mAuthorName = user.getDisplayName();

        // Other Info
        mDate = System.currentTimeMillis();
        mBody = comment;
    }

    /**
     * Overwrites key, author, date and body from the other comment but keeps this instance's card
     * and local key, then returns this for chaining.
     */
    public Comment updateComment(Comment comment) {
        this.mKey = comment.mKey;

        // Author Info
        this.mAuthorId = comment.mAuthorId;
        this.mAuthorAvatarUrl = comment.mAuthorAvatarUrl;
        this.mAuthorName = comment.mAuthorName;

        // Other Info
        this.mDate = comment.getDate();
        this.mBody = comment.mBody;

        return this;
    }

    public Card getCard() {
        return this.mCard;
    }

    public String getBody() {
        return mBody;
    }

    public void setBody(String body) {
        this.mBody = body;
    }

    public String getKey() {
        return mKey;
    }

    public void setKey(String key) {
        this.mKey = key;
    }

    public String getLocalKey() {
        return mLocalKey;
    }

    public void setLocalKey(String localKey) {
        this.mLocalKey = localKey;
    }

    public long getDate() {
        return mDate;
    }

    public void setDate(long date) {
        this.mDate = date;
    }

    public long getAuthorId() {
        return mAuthorId;
    }

    public void setAuthorId(long authorId) {
        this.mAuthorId = authorId;
    }

    public String getAuthorName() {
        return mAuthorName;
    }

    public void setAuthorName(String authorName) {
        this.mAuthorName = authorName;
    }

    public String getAuthorAvatarUrl() {
        return mAuthorAvatarUrl;
    }

    public void setAuthorAvatarUrl(String authorAvatarUrl) {
        this.mAuthorAvatarUrl = authorAvatarUrl;
    }

    /**
     * Formats the date in the LONG style for the default time zone; returns null if formatting
     * throws.
     */
    public String getFormattedCommentDate() {
        String commentDate = null;
        try {
            commentDate = DateHelper.formatDate(this.mDate, DateFormat.LONG, TimeZone.getDefault());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return commentDate;
    }

    public boolean isValid() {
        // A blank body (null, empty or only whitespace) makes the comment invalid even when the
        // card is fine.
        return (this.mCard != null && this.mCard.isValid() && !StringUtils.isBlank(this.mBody));
    }

    public boolean isPersisted() {
        return (mKey != null);
    }

    public boolean isLocal() {
        return (mLocalKey != null);
    }

    public boolean isOwner(User user) {
        // Compares the user's person id with the boxed author id using equals; a null user is
        // never the owner.
        return (user != null ? user.getPersonId().equals(Long.valueOf(this.getAuthorId())) : false);
    }
}
