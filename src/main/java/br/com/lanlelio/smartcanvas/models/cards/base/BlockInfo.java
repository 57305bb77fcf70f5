package br.com.lanlelio.smartcanvas.models.cards.base;

import br.com.lanlelio.smartcanvas.models.cards.Author;
import br.com.lanlelio.smartcanvas.models.cards.Card;
import br.com.lanlelio.smartcanvas.models.cards.Source;
import br.com.lanlelio.smartcanvas.models.cards.UserActivity;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Base info block object.
 * <br/><br/>
 */
public abstract class BlockInfo extends Block implements Serializable, Comparable<BlockInfo> {
    private static final long serialVersionUID = -2961422115458281651L;

    /**
     * Initializes a new block info with the specified json string.
     *
     * @param card The card that contains the block.
     * @param blockJsonStr The json string.
     *
     * @throws Exception
     */
    public BlockInfo(Card card, String blockJsonStr) throws Exception {
        // A malformed string makes the JSONObject constructor throw before any block state is set.
        this(card, new JSONObject(blockJsonStr));
    }

    /**
     * Initializes a new block info with the specified json object.
     * 
     * @param card The card that contains the block.
     * @param blockJson The json object.
     * 
     * @throws Exception
     */
    public BlockInfo(Card card, JSONObject blockJson) throws Exception {
        super(card, blockJson);

        // getInfoBlockType() is a subclass override that runs before the subclass's own fields are
        // set, so it must return a constant. The runtime class must be the type's class or a
        // subclass of it, otherwise construction fails.
        if (this.getInfoBlockType().getObjectClass().isAssignableFrom(getClass()) == false) {
            throw new java.lang.Exception(String.format("Invalid Block -> %s != %s", getClass().getSimpleName(), BlockInfo.class.getSimpleName()));
        }
    }

    @Override
    public BlockType getBlockType() {
        return BlockType.Info;
    }

    @Override
    public int compareTo(BlockInfo another) {
        // Orders by BlockInfoType declaration order, so Author sorts before Source and Source
        // before UserActivity.
        return getInfoBlockType().compareTo(another.getInfoBlockType());
    }

    public abstract BlockInfoType getInfoBlockType();

    public static enum BlockInfoType {
        /**
         * Declaration order decides how info blocks sort, so reordering these constants changes
         * BlocksInfo.sort().
         */
        Author("author", Author.class),
        Source("source", Source.class),
        UserActivity("userActivity", UserActivity.class);

        private final String mId;
        private Class<? extends BlockInfo> mObjectClass;

        private BlockInfoType(String id, Class<? extends BlockInfo> objectClass) {
            this.mId = id;
            this.mObjectClass = objectClass;
        }

        /**
         * Gets the block info type by the specified block info id.
         *
         * @param id The block info id.
         *
         * @return The block info type.
         */
        public static BlockInfoType getInfoBlockTypeById(String id) {
            // Ids match exactly and case-sensitively; an unknown or null id yields null.
            for (BlockInfoType blockInfoType : BlockInfoType.values()) {
                if (blockInfoType.getId().equals(id)) {
                    return blockInfoType;
                }
            }

            return null;
        }

        /**
         * Gets the block info id.
         * 
         * @return The block info id.
         */
        public String getId() {
            return mId;
        }
        
        /**
         * Gets the class that this block info extends.
         *
         * @return The class that this block info extends.
         */
        public Class<? extends Block> getSuperClass() {
            // The same for every constant.
            return BlockInfo.class;
        }

        /**
         * Gets the class that implements this block info.
         *
         * @return The class that implements this block info.
         */
        public Class<? extends BlockInfo> getObjectClass() {
            return mObjectClass;
        }
    }
}
