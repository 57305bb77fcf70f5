/*
 * Models a named group of cards identified by a string id. A bucket can be built empty, from an id
 * and name, as a shallow copy, or from JSON. The card mutators reassign each added card's bucket
 * to this one. The display name falls back from the stored name, to a resource map keyed by id, to
 * a sanitized id. Equality and hashing use the id alone.
 */
package br.com.lanlelio.smartcanvas.models.cards;

import android.util.Pair;

import br.com.lanlelio.smartcanvas.models.cards.base.BaseCardModel;
import br.com.lanlelio.smartcanvas.models.cards.collections.Cards;
import br.com.lanlelio.smartcanvas.models.menus.Category;
import br.com.lanlelio.smartcanvas.utils.ResourceUtils;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class Bucket extends BaseCardModel implements Serializable {

	private static final long serialVersionUID = 3347276893743800591L;

	/**
	 * Loaded once, when the class is initialized, from the ResourceUtils singleton; it maps a
	 * bucket id to a display name for getFormattedName.
	 */
	public static final HashMap<String, String> BUCKET_REFERENCES = ResourceUtils.getInstance().getBucketNames();


	private Cards mCards;

	private String mId;
	private String mName;
	private Date mDate;

	private boolean isDefault;


	//region Constructors

	public Bucket() {
		mCards = new Cards(this);
	}

	public Bucket(Cards cards) {
		mCards = cards;
		if (mCards != null) {
			mCards.setBucket(this);
		}
	}

	public Bucket(String id, String name) {
		mId = id;
		mName = name;
		mCards = new Cards(this);
	}

	/**
	 * This is a shallow copy: it shares the source's Cards instance without reassigning its
	 * bucket. A null source leaves every field null, mCards included.
	 */
	public Bucket(Bucket bucket) {
		if (bucket != null) {
			mId = bucket.getId();
			mName = bucket.getName();
			mDate = bucket.getDate();
			isDefault = bucket.isDefault();
			mCards = bucket.getCards();
		}
	}
	public Bucket(String bucketJson) throws Exception {
		this(new JSONObject(bucketJson));
	}

	/**
	 * When the "cards" key is absent or null, mCards stays null; getCard, getCardsCount and
	 * isEmpty tolerate that, but the add and remove methods dereference mCards.
	 */
	public Bucket(JSONObject bucket) throws Exception {
		// Bucket
		if (!bucket.isNull("id")) {
			setId(bucket.getString("id"));
		}

		if (!bucket.isNull("name")) {
			setName(bucket.getString("name"));
		}

		// Is Default
		if (!bucket.isNull("isDefault")) {
			setIsDefault(bucket.getBoolean("isDefault"));
		}

		// Cards
		if (!bucket.isNull("cards")) {
			setCards(new Cards(this, bucket.getJSONArray("cards")));
		}
	}

	public Bucket updateBucket(Bucket bucket, boolean updateCards) throws Exception {
		// Ignores null, self and blank-id sources. Only a non-null id or name overwrites this
		// bucket's, and cards are merged through updatedCards only when updateCards is true.
		if (bucket != null && bucket != this && bucket.isValid()) {
			if (bucket.getId() != null) setId(bucket.getId());
			if (bucket.getName() != null) setName(bucket.getName());
			if (updateCards && bucket.getCards() != null) getCards().updatedCards(bucket.getCards());
		}
		return this;
	}

	//endregion





	//region Properties

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		mId = id;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getFormattedName() {
		// For example, with mName null and an id "my-items" that is not in the map, the result is
		// "MY_ITEMS". With both the name and the id null, the result is null.
		String name = (mName != null) ? mName : BUCKET_REFERENCES.get(mId);
		if (name == null && mId != null) name = mId.replaceAll("[^A-Za-z0-9 ]", "_").toUpperCase();
		return name;
	}

	public boolean isVisible() {
		// A blank name or the "### NULL ###" marker hides the bucket.
		return (StringUtils.isBlank(getFormattedName()) == false) &&
				(getFormattedName().equals("### NULL ###") == false);
	}

	public boolean isDefault() {
		return isDefault;
	}

	public void setIsDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}

	//endregion





	//region Cards

	public Cards getCards() {
		return mCards;
	}

	public void setCards(Cards cards) {
		// setBucket's return value is stored, and a null argument is replaced with a fresh empty
		// list, so mCards is non-null after this call.
		mCards = (cards != null) ? cards.setBucket(this) : new Cards(this);
	}

	public Card getCard(int index) {
		// An index at or beyond the size returns null instead of throwing.
		return (mCards != null && mCards.size() > index) ? mCards.get(index) : null;
	}

	public int getCardsCount() {
		return (mCards != null) ? mCards.size() : 0;
	}

	public boolean isEmpty() {
		return (mCards != null) ? mCards.isEmpty() : true;
	}

	public void addCard(Card card) {
		if (card != null) {
			// The card is reassigned to this bucket before it is added.
			mCards.add(card.setBucket(this));
		}
	}

	public void addCard(Card card, int index) {
		if (card != null) {
			mCards.add(index, card.setBucket(this));
		}
	}

	public void addCards(Cards cards) {
		if (cards != null) {
			mCards.addAll(cards.setBucket(this));
		}
	}

	public void addCards(Cards cards, int index) {
		if (cards != null) {
			mCards.addAll(index, cards.setBucket(this));
		}
	}

	public void removeCard(Card card) {
		if (card != null) {
			mCards.remove(card);
		}
	}

	public void removeCards(Cards cards) {
		if (cards != null) {
			// Removal relies on Card equality as defined by Card.
			mCards.removeAll(cards);
		}
	}

	//endregion




	//region Utils - Positions, dates and timelines

	public Date getDate() {
		return mDate;
	}

	public void setDate(Date date) {
		// A null date is replaced with the current time.
		mDate = (date == null) ? new Date() : date;
	}

	public Bucket updateDate(Pair<Date, Date> dates) {
		// Uses only the pair's second date; a null pair sets the current time.
		setDate((dates != null) ? dates.second : null);
		return this;
	}

	public boolean isValid() {
		return (StringUtils.isBlank(mId) == false);
	}

	public void sort(Comparator<Card> comparator) {
		mCards.sortCards(comparator);
	}

	//endregion





	//region Utils - Menu filters adapter

	public Bucket filterAndFormatBucket(Category category) throws RuntimeException {
		return filterAndFormatBucket(category, (category != null) ? category.getScreenType() : null);
	}

	public Bucket filterAndFormatBucket(Category category, Category.ScreenType screenType) throws RuntimeException {
		try {
			// Any exception is printed and rethrown wrapped in a RuntimeException, so callers need
			// not declare checked exceptions.
			mCards.filterAndFormatCards(category, screenType);
			return this;
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	//endregion





	//region Objects

	@Override
	public boolean equals(Object object) {
		if (this == object) return true;
		if (object == null || getClass() != object.getClass()) return false;

		Bucket bucket = (Bucket) object;

		// Only the id is compared, so two buckets without ids are equal; hashCode returns 0 in
		// that case to stay consistent.
		return (mId != null) ? mId.equals(bucket.mId) : bucket.mId == null;
	}

	@Override
	public int hashCode() {
		return (mId != null) ? mId.hashCode() : 0;
	}

	//endregion

}
