package br.com.lanlelio.smartcanvas.models.cards;

import android.net.Uri;

import br.com.lanlelio.smartcanvas.helpers.AppHelper;
import br.com.lanlelio.smartcanvas.models.cards.base.BaseCardModel;
import br.com.lanlelio.smartcanvas.models.cards.base.Block;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContent;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContentText;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockInfo;
import br.com.lanlelio.smartcanvas.models.cards.base.collections.Blocks;
import br.com.lanlelio.smartcanvas.models.cards.base.collections.BlocksContent;
import br.com.lanlelio.smartcanvas.models.cards.base.collections.BlocksInfo;
import br.com.lanlelio.smartcanvas.models.cards.collections.Comments;
import br.com.lanlelio.smartcanvas.models.menus.Category;
import br.com.lanlelio.smartcanvas.models.notifications.CardNotification;
import br.com.lanlelio.smartcanvas.models.user.User;
import br.com.lanlelio.smartcanvas.utils.GCSUploadImageUtils;
import br.com.lanlelio.smartcanvas.utils.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.RandomStringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Card model composed of "Blocks": the BlocksInfo and BlocksContent subsets are derived from them on demand.
 * <p/>
 * The filterAndFormatCard is a utility method to prepare the Card for presentation.
 */
public class Card extends BaseCardModel implements Serializable {

    /**
     * Changing this value stops previously serialized cards from being deserialized.
     */
    private static final long serialVersionUID = 3347276893743800581L;
    /**
     * Marker id for cards that exist only locally. updateCard never copies it from another card.
     */
    private static final int LOCAL_CARD_ID = -1;
    private long mId;
    private long mAuthorId;
    private String mProviderId;
    private String mProviderContentId;
    private String mMnemonic;
    private List<String> mCategoryNames;
    private long mCreateDate;
    private long mUpdateDate;
    private boolean mFeature;
    private int mRecommendationRequestId;
    private Blocks mBlocks; // composition
    private BlocksInfo mBlocksInfo; // dynamic subset materialized by demand
    private BlocksContent mBlocksContent; // dynamic subset
    private Bucket mRelatedCards;
    protected Bucket mBucket;

    public Card() {
        super();
        mBucket = new Bucket();
    }

    public Card(Bucket bucket) {
        super();
        mBucket = bucket;
    }

    /**
     * Copies the given card; a null card leaves an empty instance.
     *
     * @param card The original card
     */
    public Card(Card card) throws Exception {
        super();
        if (card != null) {
            mBucket = card.getBucket();
            mId = card.getId();
            // Blocks must exist before updateCard, because its block step calls updateBlocks on
            // this card's Blocks. If the source card is invalid, the copy keeps only its bucket,
            // its id and an empty Blocks.
            createBlocks();
            updateCard(card, true);
        }
    }

    public Card(Bucket bucket, String cardJsonStr) throws Exception {
        this(bucket, new JSONObject(cardJsonStr));
        mBucket = bucket;
    }

    public Card( Bucket bucket, JSONObject cardJson ) throws Exception {
        // isNull is true both for absent keys and JSON null, so either leaves the field at its
        // default (0, null or false).
        if ( !cardJson.isNull("id") ) setId(cardJson.getLong("id"));
        if ( !cardJson.isNull("mnemonic") ) setMnemonic(cardJson.getString("mnemonic"));
        if ( !cardJson.isNull("authorId") ) setAuthorId(cardJson.getLong("authorId"));
        if ( !cardJson.isNull("providerId") ) setProviderId(cardJson.getString("providerId"));
        if ( !cardJson.isNull("providerContentId") ) setProviderContentId(cardJson.getString("providerContentId"));
        if ( !cardJson.isNull("createDate") ) setCreateDate(cardJson.getInt("createDate"));
        if ( !cardJson.isNull("updateData") ) setUpdateDate(cardJson.getInt("updateData"));
        if ( !cardJson.isNull("feature") ) setFeature(cardJson.getBoolean("feature"));
        if ( !cardJson.isNull("recommendationRequestId") ) setRecommendationRequestId(cardJson.getInt("recommendationRequestId"));
        if ( !cardJson.isNull("categoryNames") ) {
            JSONArray categoryNamesJsonArray = cardJson.getJSONArray("categoryNames");
            mCategoryNames = new ArrayList<String>(categoryNamesJsonArray.length());
            for ( int i = 0 ; i < categoryNamesJsonArray.length() ; i++ ) {
                String categoryName = categoryNamesJsonArray.getString(i);
                mCategoryNames.add(categoryName);
            }
        }
        if ( !cardJson.isNull("blocks") ) setBlocks(new Blocks<Block>(this, cardJson.getJSONArray("blocks")));
        // extend the blocks with the "customFields" JSONObject of the extended data
        final JSONObject jsonExtendedData = cardJson.optJSONObject("jsonExtendedData");
        // Extension needs parsed blocks and a "type" entry. Once "type" is present, "customFields"
        // must also be an object, or getJSONObject throws and construction fails.
        if ( getBlocks() != null && jsonExtendedData != null && jsonExtendedData.has("type") ) {
            getBlocks().extendBlocks(jsonExtendedData.getJSONObject("customFields"), jsonExtendedData.getString("type"));
        }
        mBucket = bucket;
    }

