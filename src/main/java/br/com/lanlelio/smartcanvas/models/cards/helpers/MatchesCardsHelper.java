/*
 * Holds the list of candidate cards offered for matching and refreshes it from JSON arrays. Each
 * update parses the array with the "person" key. When a list already exists it is refilled in
 * place; otherwise the parsed list becomes the list.
 */
package br.com.lanlelio.smartcanvas.models.cards.helpers;

import br.com.lanlelio.smartcanvas.models.cards.Bucket;
import br.com.lanlelio.smartcanvas.models.cards.collections.Buckets;
import br.com.lanlelio.smartcanvas.models.cards.collections.Cards;

import java.io.Serializable;

import org.json.JSONArray;

public class MatchesCardsHelper implements Serializable {
    private static final long serialVersionUID = 1541426802159733720L;

    private Cards mCards;

    public MatchesCardsHelper() {
        this.mCards = null;
    }

    public MatchesCardsHelper(final Cards cards) {
        this.mCards = cards;
    }

    public MatchesCardsHelper update(final String jsonCardsStr) throws Exception {
        // The string must be a JSON array, or the JSONArray constructor throws.
        return update(new JSONArray(jsonCardsStr));
    }

    public MatchesCardsHelper update(final JSONArray jsonCards) throws Exception {
        Cards tempCards = new Cards().parsePersonFromCoCastWS(jsonCards, "person");

        if (this.mCards != null) {
            // Keeps the same Cards object, so a reference taken earlier from getCards() is the one
            // that changes.
            this.mCards.replaceAll(tempCards);
        } else {
            this.mCards = tempCards;
        }

        return this;
    }

    public Cards getCards() { return this.mCards; }

    public void setCards(Cards cards) { this.mCards = cards; }

    /**
     * -1 means no list has been set, which is different from an empty list (0).
     */
    public int getCount() { return this.mCards != null ? this.mCards.size() : -1; }

    public boolean isEmpty() { return this.mCards == null || this.mCards.isEmpty(); }

    public Buckets getBuckets() { return new Buckets(new Bucket(this.mCards)); }
}
