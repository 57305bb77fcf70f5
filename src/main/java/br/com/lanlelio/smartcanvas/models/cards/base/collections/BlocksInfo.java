package br.com.lanlelio.smartcanvas.models.cards.base.collections;

import br.com.lanlelio.smartcanvas.models.cards.Card;
import br.com.lanlelio.smartcanvas.models.cards.base.Block;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockInfo;

import java.io.Serializable;
import java.util.Collections;

import org.json.JSONArray;

/**
 * Base info blocks collection object.
 * <br/><br/>
 */
public class BlocksInfo extends Blocks<BlockInfo> implements Serializable {
    /**
     * Holds info blocks only: constructors that take a raw Blocks or JSON filter on
     * BlockType.Info, while those taking a BlocksInfo copy everything.
     */
    private static final long serialVersionUID = -2620704111558509657L;

    /**
     * Initializes a new info blocks collection with the specified card.
     *
     * @param card The card that contains the info blocks.
     */
    public BlocksInfo(Card card) {
        super(card);
    }

    /**
     * Initializes a new info blocks collection with the specified info block.
     *
     * @param block The info block that will be added to the info blocks.
     */
    public BlocksInfo(BlockInfo block) {
        super(block);
    }

    /**
     * Initializes a new info blocks collection with the specified card and info block.
     *
     * @param card The card that contains the info block and info blocks.
     * @param block The info block that will be added to the info blocks.
     */
    public BlocksInfo(Card card, BlockInfo block) {
        super(card, block);
    }

    /**
     * Initializes a new info blocks collection with the specified block of info blocks.
     *
     * @param blocks The block of info blocks.
     */
    public BlocksInfo(Blocks blocks) {
        // Other block types in the source are dropped, but its comments and version are still
        // copied.
        super(blocks, Block.BlockType.Info);
    }

    /**
     * Initializes a new info blocks collection with the specified card and block of info blocks.
     *
     * @param card The card that contains the info block and all info blocks.
     * @param blocks The block of info blocks.
     */
    public BlocksInfo(Card card, Blocks blocks) {
        super(card, blocks, Block.BlockType.Info);
    }

    /**
     * Initializes a new info blocks collection with the specified block of info blocks.
     *
     * @param blocks The block of info blocks.
     */
    public BlocksInfo(BlocksInfo blocks) {
        // No type filter, since the source already holds only info blocks.
        super(blocks);
    }

    /**
     * Initializes a new info blocks collection with the specified card and block of info blocks.
     *
     * @param card The card that contains the info block and all info blocks.
     * @param blocks The block of info blocks.
     */
    public BlocksInfo(Card card, BlocksInfo blocks) {
        super(card, blocks);
    }

    /**
     * Initializes a new info blocks collection with the specified card and json string.
     *
     * @param card The card that contains the info blocks.
     * @param blocksJsonStr The json string.
     *
     * @throws Exception
     */
    public BlocksInfo(Card card, String blocksJsonStr) throws Exception {
        // Non-info entries are skipped, but a comments entry is still read.
        super(card, blocksJsonStr, Block.BlockType.Info);
    }

    /**
     * Initializes a new info blocks collection with the specified card and json array object.
     *
     * @param card The card that contains the info blocks.
     * @param blocksJsonArray The json array object.
     *
     * @throws Exception
     */
    public BlocksInfo(Card card, JSONArray blocksJsonArray) throws Exception {
        super(card, blocksJsonArray, Block.BlockType.Info);
    }

    /**
     * Performs an inplace sort for info blocks array.
     *
     * @return Self. The sorted info blocks. 
     */
    public BlocksInfo sort(){
        synchronized(this) {
            synchronized(this) {
                // BlockInfo.compareTo orders by BlockInfoType, giving Author, then Source, then
                // UserActivity; the stable sort keeps same-type blocks in insertion order.
                Collections.sort(this);
            }
        }

        return this;
    }

    /**
     * Gets all info blocks with the specified block info type.
     *
     * @param type The type of the block info to be filtered.
     *
     * @return All the info blocks with the specified block info type.
     */
    public BlocksInfo getBlocksInfoByType(BlockInfo.BlockInfoType type) {
        BlocksInfo blocks;

        synchronized(this) {
            blocks = new BlocksInfo(mCard);

            synchronized(this) {
                // Scans a copied array; the result shares the card and carries no comments.
                BlockInfo[] blocksToSearch = this.toArray(new BlockInfo[size()]);
                for (BlockInfo block : blocksToSearch) {
                    if (block != null) {
                        // Enum constants compare by identity.
                        if (block.getInfoBlockType() == type) {
                            blocks.add(block);
                        }
                    }
                }
            }
        }

        return blocks;
    }
}