    public Card( CardNotification cardNotification ) throws Exception {
        this( new Bucket(), cardNotification );
        // A card built without a bucket gets a new one and registers itself in it.
        getBucket().addCard(this);
    }

    public Card( Bucket bucket, CardNotification cardNotification ) throws Exception {
        setMnemonic(cardNotification.getMnemonic());
        setId(cardNotification.getId());
        setProviderId(cardNotification.getContentProvider().getId());
        setProviderContentId(cardNotification.getContentProvider().getContentId());
        // fill blocks
        createBlocks();
        // add author block
        Author author = new Author(this);
        CardNotification.Author authorNotification = cardNotification.getAuthor();
        long authorId = 0;
        // The notification carries the author id as a string. Missing or non-numeric values fall
        // back to 0, e.g. "12" gives 12 and "x12" gives 0.
        if ( authorNotification != null && authorNotification.getId() != null ) {
            try {
                authorId = Long.parseLong(authorNotification.getId());
            } catch ( NumberFormatException e ) {
                authorId = 0;
            }
        }
        setAuthorId(authorId);
        author.setId(getAuthorId());
        if ( authorNotification != null ) {
            author.setAuthorDisplayName(authorNotification.getDisplayName());
            author.setAuthorImageUrl(authorNotification.getImageURL());
        }
        addBlock(author);
        // add source block
        Source source = new Source(this);
        CardNotification.Community sourceNotification = cardNotification.getCommunity();
        source.setCommunity(sourceNotification.getId());
        source.setCommunityDisplayName(sourceNotification.getDisplayName());
        addBlock(source);
        // add main content block
        Content content = new Content(this);
        content.setTitle(cardNotification.getTitle());
        content.setSummary(cardNotification.getSummary());
        content.setContent(cardNotification.getContent());
        addBlock(content);
        mBucket = bucket;
    }

    /**
     * Create a local temporary Card joining all the data. After being sent it is updated by updateIdAndMnemonic.
     *
     * @param cardImage The image object hold in memory in a GCS specific object
     * @param cardTitle The text title sent by the user to be transformed
     * @param cardText The content text
     */
    public Card( User user, GCSUploadImageUtils.GCSImage cardImage, String cardTitle, String cardText ) throws Exception {
        // Title and text go through the same TextUtils transforms that updateCard applies to
        // edited data. Created and edited cards therefore store text the same way.
        this(new Bucket(), user, cardImage, TextUtils.flattenNewlines(cardTitle), TextUtils.newlinesToBr(cardText));
    }

