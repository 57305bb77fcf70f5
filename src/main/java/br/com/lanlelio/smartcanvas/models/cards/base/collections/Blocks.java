package br.com.lanlelio.smartcanvas.models.cards.base.collections;

import br.com.lanlelio.smartcanvas.models.cards.Card;
import br.com.lanlelio.smartcanvas.models.cards.Comment;
import br.com.lanlelio.smartcanvas.models.cards.Content;
import br.com.lanlelio.smartcanvas.models.cards.base.Block;
import br.com.lanlelio.smartcanvas.models.cards.collections.Comments;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base blocks collection object.
 * <br/><br/>
 */
public class Blocks<T extends Block> extends ArrayList<T> implements Serializable {
    private static final long serialVersionUID = 1093035589631450714L;

    /**
     * A list of blocks bound to one card, plus optional comments. ArrayList's modCount doubles as
     * the modification version, and constructors set it so a new collection does not start at the
     * number of adds made while filling it.
     */
    protected final Card mCard;

    private Comments mComments;
    private Comment mLastComment;

    /**
     * Initializes a new blocks collection with the specified card.
     *
     * @param card The card that contains the blocks.
     */
    public Blocks(Card card) {
        mCard = card;
        setModificationVersion(0);
    }

    /**
     * Initializes a new blocks collection with the specified block.
     *
     * @param block The block that will be added to the blocks.
     */
    public Blocks(T block) {
        // A null block throws here; the card-taking constructor accepts null.
        this(block.getCard(), block, null);
    }

    /**
     * Initializes a new blocks collection with the specified card and block.
     *
     * @param card The card that contains the block and blocks.
     * @param block The block that will be added to the blocks.
     */
    public Blocks(Card card, T block) {
        this(card, block, null);
    }

    /**
     * Initializes a new blocks collection with the specified block and block type.
     * <br/>
     * <b>Important:</b> To get only the block blocks with the specified block type use blockType parameter.
     *
     * @param block The block that will be added to the blocks.
     * @param blockType The block type.
     */
    public Blocks(T block, Block.BlockType blockType) {
        this(block.getCard(), block, blockType);
    }

    /**
     * Initializes a new blocks collection with the specified card, block and block type.
     * <br/>
     * <b>Important:</b> To get only the block blocks with the specified block type use blockType parameter.
     *
     * @param card The card that contains the block and blocks.
     * @param block The block that will be added to the blocks.
     * @param blockType The block type.
     */
    public Blocks(Card card, T block, Block.BlockType blockType) {
        // A null block, or one whose type differs from a non-null blockType, leaves the collection
        // empty.
        if (block != null) {
            if ((blockType == null) ||
                (blockType == block.getBlockType())) {
                add(block);
            }
        }

        mCard = card;
        // Resets the version raised by the add above, so a one-block collection also starts at 0.
        setModificationVersion(0);
    }

    /**
     * Initializes a new blocks collection with the specified block of blocks.
     *
     * @param blocks The blocks of blocks.
     */
    public Blocks(Blocks<T> blocks) {
        this(blocks.getCard(), blocks);
    }

    /**
     * Initializes a new blocks collection with the specified block of blocks.
     *
     * @param card The card that contains the block and all blocks.
     * @param blocks The blocks of blocks.
     */
    public Blocks(Card card, Blocks<T> blocks) {
        this(card, blocks, null);
    }

    /**
     * Initializes a new blocks collection with the specified block of blocks.
     * <br/>
     * <b>Important:</b> To get only the blocks with the specified block type use blockType parameter.
     *
     * @param blocks The blocks of blocks.
     */
    public Blocks(Blocks<T> blocks, Block.BlockType blockType) {
        this(blocks.getCard(), blocks, blockType);
    }

