/*
 * Assembles a card the user wants to post, together with its category's posting configuration and
 * an optional author. It checks whether the card can be posted and serialises it into the post
 * payload. Every constructor makes sure the card has a provider content id, generating a random
 * one when the card lacks it. After the server answers, updateCard merges the returned id and
 * mnemonic into the card or replaces the card. toJson then combines author fields, hashtags from
 * getHashtags(), text blocks and attachments into a single JSON object.
 */
package br.com.lanlelio.smartcanvas.models.cards.helpers;

import br.com.lanlelio.smartcanvas.helpers.AppHelper;
import br.com.lanlelio.smartcanvas.models.cards.Card;
import br.com.lanlelio.smartcanvas.models.cards.Content;
import br.com.lanlelio.smartcanvas.models.cards.Photo;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContent;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContentText;
import br.com.lanlelio.smartcanvas.models.cards.base.collections.BlocksContent;
import br.com.lanlelio.smartcanvas.models.menus.Category;
import br.com.lanlelio.smartcanvas.models.user.User;
import br.com.lanlelio.smartcanvas.utils.GCSUploadImageUtils;
import br.com.lanlelio.smartcanvas.utils.LanguageUtils;
import br.com.lanlelio.smartcanvas.utils.TextUtils;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.RandomStringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class PostCardHelper implements Serializable {
    private static final long serialVersionUID = -3898568653134637447L;

    private final Category.PostCardConfiguration mPostCardConfiguration;
    private final User mUser;
    private Card mCard;

    public PostCardHelper(final Category.PostCardConfiguration postCardConfiguration,
                          final User user, GCSUploadImageUtils.GCSImage cardImage, String cardTitle, String cardContentText) throws Exception {
        this.mPostCardConfiguration = postCardConfiguration;
        // The card is built directly from the user, the uploaded image, the title and the text.
        this.mCard = new Card(user, cardImage, cardTitle, cardContentText);
        this.mUser = user;

        // Generates a 16-character alphanumeric id only when the card has none, so an id the card
        // already carries is kept. The card must be non-null here, because getProviderContentId()
        // dereferences it.
        if (this.getProviderContentId() == null) { this.setProviderContentId(RandomStringUtils.randomAlphanumeric(16)); }
    }

    public PostCardHelper(final Category.PostCardConfiguration postCardConfiguration,
                          final User user,
                          final Card card) {
        this.mPostCardConfiguration = postCardConfiguration;
        this.mCard = card;
        this.mUser = user;

        if (this.getProviderContentId() == null) { this.setProviderContentId(RandomStringUtils.randomAlphanumeric(16)); }
    }

    public PostCardHelper(final Category.PostCardConfiguration postCardConfiguration,
                          final Card card) {
        this.mPostCardConfiguration = postCardConfiguration;
        this.mCard = card;
        // With no user, isReadyToPost() is always false, and toJson() takes the author fields from
        // the card's author instead.
        this.mUser = null;

        if (this.getProviderContentId() == null) { this.setProviderContentId(RandomStringUtils.randomAlphanumeric(16)); }
    }

    public Category.PostCardConfiguration getPostCardConfiguration() {
        return this.mPostCardConfiguration;
    }

    public Card getCard() {
        return this.mCard;
    }

    public long getCardId() {
        return this.mCard.getId();
    }

    public String getProviderContentId() {
        return this.mCard.getProviderContentId();
    }

    public void setProviderContentId(String providerContentId) {
        this.mCard.setProviderContentId(providerContentId);
    }

    public User getUser() {
        return this.mUser;
    }

    /**
     * Requires a card, a user and a configuration. If the configuration demands a photo, only the
     * first Photo block counts. Otherwise either a photo or a non-blank first Content block is
     * enough. For example, a card with no photo and the text "hi" is ready unless a photo is
     * required.
     */
    public boolean isReadyToPost() {
        boolean isReady;

        if (this.mCard != null && this.mUser != null && this.mPostCardConfiguration != null) {
            final Photo photo = mCard.getBlock(Photo.class, 0);
            final Content content = mCard.getBlock(Content.class, 0);
            if (this.mPostCardConfiguration.isPhotoRequired()) {
                isReady = photo != null;
            } else {
                isReady = (photo != null || (content != null && !content.isBlank()));
            }
        } else {
            isReady = false;
        }

        return isReady;
    }

    /**
     * Decides whether toJson() includes the id and the mnemonic.
     */
    public boolean hasCardDefined() {
        return this.mCard != null && this.mCard.isValid();
    }

    public PostCardHelper updateCard(final JSONObject json) throws Exception {
        // A null response discards the card. After that, methods that dereference mCard, such as
        // getCardId(), throw.
        this.mCard = json != null ? this.mCard.updateIdAndMnemonic(json) : null;

        if (this.mCard != null) {
            final Content content = this.mCard.getBlock(Content.class, 0);
            // Fills in a missing summary with the full content, so the card always has a summary
            // after the response is applied.
            if (content != null && content.getSummary() == null) {
                content.setSummary(content.getContent());
            }
        }

        return this;
    }

    public PostCardHelper updateCard(final Card card) throws Exception {
        // A non-null card is merged into the existing card rather than replacing it, so mCard must
        // already be set. A null card discards the current one.
        this.mCard = card != null ? this.mCard.updateCard(card, true) : null;
        return this;
    }

    public JSONObject toJson() throws Exception {
        final JSONObject postCardJson = new JSONObject();

        postCardJson.put("providerId", AppHelper.getProviderId());
        postCardJson.put("languages", new JSONArray(Lists.newArrayList(LanguageUtils.getExistingInstance().detectLocale().parseLanguage())));
        postCardJson.put("region", new JSONArray(Lists.newArrayList(LanguageUtils.getExistingInstance().detectLocale().parseCountry())));
        // The author fields come from the user when there is one, otherwise from the card's
        // author. The same id is sent again as providerUserId below.
        postCardJson.put("authorId", this.mUser != null ? this.mUser.getPersonId() : this.mCard.getAuthor().getId());
        postCardJson.put("authorDisplayName", this.mUser != null ? this.mUser.getDisplayName() : this.mCard.getAuthor().getAuthorDisplayName());
        postCardJson.put("authorImageURL", this.mUser != null ? this.mUser.getPhotoUrl() : this.mCard.getAuthor().getAuthorImageUrl());
        postCardJson.put("providerUserId", this.mUser != null ? this.mUser.getPersonId() : this.mCard.getAuthor().getId());
        postCardJson.put("autoModerated", true);
        postCardJson.put("featured", false);
        // This is the id set or generated in the constructor.
        postCardJson.put("providerContentId", this.getProviderContentId());

        JSONArray hashtagsJson = new JSONArray();

        List<String> hashtags = getHashtags();
        for (final String hashStr : hashtags) {
            hashtagsJson.put(hashStr);
        }

        postCardJson.put("hashtagList", hashtagsJson);

        if (this.mCard != null) {
            final JSONArray attachmentsJson = new JSONArray();
            final BlocksContent blocks = this.mCard.getBlocksContent();
            for (final BlockContent block : blocks) {
                if (block instanceof BlockContentText) {
                    // text blocks are merged into the post itself, the rest become attachments
                    final JSONObject postCardContentJson = block.toPostCardJson();
                    // Copies each key of a text block to the top level of the post. A key that is
                    // already present, including one from an earlier text block, is overwritten,
                    // so the last writer wins.
                    for (Iterator<String> postCardBlockJsonKeys = postCardContentJson.keys(); postCardBlockJsonKeys.hasNext();) {
                        final String key = postCardBlockJsonKeys.next();

                        postCardJson.put(key, postCardContentJson.get(key));
                    }
                } else {
                    final JSONObject postCardAttachmentJson = block.toPostCardJson();
                    attachmentsJson.put(postCardAttachmentJson);
                }
            }

            postCardJson.put("attachments", attachmentsJson);

            // The id and mnemonic are sent only for a card that passes isValid(), so a card with
            // no assigned id does not send them.
            if (this.hasCardDefined()) {
                postCardJson.put("id", this.mCard.getId());
                postCardJson.put("mnemonic", this.mCard.getMnemonic());
            }

            postCardJson.put("feature", false);
        }

        return postCardJson;
    }

    /**
     * Collects hashtags in a fixed order: first the configuration's hashtags, then the card's
     * category names, then the hashtags extracted from the first Content block's text. A duplicate
     * is kept only at its first position, compared by exact string equality. For example,
     * configuration [a], categories [a, b] and text tags [b, c] give [a, b, c]. The configuration
     * must be non-null.
     */
    public List<String> getHashtags() {
        final List<String> hashtags = new ArrayList<>();

        if (this.mPostCardConfiguration.hasHashtags()) {
            for (String hashtag : this.mPostCardConfiguration.getHashtags()) {
                if (!hashtags.contains(hashtag)) {
                    hashtags.add(hashtag);
                }
            }
        }

        if (this.mCard != null) {

            if (this.mCard.hasCategoryNames()) {
                final List<String> cardHashtags = this.mCard.getCategoryNames();
                for (String hashtag : cardHashtags) {
                    if (!hashtags.contains(hashtag)) {
                        hashtags.add(hashtag);
                    }
                }
            }

            final Content content = this.mCard.getBlock(Content.class, 0);
            if (content != null) {
                final List<String> contentHashtags = TextUtils.extractHashtags(content.getContentText());
                for (String hashtag : contentHashtags) {
                    if (!hashtags.contains(hashtag)) {
                        hashtags.add(hashtag);
                    }
                }
            }
        }

        return hashtags;
    }
}
