/*
 * Base for card blocks that keeps the owning card and refuses to build an instance whose class
 * does not fit the block type it reports. BlockType maps a string id to a concrete block class,
 * asking the Info lookup before the Content one. It can also read the class back from an existing
 * block.
 */
package br.com.lanlelio.smartcanvas.models.cards.base;

import br.com.lanlelio.smartcanvas.models.cards.Card;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * The Basic template for card block content.
 */
public abstract class Block extends BaseCardModel implements Serializable {

	private static final long serialVersionUID = 106919172405848038L;

	protected final Card mCard;

	public Block(Card card, JSONObject info) throws Exception {
		// getBlockType runs before subclass fields are initialized, so overrides must return a
		// constant; Content's superclass, BlockContent.class, accepts any BlockContent subclass.
		if (!(getBlockType().getSuperClass().isAssignableFrom(this.getClass()))) {
			throw new Exception(String.format("Invalid %s Block", this.getClass().getSimpleName()));
		}

		this.mCard = card;
	}

	public Card getCard() {
		return mCard;
	}

	public abstract BlockType getBlockType();

	/**
	 * The Enum Block type.
	 */
	public enum BlockType {
		/**
		 * Information Block
		 */
		Info(BlockInfo.class),

		/**
		 * Content Block
		 */
		Content(BlockContent.class);

		private final Class<? extends Block> mClazz;

		private BlockType(Class<? extends Block> clazz) {
			this.mClazz = clazz;
		}

		public static Class<? extends Block> getObjectClassById(String id) {
			BlockType bType = getBlockTypeById(id);
			return bType != null ? bType.getObjectClassByType(id) : null;
		}

		/**
		 * Constants are tried in declaration order, so an id that both lookups know resolves to
		 * Info.
		 */
		public static BlockType getBlockTypeById(String id) {
			for (BlockType bType : BlockType.values()) {
				if (bType.getObjectClassByType(id) != null) {
					return bType;
				}
			}
			return null;
		}

		/**
		 * The ordinal gives Info 0 and Content 1, so reordering the constants changes priorities.
		 */
		public int getPrioritisation() {
			return ordinal();
		}

		public Class<? extends Block> getSuperClass() {
			return mClazz;
		}

		/**
		 * Casts the block to this constant's base class, so calling it on the wrong constant
		 * throws ClassCastException; block.getBlockType().getObjectClass(block) picks the matching
		 * one.
		 */
		public Class<? extends Block> getObjectClass(Block block) {
			return getObjectClassByModel(block);
		}

		private Class<? extends Block> getObjectClassByType(String id) {
			switch (this) {
			case Info:
				BlockInfo.BlockInfoType bIType = BlockInfo.BlockInfoType.getInfoBlockTypeById(id);
				return bIType != null ? bIType.getObjectClass() : null;
			case Content:
				BlockContent.BlockContentType bCType = BlockContent.BlockContentType.getContentBlockTypeById(id);
				return bCType != null ? bCType.getObjectClass() : null;
			default:
				return null;
			}
		}

		private Class<? extends Block> getObjectClassByModel(Block block) {
			switch (this) {
			case Info:
				return ((BlockInfo) block).getInfoBlockType().getObjectClass();
			case Content:
				return ((BlockContent) block).getContentBlockType().getObjectClass();
			default:
				return null;
			}
		}

	}

}
