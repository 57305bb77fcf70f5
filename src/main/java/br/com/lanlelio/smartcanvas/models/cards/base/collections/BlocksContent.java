package br.com.lanlelio.smartcanvas.models.cards.base.collections;

import br.com.lanlelio.smartcanvas.models.cards.Card;
import br.com.lanlelio.smartcanvas.models.cards.base.Block;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContent;

import java.io.Serializable;
import java.util.Collections;

import org.json.JSONArray;

/**
 * Base content blocks collection object.
 * <br/><br/>
 */
public class BlocksContent extends Blocks<BlockContent> implements Serializable {
    /**
     * Holds content blocks only: constructors that take a raw Blocks or JSON filter on
     * BlockType.Content, while those taking a BlocksContent copy everything.
     */
    private static final long serialVersionUID = 1270386555801626422L;

    /**
     * Initializes a new content blocks collection with the specified card.
     *
     * @param card The card that contains the content blocks.
     */
    public BlocksContent(Card card) {
        super(card);
    }

    /**
     * Initializes a new content blocks collection with the specified content block.
     *
     * @param block The content block that will be added to the content blocks.
     */
    public BlocksContent(BlockContent block) {
        super(block);
    }

    /**
     * Initializes a new content blocks collection with the specified card and content block.
     *
     * @param card The card that contains the content block and content blocks.
     * @param block The content block that will be added to the content blocks.
     */
    public BlocksContent(Card card, BlockContent block) {
        super(card, block);
    }

    /**
     * Initializes a new content blocks collection with the specified block of content blocks.
     *
     * @param blocks The block of content blocks.
     */
    public BlocksContent(Blocks blocks) {
        // Entries of other block types in the source are dropped, but its comments and version are
        // still copied.
        super(blocks, Block.BlockType.Content);
    }

    /**
     * Initializes a new content blocks collection with the specified card and block of content blocks.
     *
     * @param card The card that contains the content block and all content blocks.
     * @param blocks The block of content blocks.
     */
    public BlocksContent(Card card, Blocks blocks) {
        super(card, blocks, Block.BlockType.Content);
    }

    /**
     * Initializes a new content blocks collection with the specified block of content blocks.
     *
     * @param blocks The block of content blocks.
     */
    public BlocksContent(BlocksContent blocks) {
        // No type filter, since the source already holds only content blocks.
        super(blocks);
    }

    /**
     * Initializes a new content blocks collection with the specified card and block of content blocks.
     *
     * @param card The card that contains the content block and all content blocks.
     * @param blocks The block of content blocks.
     */
    public BlocksContent(Card card, BlocksContent blocks) {
        super(card, blocks);
    }

    /**
     * Initializes a new content blocks collection with the specified card and json string.
     *
     * @param card The card that contains the content blocks.
     * @param blocksJsonStr The json string.
     *
     * @throws Exception
     */
    public BlocksContent(Card card, String blocksJsonStr) throws Exception {
        // Non-content entries are skipped, but a comments entry is still read.
        super(card, blocksJsonStr, Block.BlockType.Content);
    }

    /**
     * Initializes a new content blocks collection with the specified card and json array object.
     *
     * @param card The card that contains the content blocks.
     * @param blocksJsonArray The json array object.
     *
     * @throws Exception
     */
    public BlocksContent(Card card, JSONArray blocksJsonArray) throws Exception {
        super(card, blocksJsonArray, Block.BlockType.Content);
    }

    /**
     * Performs an inplace sort for content blocks array.
     *
     * @return Self. The sorted content blocks.
     */
    public BlocksContent sort(){
        synchronized(this) {
            synchronized(this) {
                // Uses BlockContent's own ordering rather than the BlockType comparator of
                // Blocks.sort(); the sort is stable, so equal blocks keep their order.
                Collections.sort(this);
            }
        }

        return this;
    }

    /**
     * Gets all content blocks with the specified block content type.
     *
     * @param type The type of the block content to be filtered.
     *
     * @return All the content blocks with the specified block content type.
     */
    public BlocksContent getBlocksContentByType(BlockContent.BlockContentType type) {
        BlocksContent blocks;

        synchronized(this) {
            // The result's version counts the adds below, since only constructors reset it.
            blocks = new BlocksContent(mCard);

            synchronized(this) {
                // Scans a copied array; the result shares the card and has no comments.
                BlockContent[] blocksToSearch = this.toArray(new BlockContent[size()]);
                for (BlockContent block : blocksToSearch) {
                    if (block != null) {
                        if (block.getContentBlockType() == type) {
                            blocks.add(block);
                        }
                    }
                }
            }
        }

        return blocks;
    }

    /**
     * Gets all content blocks with the specified block content category.
     *
     * @param category The category of the block content to be filtered.
     *
     * @return All the content blocks with the specified block content category.
     */
    public BlocksContent getBlocksContentByCategory(BlockContent.BlockContentCategory category) {
        BlocksContent blocks;

        synchronized(this) {
            blocks = new BlocksContent(mCard);

            synchronized(this) {
                BlockContent[] blocksToSearch = this.toArray(new BlockContent[size()]);
                for (BlockContent block : blocksToSearch) {
                    if (block != null) {
                        // Matches by the category of each block's content type, so one category
                        // can gather several content types.
                        if (block.getContentBlockType().getCategory() == category) {
                            blocks.add(block);
                        }
                    }
                }
            }
        }

        return blocks;
    }
}