    /**
     * Create a local temporary Card joining all the data. After being sent it is updated by updateIdAndMnemonic.
     *
     * @param cardImage The image object hold in memory in a GCS specific object
     * @param cardTitle The text title
     * @param cardText The content text
     */
    public Card( Bucket bucket, User user, GCSUploadImageUtils.GCSImage cardImage, String cardTitle, String cardText ) throws Exception {
        // cardImage can be null
        setProviderContentId(RandomStringUtils.randomAlphanumeric(16));
        // fill blocks
        createBlocks();
        // add author block
        Author author = new Author(this);
        // Id and mnemonic are never set here, so the card stays invalid (id 0, null mnemonic)
        // until updateIdAndMnemonic. With a null user, the author block is still added, just
        // without data.
        if ( user != null ) {
            author.setId(user.getPersonId());
            author.setAuthorDisplayName(user.getDisplayName());
            author.setAuthorImageUrl(user.getPhotoUrl());
        }
        addBlock(author);
        setAuthorId(author.getId());
        // add image block
        if ( cardImage != null ) {
            Photo photo = new Photo(this);
            photo.setImageUrl(cardImage.getMediaLink());
            photo.setImageType(cardImage.getContentType());
            addBlock(photo);
        }
        // add main content block
        Content content = new Content(this);
        content.setTitle(cardTitle);
        content.setContent(cardText);
        content.setSummary(null);
        addBlock(content);
        mBucket = bucket;
    }

    /**
     * Create a local Card holding the person data of a user.
     *
     * @param user The user of the Application launching this card. The parent bucket is left NULL.
     */
    public Card( User user ) throws Exception {
        setMnemonic(user.getMnemonic());
        // The local id marks this as a card that exists only on the device; see isLocal.
        setId(LOCAL_CARD_ID);
        // The provider id here is the user's class name, so isEditable's provider test never
        // passes.
        setProviderId(user.getClass().getName());
        // fill blocks
        createBlocks();
        // add person block
        Person person = new Person(this);
        person.setEmail(user.getEmail());
        person.setName(user.getDisplayName());
        person.setImageUrl(user.getPhotoUrl());
        person.setCoverImageUrl(user.getCover());
        for ( String tag : user.getAuthUser().getTags() ) person.addTrack(Person.PersonTrack.getTrackByName(tag));
        addBlock(person);
        // This card has no parent bucket; callers of getBucket must handle null.
        mBucket = null;
    }

    public Card parsePersonFromCoCastWS( JSONObject cardJson, String personTag ) throws Exception {
        // With a tag, the person data is read from the object nested under that key. Without a
        // tag, it is read from cardJson itself.
        if ( personTag != null ) cardJson = cardJson.getJSONObject(personTag);
        setMnemonic(cardJson.getString("alias"));
        // The person has no server id; like Card(User), it is marked as a local card.
        setId(LOCAL_CARD_ID);
        // fill blocks
        createBlocks();
        // add person block
        Person person = new Person(this).parsePersonFromCoCastWS(cardJson);
        addBlock(person);
        return this;
    }

    /**
     * Update the data from another card.
     * <p/>
     * Any field that was not defined in the sent card will be ignored (important for cloned cards).
     * <p/>
     * Invalid sent cards will be ignored.
     *
     * @param newCard The updated Card to be set. Any not defined related models won't be updated.
     * @param updateBlocks Whether the blocks are updated from the sent card.
     */
    public Card updateCard( Card newCard, boolean updateBlocks ) throws Exception {
        if ( newCard != null && newCard != this && newCard.isValid() ) {
            setDeleted(newCard.isDeleted());
            // Each field is copied only when it differs from its "not set" value: id -1 (the local
            // marker), null strings, author id 0, negative dates and request id 0. A create date
            // of 0 is still copied. Deleted and feature flags are always copied.
            if ( newCard.getId() != -1 ) setId(newCard.getId());
            if ( newCard.getMnemonic() != null ) setMnemonic(newCard.getMnemonic());
            if ( newCard.getAuthorId() != 0 ) setAuthorId(newCard.getAuthorId());
            if ( newCard.getProviderId() != null ) setProviderId(newCard.getProviderId());
            if ( newCard.getProviderContentId() != null ) setProviderContentId(newCard.getProviderContentId());
            // The list reference is shared with newCard, not copied. Later changes to either list
            // show in both cards.
            if ( newCard.getCategoryNames() != null ) setCategoryNames(newCard.mCategoryNames);
            if ( newCard.getCreateDate() >= 0 ) setCreateDate(newCard.getCreateDate());
            if ( newCard.getUpdateDate() >= 0 ) setUpdateDate(newCard.getUpdateDate());
            if ( newCard.getRecommendationRequestId() != 0 ) setRecommendationRequestId(newCard.getRecommendationRequestId());
            // blocks
            if ( updateBlocks && newCard.getBlocks() != null ) getBlocks().updateBlocks(newCard.getBlocks(), false);
            // Related cards and comments are also taken by reference from newCard.
            if ( newCard.getRelatedCards() != null ) setRelatedCards(newCard.getRelatedCards());
            if ( newCard.getComments() != null ) setComments(newCard.getComments(), true);
            setFeature(newCard.isFeature());
        }
        return this;
    }

