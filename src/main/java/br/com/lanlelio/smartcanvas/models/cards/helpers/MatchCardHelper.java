/*
 * Wraps a single card with the state of a like or dislike decision made on it: the chosen action,
 * whether it became a match, and two millisecond timestamps. The chainable like(), dislike(),
 * match(), performAction() and processAction() fill these in. hasActionDefined() and wasExecuted()
 * report how far the card has got by testing those fields for null. The card itself may be null,
 * and the card accessors then return fallback values instead of throwing.
 */
package br.com.lanlelio.smartcanvas.models.cards.helpers;

import br.com.lanlelio.smartcanvas.managers.jobs.MatchesJob;
import br.com.lanlelio.smartcanvas.models.cards.Bucket;
import br.com.lanlelio.smartcanvas.models.cards.Card;
import br.com.lanlelio.smartcanvas.models.cards.Person;

import java.io.Serializable;

import org.json.JSONObject;

public class MatchCardHelper implements Serializable {
    private static final long serialVersionUID = 254584852558568758L;

    private final Card mCard;
    private MatchesJob.MatchAction mMatchAction;
    /**
     * Null means no outcome has been recorded yet, and wasExecuted() depends on that.
     */
    private Boolean mIsMatch;
    /**
     * Epoch milliseconds from System.currentTimeMillis(), or null until performAction() or the
     * setter runs.
     */
    private Long mActionPerformed;
    private Long mActionProcessed;

    public MatchCardHelper(final Card card) {
        this.mCard = card;
    }

    public MatchCardHelper(final JSONObject jsonCard) throws Exception {
        // Builds the card from the JSON through a Card with no Bucket, passing the "person" key.
        // Any exception from parsing propagates out of the constructor.
        mCard = new Card((Bucket) null).parsePersonFromCoCastWS(jsonCard, "person");
    }

    public Card getCard() {
        return this.mCard;
    }

    public long getCardId() {
        // -1 stands for "no card".
        return this.mCard != null ? this.mCard.getId() : -1l;
    }

    public String getCardMnemonic() {
        return this.mCard != null ? this.mCard.getMnemonic() : null;
    }

    public String getCardStr() {
        // Returns the literal text "NULL" rather than null when there is no card.
        return this.mCard != null ? this.mCard.getTitle() : "NULL";
    }

    public Person getPerson() { return this.mCard != null ? this.mCard.getBlock(Person.class, 0) : null; }

    public MatchesJob.MatchAction getMatchAction() {
        return this.mMatchAction;
    }

    public void setMatchAction(MatchesJob.MatchAction matchAction) {
        this.mMatchAction = matchAction;
    }

    public Boolean getIsMatch() {
        return mIsMatch;
    }

    public void setIsMatch(final Boolean isMatch) {
        this.mIsMatch = isMatch;
    }

    public boolean hasActionDefined() {
        return this.mMatchAction != null;
    }

    public boolean wasExecuted() { return this.mIsMatch != null; }

    public Long getActionPerformed() {
        return this.mActionPerformed;
    }

    public void setActionPerformed(Long mActionPerformed) {
        this.mActionPerformed = mActionPerformed;
    }

    public Long getActionProcessed() {
        return this.mActionProcessed;
    }

    public void setActionProcessed(Long mActionProcessed) {
        this.mActionProcessed = mActionProcessed;
    }

    /**
     * Both timestamps must be set. For example, performed at 1000 and processed at 1250 gives 250.
     * If either one is missing, the result is -1.
     */
    public Long getExecutionTime() {
        return this.mActionPerformed != null && this.mActionProcessed != null ? this.mActionProcessed - this.mActionPerformed : -1L;
    }

    public MatchCardHelper like() {
        this.mMatchAction = MatchesJob.MatchAction.LIKE;
        return this;
    }

    public MatchCardHelper dislike() {
        this.mMatchAction = MatchesJob.MatchAction.DISLIKE;
        return this;
    }

    public MatchCardHelper match(boolean match) {
        this.mIsMatch = match;
        return this;
    }

    public MatchCardHelper performAction() {
        // Call this before processAction(); in the reverse order getExecutionTime() comes out
        // negative.
        this.mActionPerformed = System.currentTimeMillis();
        return this;
    }

    public MatchCardHelper processAction() {
        this.mActionProcessed = System.currentTimeMillis();
        return this;
    }
}
