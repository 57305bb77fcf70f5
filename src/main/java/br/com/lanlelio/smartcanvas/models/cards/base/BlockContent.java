/*
 * Base for card blocks that carry content, tying each subclass to one BlockContentType constant.
 * Construction verifies that the constant's object class matches the runtime class. The constant
 * in turn supplies the string id used in JSON, the display category and the sort order used by
 * compareTo.
 */
package br.com.lanlelio.smartcanvas.models.cards.base;

import br.com.lanlelio.smartcanvas.models.cards.Article;
import br.com.lanlelio.smartcanvas.models.cards.Card;
import br.com.lanlelio.smartcanvas.models.cards.Company;
import br.com.lanlelio.smartcanvas.models.cards.Content;
import br.com.lanlelio.smartcanvas.models.cards.Drive;
import br.com.lanlelio.smartcanvas.models.cards.Event;
import br.com.lanlelio.smartcanvas.models.cards.Iframe;
import br.com.lanlelio.smartcanvas.models.cards.Location;
import br.com.lanlelio.smartcanvas.models.cards.Person;
import br.com.lanlelio.smartcanvas.models.cards.Photo;
import br.com.lanlelio.smartcanvas.models.cards.Tableau;
import br.com.lanlelio.smartcanvas.models.cards.Vimeo;
import br.com.lanlelio.smartcanvas.models.cards.Youtube;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * The Basic template for card content blocks.
 */
public abstract class BlockContent extends Block implements Serializable, Comparable<BlockContent> {

	private static final long serialVersionUID = 177247668344891231L;

	public BlockContent(Card card, String contentBlockJsonStr) throws Exception {
		// The text is parsed before delegating, so malformed JSON throws before any type check
		// runs.
		this(card, new JSONObject(contentBlockJsonStr));
	}

	public BlockContent(Card card, JSONObject contentBlockJson) throws Exception {
		super(card, contentBlockJson);

		// getContentBlockType is called during construction, so it must return a constant. For
		// example, Vimeo returns BlockContentType.Vimeo, whose object class is Vimeo.class, while
		// a subclass returning another constant is rejected here.
		if (!(getContentBlockType().getObjectClass().isAssignableFrom(this.getClass()))) {
			throw new Exception(String.format("Invalid Block -> %s != %s", this.getClass().getSimpleName(), BlockContent.class
					.getSimpleName()));
		}
	}

	@Override
	public BlockType getBlockType() {
		return BlockType.Content;
	}

	public BlockContentCategory getContentCategory() {
		return getContentBlockType().getCategory();
	}

	@Override
	public int compareTo(BlockContent another) {
		// Enums compare by declaration order, so sorting puts Company first and Content last, with
		// Youtube before Vimeo; reordering the constants changes block order.
		return getContentBlockType().compareTo(another.getContentBlockType());
	}

	public abstract BlockContentType getContentBlockType();

	public abstract org.json.JSONObject toPostCardJson() throws Exception;

	/**
	 * The Enum Block content category.
	 */
	public enum BlockContentCategory {
		Company,
		Person,
		Event,
		Image,
		Attachment,
		Text
	}

	/**
	 * The Enum Block content type.
	 */
	public enum BlockContentType {
		/**
		 * Each id is matched exactly by getContentBlockTypeById. Ids differ from constant names in
		 * two cases: entity for Company and calendarEvent for Event.
		 */
		Company("entity", BlockContentCategory.Company, Company.class),
		Person("person", BlockContentCategory.Person, Person.class),
		Event("calendarEvent", BlockContentCategory.Event, Event.class),
		Photo("photo", BlockContentCategory.Image, Photo.class),
		/**
		 * Seven of the twelve types share the Attachment category, so getContentCategory alone
		 * cannot tell them apart.
		 */
		Youtube("youtube", BlockContentCategory.Attachment, Youtube.class),
		Vimeo("vimeo", BlockContentCategory.Attachment, Vimeo.class),
		Tableau("tableau", BlockContentCategory.Attachment, Tableau.class),
		Iframe("iframe", BlockContentCategory.Attachment, Iframe.class),
		Article("article", BlockContentCategory.Attachment, Article.class),
		Drive("drive", BlockContentCategory.Attachment, Drive.class),
		Location("location", BlockContentCategory.Attachment, Location.class),
		Content("content", BlockContentCategory.Text, Content.class);

		private final String mId;

		private final BlockContentCategory mCategory;

		private Class<? extends BlockContent> mObjectClass;

		BlockContentType(String id, BlockContentCategory category, Class<? extends BlockContent> clazz) {
			this.mId = id;
			this.mCategory = category;
			this.mObjectClass = clazz;
		}

		/**
		 * Linear, case-sensitive scan over all twelve constants; an unknown id or null gives null,
		 * since no id equals null.
		 */
		public static BlockContentType getContentBlockTypeById(String id) {
			for (BlockContentType bCType : BlockContentType.values()) {
				if (bCType.getId().equals(id)) {
					return bCType;
				}
			}
			return null;
		}


		public String getId() {
			return mId;
		}

		public BlockContentCategory getCategory() {
			return mCategory;
		}

		/**
		 * Every constant reports BlockContent.class, the same class BlockType.Content gives.
		 */
		public Class<? extends Block> getSuperClass() {
			return BlockContent.class;
		}

		public Class<? extends BlockContent> getObjectClass() {
			return mObjectClass;
		}

	}

}