    /**
     * Update the photo and content blocks of this card with edited data.
     *
     * @param cardImage The new image, or null to remove the photo content.
     * @param cardTitle The edited text title sent by the user to be transformed.
     * @param cardText The edited text content sent by the user to be transformed.
     */
    public Card updateCard( GCSUploadImageUtils.GCSImage cardImage, String cardTitle, String cardText ) throws Exception {
        Photo photo = this.getBlock(Photo.class, 0);
        // A missing Photo block is added first. With a null image it is removed again right after,
        // so the card ends up with no Photo block.
        if ( photo == null ) {
            photo = new Photo(this);
            this.addBlock(photo);
        }
        if ( cardImage == null ) {
            this.removeBlockContent(photo); // no image then no photo content.
        } else {
            photo.setImageUrl(cardImage.getMediaLink());
            photo.setImageType(cardImage.getContentType());
        }
        // update main content block
        Content content = this.getBlock(Content.class, 0);
        if ( content == null ) {
            content = new Content(this);
            this.addBlock(content);
        }
        content.setTitle(TextUtils.flattenNewlines(cardTitle));
        content.setContent(TextUtils.newlinesToBr(cardText));
        content.setSummary(null);
        return this;
    }

    /**
     * Updates a local temporary Card with the identifying data returned after it was sent.
     *
     * @param postCardJson The JSON of the sent Card
     */
    public Card updateIdAndMnemonic( JSONObject postCardJson ) throws Exception {
        // A missing "id" gives 0, which leaves the card invalid. Provider id falls back to the
        // app's provider id. Provider content id and feature flag keep their current values when
        // absent. The feature key read here is "isFeatured", not the "feature" key the JSON
        // constructor reads.
        setId(postCardJson.optLong("id"));
        setMnemonic(postCardJson.optString("mnemonic"));
        setProviderId(postCardJson.optString("providerId", AppHelper.getProviderId()));
        setProviderContentId(postCardJson.optString("providerContentId", getProviderContentId()));
        setFeature(postCardJson.optBoolean("isFeatured", isFeature()));
        return this;
    }

    public Card loadCard() {
        return this.loadCard(new Bucket(), new Comments(this));
    }

    public Card loadCard( Bucket relatedCards, Comments comments ) {
        setRelatedCards(relatedCards);
        setComments(comments, true);
        return this;
    }

    public Card unloadCard() {
        // Setting the comments to null also clears the last comment.
        setRelatedCards(null);
        setComments(null, true);
        return this;
    }

    public Bucket getBucket() {
        return mBucket;
    }

    public Card setBucket( Bucket bucket ) {
        mBucket = bucket;
        return this;
    }

    public long getId() {
        return mId;
    }

    public void setId( long id ) {
        this.mId = id;
    }

    public long getAuthorId() {
        return mAuthorId;
    }

    public void setAuthorId( long authorId ) {
        this.mAuthorId = authorId;
    }

    public String getProviderId() {
        return mProviderId;
    }

    public void setProviderId( String providerId ) {
        this.mProviderId = providerId;
    }

    public String getProviderContentId() {
        return mProviderContentId;
    }

    public void setProviderContentId( String providerContentId ) {
        this.mProviderContentId = providerContentId;
    }

    public String getMnemonic() {
        return mMnemonic;
    }

    public void setMnemonic( String mnemonicUrl ) {
        this.mMnemonic = mnemonicUrl;
    }

    public boolean hasCategoryNames() {
        return mCategoryNames != null;
    }

    public List<String> getCategoryNames() {
        return mCategoryNames;
    }

    public void setCategoryNames( List<String> categories ) {
        this.mCategoryNames = categories;
    }

    public long getCreateDate() {
        return mCreateDate;
    }

    public void setCreateDate( long createDate ) {
        this.mCreateDate = createDate;
    }

    public long getUpdateDate() {
        return mUpdateDate;
    }