    /**
     * Initializes a new blocks collection with the specified block of blocks.
     * <br/>
     * <b>Important:</b> To get only the blocks with the specified block type use blockType parameter.
     *
     * @param card The card that contains the block and all blocks.
     * @param blocks The blocks of blocks.
     * @param blockType The block type.
     */
    public Blocks(Card card, Blocks<T> blocks, Block.BlockType blockType) {
        // Null entries and entries of other types are skipped; a null source gives an empty
        // collection.
        if (blocks != null) {
            for (T block : blocks) {
                if (block != null) {
                    if ((blockType == null) ||
                            (blockType == block.getBlockType())) {
                        add(block);
                    }
                }
            }
        }

        // The comments object is shared with the source, not copied, and the last comment is
        // recomputed from it rather than taken from the source.
        Comments comments = blocks != null ? blocks.getComments() : null;
        if (comments != null) {
            setComments(comments);
            setLastComment(comments.getMostRecent());
        }

        mCard = card;
        // Copying the source version makes isSameModificationVersion true between copy and source,
        // even when filtering dropped blocks.
        setModificationVersion(blocks != null ? blocks.getModificationVersion() : 0);
    }

    /**
     * Initializes a new blocks collection with the specified card and json string.
     *
     * @param card The card that contains the blocks.
     * @param blocksJsonStr The json string.
     *
     * @throws Exception
     */
    public Blocks(Card card, String blocksJsonStr) throws Exception {
        this(card, new JSONArray(blocksJsonStr), null);
    }

    /**
     * Initializes a new blocks collection with the specified card and json string.
     * <br/>
     * <b>Important:</b> To get only the blocks with the specified block type use blockType parameter.
     *
     * @param card The card that contains the blocks.
     * @param blocksJsonStr The json string.
     * @param blockType The block type to filter.
     *
     * @throws Exception
     */
    public Blocks(Card card, String blocksJsonStr, Block.BlockType blockType) throws Exception {
        this(card, new JSONArray(blocksJsonStr), blockType);
    }

    /**
     * Initializes a new blocks collection with the specified card and json array object.
     *
     * @param card The card that contains the blocks.
     * @param blocksJsonArray The json array object.
     *
     * @throws Exception
     */
    public Blocks(Card card, JSONArray blocksJsonArray) throws Exception {
        this(card, blocksJsonArray, null);
    }

    /**
     * Initializes a new blocks collection with the specified card and json array object.
     * <br/>
     * <b>Important:</b> To get only the blocks with the specified block type use blockType parameter.
     *
     * @param card The card that contains the blocks.
     * @param blocksJsonArray The json array object.
     * @param blockType The block type to filter.
     *
     * @throws Exception
     */
    public Blocks(Card card, JSONArray blocksJsonArray, Block.BlockType blockType) throws Exception {
        // Each entry must be an object with a string type, or the JSON library throws. Entries
        // whose type maps to no class are skipped, except the comments entry.
        for (int i = 0; i < blocksJsonArray.length(); i++) {
            JSONObject blockJsonObject = blocksJsonArray.getJSONObject(i);
            String typeId = blockJsonObject.getString("type");

            Class<? extends T> clazz = (Class<? extends T>) Block.BlockType.getObjectClassById(blockJsonObject.getString("type"));
            if (clazz != null) {
                //Add all except the comments
                T block = clazz.getConstructor(Card.class, JSONObject.class).newInstance(card, blockJsonObject);
                if (block != null) {
                    if ((blockType == null) ||
                            (blockType == block.getBlockType())) {
                        add(block);
                    }
                }
            }
            else if (typeId.equals("comments")) {
                // A missing or null comments value is ignored; a later comments entry replaces an
                // earlier one.
                if (blockJsonObject.isNull("comments") == false) {
                    Comments comments;
                    setComments(comments = new Comments(card, blockJsonObject.getJSONArray("comments")));
                    setLastComment(comments.getMostRecent());
                }
            }
        }

        mCard = card;
        // The version starts at 0 no matter how many blocks were added.
        setModificationVersion(0);
    }

    /**
     * Extends the blocks with the specified custom fields and type information.
     *
     * @param customFields The custom fields json object.
     * @param type The type information.
     *
     * @return Self. The extended blocks.
     *
     * @throws  Exception
     */
    public Blocks extendBlocks(JSONObject customFields, String type) throws Exception {
        // An unknown type adds nothing; the block is appended unsorted and no type filter applies.
        Class<? extends T> clazz = (Class<? extends T>) Block.BlockType.getObjectClassById(type);
        if (clazz != null) {
            T block = clazz.getConstructor(Card.class, JSONObject.class).newInstance(this.mCard, customFields);
            if (block != null) {
                add(block);
            }
        }

        return this;
    }

