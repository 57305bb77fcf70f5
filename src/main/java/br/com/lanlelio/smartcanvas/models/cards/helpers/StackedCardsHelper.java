/*
 * Accumulates pages of cards for one tagged stack. Each append records the total and the offset
 * reported for the page and adds the page's cards to the existing list, or adopts them as the list
 * when there is none. In this way the list grows page by page until hasMoreAvailable() turns
 * false. Callers set the loading flag while a page is being fetched, and clear() empties the list,
 * optionally dropping it.
 */
package br.com.lanlelio.smartcanvas.models.cards.helpers;

import br.com.lanlelio.smartcanvas.models.cards.collections.Cards;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

public class StackedCardsHelper implements Serializable {
    private static final long serialVersionUID = 3115252971736781360L;

    private String mTag;
    private Cards mCards;
    private int mCurrentOffset;
    private int mTotalCount;
    private boolean mIsLoading;

    public StackedCardsHelper(final String tag) {
        this.mTag = tag;
        this.mCards = null;
        // -1 means no page has been received yet.
        this.mTotalCount = -1;
        this.mCurrentOffset = 0;
    }

    public StackedCardsHelper(final String tag,
                              final Cards cards,
                              final int currentOffset) {
        this.mTag = tag;
        this.mCards = cards;
        this.mTotalCount = -1;
        this.mCurrentOffset = currentOffset;
    }

    public StackedCardsHelper append(final String jsonCardsStr) throws Exception {
        return append(new JSONObject(jsonCardsStr));
    }

    public StackedCardsHelper append(final JSONObject jsonCards) throws Exception {
        // The response must contain a "meta" object with "total" and "offset" and a "data" array,
        // or org.json throws. The offset is taken from the response as given, not computed
        // locally.
        final JSONObject metaJson = jsonCards.getJSONObject("meta");
        this.mTotalCount = metaJson.getInt("total");
        this.mCurrentOffset = metaJson.getInt("offset");

        final JSONArray cardsJson = jsonCards.getJSONArray("data");
        // Parses with a null key, unlike the "person" key used for match cards.
        final Cards tempCards = new Cards().parsePersonFromCoCastWS(cardsJson, null);

        if (this.mCards != null) {
            this.mCards.addAll(tempCards);
        } else {
            this.mCards = tempCards;
        }

        return this;
    }

    public StackedCardsHelper append(final int totalCount,
                                     final int currentOffset,
                                     final Cards newCards) {

        this.mTotalCount = totalCount;
        this.mCurrentOffset = currentOffset;

        if (this.mCards != null) {
            this.mCards.addAll(newCards);
        } else {
            // Adopts the caller's Cards instance, so later appends add to that same object.
            this.mCards = newCards;
        }

        return this;
    }

    /**
     * clear(false) keeps an empty list, so getCount() is 0. clear(true) also drops the list, so
     * getCount() becomes -1.
     */
    public StackedCardsHelper clear(final boolean setNull) {
        if (this.mCards != null) {
            this.mCards.clear();
        }

        if (setNull) {
            this.mCards = null;
        }

        return this;
    }

    public String getTag() {
        return this.mTag;
    }

    public void setTag(String tag) {
        this.mTag = tag;
    }

    public Cards getCards() { return this.mCards; }

    public void setCards(Cards cards) { this.mCards = cards; }

    public int getCurrentOffset() {
        return this.mCurrentOffset;
    }

    public void setCurrentOffset(int offset) {
        this.mCurrentOffset = offset;
    }

    public int getTotalCount() {
        return this.mTotalCount;
    }

    public void setTotalCount(int totalCount) { this.mTotalCount = totalCount; }

    public int getCount() { return this.mCards != null ? this.mCards.size() : -1; }

    public boolean isLoading() { return this.mIsLoading; }

    public void setIsLoading(boolean isLoading) { this.mIsLoading = isLoading; }

    public boolean isEmpty() { return this.mCards == null || this.mCards.isEmpty(); }

    /**
     * For example, 20 loaded against a total of 45 gives true. Before the first page, count and
     * total are both -1, which gives false. After clear(true) with a total of 45, -1 < 45 gives
     * true.
     */
    public boolean hasMoreAvailable() { return this.getCount() < this.getTotalCount(); }
}