    public void setUpdateDate( long updateDate ) {
        this.mUpdateDate = updateDate;
    }

    public boolean isFeature() {
        return mFeature;
    }

    public void setFeature( boolean feature ) {
        this.mFeature = feature;
    }

    public int getRecommendationRequestId() {
        return mRecommendationRequestId;
    }

    public void setRecommendationRequestId( int recommendationRequestId ) {
        this.mRecommendationRequestId = recommendationRequestId;
    }

    /**
     * Overwrite the Card comments and optionally update the last comment.
     *
     * @param comments The comments array to replace the ones held in this card's Blocks.
     * @param updateLastComment Whether to update the last comment using the given param.
     */
    public void setComments( Comments comments, boolean updateLastComment ) {
        // Blocks are created on demand, so the comment setters work on a card that never called
        // createBlocks.
        if ( mBlocks == null ) this.mBlocks = new Blocks<Block>(this);
        this.mBlocks.setComments(comments);
        // A null or empty collection can leave the last comment null.
        if (updateLastComment) setLastComment(comments != null ? comments.getMostRecent() : null);
    }

    public Comments getComments() {
        return this.mBlocks != null ? this.mBlocks.getComments() : null;
    }

    /**
     * Update the Card comments and optionally the last comment.
     *
     * @param comments The comments array to update the ones held in this card's Blocks.
     * @param updateLastComment Whether to update the last comment using the given param.
     */
    public void updateComments( Comments comments, boolean updateLastComment ) {
        if ( mBlocks == null ) this.mBlocks = new Blocks<Block>(this);
        this.mBlocks.updateComments(comments);
        if (updateLastComment) setLastComment(comments != null ? comments.getMostRecent() : null);
    }

    /**
     * Add a new comment in the card and count it in the user activity.
     *
     * @param comment The comment object, added or not, but mainly used to set the last comment.
     */
    public void addComment( Comment comment ) {
        if ( comment != null ) {
            boolean added = false;
            Comments comments = this.getComments();
            if ( comments != null ) {
                // A comment already present is not added twice. It is still passed on below so the
                // last-comment reference gets refreshed.
                if ( !comments.contains(comment) ) {
                    comments.add(comments.size(), comment);
                    added = true;
                }
            } else {
                comments = new Comments(this, comment);
                added = true;
            }
            // This always runs, even when nothing was added, so the last comment always reflects
            // the current collection.
            this.setComments(comments, true); // update thereafter
            // The user activity count moves only for a comment that was actually added. Repeating
            // the same comment does not inflate it.
            if ( added ) {
                UserActivity userActivity = this.getUserActivity();
                userActivity.addComment();
            }
        }
    }

    /**
     * Remove a comment if it is contained in this card's comments.
     *
     * @param comment The comment to remove.
     */
    public void removeComment( Comment comment ) {
        if ( comment != null ) {
            boolean removed = false;
            Comments comments = this.getComments();
            if ( comments != null && comments.contains(comment) ) {
                removed = comments.remove(comment);
            }
            // This runs even when nothing was removed. If the card has no comments, the last
            // comment is cleared.
            this.setComments(comments, true); // update thereafter
            if ( removed ) {
                UserActivity userActivity = this.getUserActivity();
                userActivity.removeComment();
            }
        }
    }

    /**
     * @return the last comment held in the Blocks, or NULL if there are no Blocks.
     */
    public Comment getLastComment() {
        return this.mBlocks != null ? this.mBlocks.getLastComment() : null;
    }

    /**
     * Set the last comment reference.
     *
     * @param lastComment The comment to be set as the last one.
     */
    public void setLastComment( Comment lastComment ) {
        if ( mBlocks == null ) this.mBlocks = new Blocks<Block>(this);
        this.mBlocks.setLastComment(lastComment);
    }

    public void createBlocks() {
        // Any existing blocks, comments and last comment held in them are discarded.
        setBlocks(new Blocks<Block>(this)); // just a facility for composition creation
    }

    /**
     * @return Blocks THE REFERENCE to the composed card blocks collection.
     */
    public Blocks getBlocks() {
        return this.mBlocks;
    }

    public void setBlocks( Blocks blocks ) {
        this.mBlocks = blocks;
    }