    /**
     * Updates self blocks from the specified new blocks source blocks.
     *
     * @param newBlocks The new blocks source.
     *
     * @return Self. This.
     *
     * @throws Exception
     */
    public Blocks updateBlocks(Blocks newBlocks, boolean updateComments) throws Exception {
        if ((newBlocks == null) ||
            (newBlocks == this)){
            return this;
        }

        // Must be read before clear() below removes it; null when there is no Content block. Only
        // the first Content block is carried over.
        Content oldContent = getBlockByObjectClass(Content.class, 0);
        if ((Object)newBlocks == this) {
            return this;
        } else {
            clear();
        }

        if (newBlocks != null) {
            for (T newBlock : (Blocks<T>)newBlocks) {
                // The incoming block is updated in place and then added itself, not a copy.
                if (newBlock instanceof Content) {
                    ((Content)newBlock).updateContent(oldContent);
                }
                add(newBlock);
            }
        }

        // Without updateComments the existing comments and last comment stay as they were.
        if (updateComments == true) {
            updateComments(newBlocks != null ? newBlocks.getComments() : null);
            setLastComment(newBlocks != null ? newBlocks.getLastComment() : null);
        }

        return this;
    }

    /**
     * Replace all blocks with the blocks of the specified new source blocks.
     *
     * @param newBlocks The new blocks source.
     */
    public Blocks replaceAll(Blocks newBlocks) {
        clear();

        if (newBlocks != null) {
            addAll(newBlocks);
        }

        // Unlike updateBlocks, comments are always replaced and no Content merging happens.
        updateComments(newBlocks != null ? newBlocks.getComments() : null);
        setLastComment(newBlocks != null ? newBlocks.getLastComment() : null);

        return this;
    }

    /**
     * Gets the card that contains the blocks.
     *
     * @return The card that contains the blocks.
     */
    public Card getCard() {
        return mCard;
    }

    /**
     * Gets the comments.
     *
     * @return The comments.
     */
    public Comments getComments() {
        return mComments;
    }

    /**
     * Sets the comments with the specified comments.
     *
     * @param comments The new comments for blocks.
     */
    public void setComments(Comments comments) {
        mComments = comments;
    }

    /**
     * Updates the comments with the specified comments.
     *
     * @param comments The new comments for blocks.
     */
    public void updateComments(Comments comments) {
        // A null current list adopts the given instance and the same instance is left alone;
        // otherwise the result of the existing list's replaceAll is kept. A null argument drops
        // the comments but leaves the last comment.
        if (mComments == null) {
            mComments = comments;
        } else if (mComments != comments) {
            if (comments != null) {
                mComments = mComments.replaceAll(comments);
            } else {
                mComments = null;
            }
        }
    }

    /**
     * Clears the comments.
     */
    public void clearComments() {
        mComments = null;
        mLastComment = null;
    }

    /**
     * Gets the most recent comment.
     *
     * @return The most recent comment.
     */
    public Comment getLastComment() {
        return mLastComment;
    }

    /**
     * Sets the most recent comment.
     * 
     * @param comment The new most recent comment.
     */
    public void setLastComment(Comment comment) {
        mLastComment = comment;
    }

    /**
     * Verifies if two blocks have equal most recent modification version.
     *
     * @param blocks The blocks to compare.
     *
     * @return true if the two blocks have equal most recent modification version, otherwise false.
     */
    public boolean isSameModificationVersion(Blocks blocks) {
        // Only the counters are compared, not the contents; null is never the same.
        return ((blocks != null) && (getModificationVersion() == blocks.getModificationVersion()));
    }

    /**
     * Gets the modification version.
     *
     * @return The modification version.
     */
    public int getModificationVersion() {
        // modCount is transient in AbstractList, so a deserialized collection reads 0. It changes
        // on structural changes such as add, remove and clear, not on set().
        return modCount;
    }