    public void addBlock( Block block ) {
        // Without createBlocks, or an earlier setBlocks, the block is silently dropped.
        if ( mBlocks != null ) this.mBlocks.add(block);
    }

    public void addBlocks( Blocks blocks ) {
        if ( mBlocks != null ) this.mBlocks.addAll(blocks);
    }

    /**
     * The sorted subset is cached and rebuilt only when the Blocks modification version changes.
     */
    public BlocksInfo getBlocksInfo() {
        // BlocksInfo is rebuilt and re-sorted only when it is missing or its modification version
        // no longer matches mBlocks. Any change to mBlocks therefore shows up on the next call.
        // With no blocks this returns null, or the stale cached subset if one was built earlier.
        if ( mBlocks != null && (mBlocksInfo == null || !mBlocksInfo.isSameModificationVersion(mBlocks)) ) {
            mBlocksInfo = new BlocksInfo(this, mBlocks).sort();
        }
        return mBlocksInfo;
    }

    /**
     * The sorted subset is cached and rebuilt only when the Blocks modification version changes.
     */
    public BlocksContent getBlocksContent() {
        if ( mBlocks != null && (mBlocksContent == null || !mBlocksContent.isSameModificationVersion(mBlocks)) ) {
            mBlocksContent = new BlocksContent(this, mBlocks).sort();
        }
        return mBlocksContent;
    }

    public int getBlocksSize() {
        // -1 means there is no Blocks collection at all, as opposed to 0 for an empty one. The two
        // size methods below follow the same rule.
        return mBlocks != null ? mBlocks.size() : -1;
    }

    public int getBlocksInfoSize() {
        BlocksInfo blocksInfo = getBlocksInfo();
        return blocksInfo != null ? blocksInfo.size() : -1;
    }

    public int getBlocksContentSize() {
        BlocksContent blocksContent = getBlocksContent();
        return blocksContent != null ? blocksContent.size() : -1;
    }

    public Bucket getRelatedCards() {
        return this.mRelatedCards;
    }

    public void setRelatedCards( Bucket relatedCards ) {
        this.mRelatedCards = relatedCards;
    }

    /**
     * Replaces the related cards with an empty bucket.
     */
    public void clearRelatedCards() {
        // Unlike unloadCard, this keeps a non-null bucket, so isLoaded is unaffected.
        this.mRelatedCards = new Bucket();
    }

    /**
     * Generate the Card sharing URL by using mnemonic.
     */
    public String getShareUrl() {
        // Both the share base and the mnemonic go in unencoded, so they must already be valid for
        // a URI. The result is scheme http, the share base as authority, then the path card/
        // followed by the mnemonic.
        Uri.Builder builder = new Uri.Builder()
                .scheme("http")
                .encodedAuthority(AppHelper.getShareBaseUrl())
                .appendEncodedPath("card")
                .appendEncodedPath(getMnemonic());
        Uri uri = builder.build();
        return uri.toString();
    }

    public boolean isLocal() {
        return mId == LOCAL_CARD_ID;
    }

    /**
     * The loaded card must have collections not null giving trust to getter methods.
     */
    public boolean isLoaded() {
        // loadCard makes this true for a valid card; unloadCard makes it false.
        return this.isValid() && mRelatedCards != null && getComments() != null;
    }

    /**
     * Lookups by BlockType search only the sorted BlocksInfo subset. Lookups by class, below,
     * search the full Blocks collection.
     */
    public <T extends Block> Blocks<T> getBlocks( Block.BlockType blockType ) {
        return this.getBlocksInfo().getBlocksByType(blockType);
    }

    public <T extends Block> T getBlock( Block.BlockType blockType, int pos ) {
        Blocks<T> blocks = this.getBlocks(blockType);
        // A negative or out-of-range position returns null rather than throwing. The other
        // positional getters follow the same rule.
        return blocks != null && pos >= 0 && pos < blocks.size() ? blocks.get(pos) : null;
    }

    public <T extends Block> Blocks<T> getBlocks( Class<T> objectBlockClass ) {
        return this.getBlocks().getBlocksByObjectClass(objectBlockClass);
    }

    public <T extends Block> T getBlock( Class<T> objectBlockClass, int pos ) {
        Blocks<T> blocks = this.getBlocks(objectBlockClass);
        return blocks != null && pos >= 0 && pos < blocks.size() ? blocks.get(pos) : null;
    }

    public BlocksInfo getBlocksInfo( BlockInfo.BlockInfoType blockInfoType ) {
        return this.getBlocksInfo().getBlocksInfoByType(blockInfoType);
    }

    public BlockInfo getBlockInfo( int pos ) {
        BlocksInfo blocksInfo = this.getBlocksInfo();
        return blocksInfo != null && pos >= 0 && pos < blocksInfo.size() ? blocksInfo.get(pos) : null;
    }

    public BlockInfo getBlockInfo( BlockInfo.BlockInfoType blockInfoType, int pos ) {
        BlocksInfo blocksInfo = this.getBlocksInfo(blockInfoType);
        return blocksInfo != null && pos >= 0 && pos < blocksInfo.size() ? blocksInfo.get(pos) : null;
    }

    public BlocksContent getBlocksContent( BlockContent.BlockContentType blockContentType ) {
        return this.getBlocksContent().getBlocksContentByType(blockContentType);
    }

    public BlockContent getBlockContent( int pos ) {
        BlocksContent blocksContent = this.getBlocksContent();
        return blocksContent != null && pos >= 0 && pos < blocksContent.size() ? blocksContent.get(pos) : null;
    }

    public BlockContent getBlockContent( BlockContent.BlockContentType blockType, int pos ) {
        BlocksContent blocksContent = this.getBlocksContent(blockType);
        return blocksContent != null && pos >= 0 && pos < blocksContent.size() ? blocksContent.get(pos) : null;
    }

    public BlocksContent getBlocksContent( BlockContent.BlockContentCategory blockCategory ) {
        return this.getBlocksContent().getBlocksContentByCategory(blockCategory);
    }

    public BlockContent getBlockContent( BlockContent.BlockContentCategory blockCategory, int pos ) {
        BlocksContent blocksContent = this.getBlocksContent(blockCategory);
        return blocksContent != null && pos >= 0 && pos < blocksContent.size() ? blocksContent.get(pos) : null;
    }

    public boolean removeBlockContent( BlockContent blockContent ) {
        return mBlocks != null && blockContent != null ? this.getBlocks().remove(blockContent) : false;
    }

    /**
     * This returns null when the card has no content blocks.
     */
    public BlockContent getMainBlockContent() {
        // the main BlockContent is the FIRST one.
        return this.getBlockContent(0);
    }

    /**
     * @return the content category of the main BlockContent, or NULL if there is none.
     */
    public BlockContent.BlockContentCategory getMainCategory() {
        BlockContent mainContent = getMainBlockContent();
        return mainContent != null ? mainContent.getContentCategory() : null;
    }

    /**
     * @return the unique Author Block from this class, or NULL if does not exist.
     */
    public Author getAuthor() {
        return this.getBlock(Author.class, 0);
    }

    /**
     * @return the unique UserActivity Block from this class, or NULL if does not exist.
     */
    public UserActivity getUserActivity() {
        return this.getBlock(UserActivity.class, 0);
    }

    /**
     * @return the unique Source Block from this class, or NULL if does not exist.
     */
    public Source getSource() {
        return this.getBlock(Source.class, 0);
    }

    /**
     * The card must have at least one BlockContent; a Person main content must have a valid name.
     *
     * @return validity of this card.
     */
    public boolean isValid() {
        // Only id 0 fails the id test, so a local card with id -1 can still be valid. When the
        // main content is in the Person category, it is cast to Person and must also have a valid
        // name.
        return mId != 0 && mMnemonic != null && getBlocksContentSize() > 0 && // has at least one main content block
                ( this.getMainCategory() != BlockContent.BlockContentCategory.Person
                        || ((Person) getMainBlockContent()).isValidName() );
    }

    /**
     * Filters and formats the card for the given Category, using its screen type.
     *
     * @param category The category requiring this card
     */
    public Card filterAndFormatCard( Category category ) throws RuntimeException {
        Category.ScreenType screenType = null;
        // A null category gives a null screen type.
        if ( category != null ) screenType = category.getScreenType();
        return this.filterAndFormatCard(category, screenType);
    }