    /**
     * Sets the modification version to the specified value.
     *
     * @param version The new modification version.
     */
    private void setModificationVersion(int version) {
        // Only constructors call this, so no iterator is open when modCount is overwritten.
        modCount = version;
    }

    /**
     * Performs an inplace sort for blocks array.
     *
     * @return Self. The sorted blocks.
     */
    public Blocks sort(){
        // Monitors are reentrant, so the inner block takes the same lock again. Only other
        // synchronized callers are excluded; add() is not synchronized.
        synchronized(this) {
            synchronized(this) {
                Collections.sort(this , new Comparator<T>() {
                    @Override
                    public int compare(T lhs, T rhs) {
                        // Collections.sort is stable, so blocks of the same type keep their
                        // relative order; types follow BlockType declaration order.
                        return lhs.getBlockType().compareTo(rhs.getBlockType());
                    }
                });
            }
        }

        return this;
    }

    /**
     * Gets all blocks with the specified block type.
     *
     * @param type The type of the block to be filtered.
     *
     * @return All the block blocks with the specified block type.
     */
    public Blocks getBlocksByType(Block.BlockType type) {
        Blocks blocks;

        synchronized(this) {
            blocks = new Blocks<T>(mCard);

            synchronized(this) {
                // Iterates a copied array rather than the list itself.
                Block[] blocksToSearch = this.toArray(new Block[size()]);
                for (Block block : blocksToSearch) {
                    if (block != null) {
                        if (block.getBlockType() == type) {
                            blocks.add(block);
                        }
                    }
                }
            }
        }

        return blocks;
    }

    /**
     * Gets the block at the specified index with the specified block type.
     *
     * @param type The type of the block to be filtered.
     * @param index The index of block.
     *
     * @return The block at the specified index with the specified block type.
     */
    public synchronized Block getBlockByType(Block.BlockType type, int index) {
        Block blockFound = null;
        Blocks blocks = getBlocksByType(type);

        // The index counts only matching blocks, e.g. index 1 is the second Info block; out of
        // range gives null.
        blockFound = blocks.getBlock(index);

        return blockFound;
    }

    /**
     * Gets the blocks of the specified object class.
     *
     * @param clazz The object class of the block to be filtered.
     *
     * @return The blocks of the specified object class.
     */
    public <T extends Block> Blocks<T> getBlocksByObjectClass(Class<T> clazz) {
        Blocks<T> blocks = null;

        synchronized(this) {
            blocks = new Blocks<T>(mCard);

            synchronized(this) {
                Block[] blocksToSearch = this.toArray(new Block[size()]);
                for (Block block : blocksToSearch) {
                    if (block != null) {
                        // Matches when clazz is the block's reported class or a supertype of it,
                        // so a base class collects all its subclasses.
                        if (clazz.isAssignableFrom(block.getBlockType().getObjectClass(block))) {
                            blocks.add((T) block);
                        }
                    }
                }
            }
        }

        return blocks;
    }

    /**
     * Gets the block of the specified object class at the specified index.
     *
     * @param clazz The object class of the block to be filtered.
     * @param index The index of block.
     *
     * @return The block of the specified object class at the specified index.
     */
    public synchronized <T extends Block> T getBlockByObjectClass(Class<T> clazz, int index) {
        T blockFound = null;
        Blocks<T> blocks = getBlocksByObjectClass(clazz);

        blockFound = (T) blocks.getBlock(index);

        return blockFound;
    }

    /**
     * Gets the block at the specified index.
     *
     * @param index The index of block.
     *
     * @return The block at the specified index.
     */
    public synchronized Block getBlock(int index) {
        // Out-of-range indexes return null instead of throwing.
        return isInRange(index) ? (Block)get(index) : null;
    }

    /**
     * Verifies if a value is between the blocks bounds.
     *
     * @param value The value to be verified.
     *
     * @return true if the value is between the blocks bounds, otherwise false.
     */
    public boolean isInRange(int value) {
        return (value >= 0) && (value < size());
    }
}