    /**
     * Filters and formats the card; event cards get the formatted event date as content summary.
     *
     * @param category The category requiring this card.
     * @param screenType The screen type of the presentation.
     */
    public Card filterAndFormatCard( Category category, Category.ScreenType screenType ) throws RuntimeException {
        try {
            // The event date replaces the summary of the first Content block. An Event-category
            // card must carry an Event block, or the call fails inside the try.
            if ( this.getMainCategory() == BlockContent.BlockContentCategory.Event ) {
                // here the event date is the content style template guiding the card transformation
                Event event = this.getBlock(Event.class, 0);
                Content content = this.getBlock(Content.class, 0);
                if ( content != null ) content.setSummary(event.getEventFormattedDate());
            }
        } catch ( Exception e ) {
            // Any failure is rethrown unchecked, so callers do not need to declare checked
            // exceptions.
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        return this;
    }

    /**
     * @param category The category requiring the related cards
     */
    public Bucket filterAndFormatRelatedCards( Category category ) {
        Category.ScreenType screenType = null;
        if ( category != null ) screenType = category.getScreenType();
        return this.filterAndFormatRelatedCards(category, screenType);
    }

    /**
     * @param category The category requiring the related cards
     */
    public Bucket filterAndFormatRelatedCards( Category category, Category.ScreenType screenType ) {
        try {
            if ( mRelatedCards != null ) mRelatedCards.filterAndFormatBucket(category, screenType);
        } catch ( Exception e ) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        return mRelatedCards;
    }

    public String getTitle() {
        // The title comes from the first Text-category content block. A card without one uses its
        // mnemonic as the title.
        BlockContentText content = (BlockContentText) this.getBlockContent(BlockContent.BlockContentCategory.Text, 0);
        return content != null ? content.getContentTitle() : getMnemonic();
    }

    /**
     * Return true if the given user has created this card.
     *
     * @param user The user object
     * @return if the user created this card
     */
    public boolean isOwner( User user ) {
        // A null user is never the owner.
        return user != null ? user.getPersonId().equals(getAuthorId()) : false;
    }

    /**
     * Return true if the user can edit this card at any time.
     *
     * @param user The user to check for permissions
     * @return if the user can edit this card
     */
    public boolean isEditable( User user ) {
        final BlockContent.BlockContentCategory mainCategory = getMainCategory();
        // String.matches needs the whole id to match. This acts as a prefix test: "smartcanvas-"
        // followed by anything, including nothing. Person and Event cards are never editable.
        // Moderators may edit any other card; publishers only their own.
        return mainCategory != BlockContent.BlockContentCategory.Person
                && mainCategory != BlockContent.BlockContentCategory.Event
                && getProviderId() != null && getProviderId().matches("smartcanvas-(.*)")
                && (user.isModerator() || (user.isPublisher() && isOwner(user)));
    }

    /**
     * Return true if the user can delete this card at any time.
     *
     * @param user The user to check for permissions
     * @return if the user can delete this card
     */
    public boolean isDeletable( User user ) {
        final BlockContent.BlockContentCategory mainCategory = getMainCategory();
        // Same rule as isEditable, so edit and delete rights stay aligned. Change both together.
        return mainCategory != BlockContent.BlockContentCategory.Person
                && mainCategory != BlockContent.BlockContentCategory.Event
                && getProviderId() != null && getProviderId().matches("smartcanvas-(.*)")
                && (user.isModerator() || (user.isPublisher() && isOwner(user)));
    }

    @Override
    public boolean equals( Object o ) {
        if ( this == o ) return true;
        // Comparing classes means a subclass instance is never equal to a plain Card, even with
        // the same id and mnemonic.
        if ( o == null || getClass() != o.getClass() ) return false;

        Card card = (Card) o;

        // Identity is the pair of id and mnemonic. hashCode uses the same two fields.
        return mId == card.mId && (mMnemonic != null ? mMnemonic.equals(card.mMnemonic) : card.mMnemonic == null);
    }

    @Override
    public int hashCode() {
        // The 64-bit id is folded into 32 bits by XOR-ing its halves, e.g. an id with high word 1
        // and low word 2 gives 3.
        int result = (int) (mId ^ (mId >>> 32));
        result = 31 * result + (mMnemonic != null ? mMnemonic.hashCode() : 0);
        return result;
    }
}
