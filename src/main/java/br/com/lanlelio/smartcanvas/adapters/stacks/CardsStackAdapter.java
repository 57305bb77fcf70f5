package br.com.lanlelio.smartcanvas.adapters.stacks;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import br.com.lanlelio.smartcanvas.managers.UserManager;
import br.com.lanlelio.smartcanvas.models.cards.Card;
import br.com.lanlelio.smartcanvas.models.cards.collections.Cards;
import br.com.lanlelio.smartcanvas.models.cards.helpers.MatchCardHelper;
import br.com.lanlelio.smartcanvas.models.user.User;
import br.com.lanlelio.smartcanvas.views.CardView;

import java.util.ArrayList;

/**
 * Adapter to inflates each card.
 */
public class CardsStackAdapter extends BaseAdapter {

    private final Object lock = new Object();
    private final Context context;
    private final CardView.CardViewType cardViewType;
    private final CardView.CardActionCallback cardActionCallback;
    private final ArrayList<Card> cards;
    private final int resourceId;
    private final User user;

    /**
     * Constructor.
     * @param context context
     * @param resourceId resource id of xml layout
     * @param cardViewType the card view type
     * @param cardActionCallback Callback for the card actions.
     */
    public CardsStackAdapter(final Context context, final int resourceId,
                             final CardView.CardViewType cardViewType,
                             final CardView.CardActionCallback cardActionCallback) {

        this.context = context;
        this.resourceId = resourceId;
        this.cardViewType = cardViewType;
        this.cardActionCallback = cardActionCallback;
        this.cards = new ArrayList<>();
        // The user is read once, at construction. Every card is bound with this one value.
        this.user = UserManager.getInstance().getUser();
    }

    /**
     * Adds cards to the adaper.
     * @param cards cards to add.
     */
    public void addCards(final Cards cards) {

        // Cards must not be null. The change is announced outside the lock so listeners never run
        // while it is held.
        synchronized (this.lock) {

            this.cards.addAll(cards);
        }

        notifyDataSetChanged();
    }

    /**
     * Clear all cards.
     */
    public void clear() {

        synchronized (this.lock) {

            this.cards.clear();
        }

        notifyDataSetChanged();
    }

    /**
     * Replace cards to the adaper.
     * @param cards cards to add.
     * @param allowDuplicates True if allow duplicates and false if not
     */
    public void replaceCards(final Cards cards, boolean allowDuplicates) {

        if (cards != null) {

            synchronized (this.lock) {

                // Both lists are built first so neither this.cards nor cards is changed while it
                // is being iterated.
                Cards cardsToAdd = new Cards();
                Cards cardsToRemove = new Cards();

                for (Card card : cards) {

                    // Without duplicates, a card is added only if an equal one is not already
                    // shown.
                    if (allowDuplicates || !this.cards.contains(card)) {

                        cardsToAdd.add(card);
                    }
                }

                for (Card card : this.cards) {

                    // Without duplicates, only cards missing from the new set are removed. With
                    // duplicates allowed, every current card is queued for removal.
                    if (allowDuplicates || !cards.contains(card)) {

                        cardsToRemove.add(card);
                    }
                }

                // Removing runs before adding, since removeAll drops every element equal to a
                // queued card, which would include equal cards just added.
                this.cards.removeAll(cardsToRemove);
                this.cards.addAll(cardsToAdd);
            }
        }

        // Runs even when cards is null, so a null argument only triggers a redraw.
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(final int position) {
        return getMatchCardHelper(position);
    }

    /**
     * Get the MatchCardHelper object at position
     * @param position position
     * @return MatchCardHelper object
     */
    public MatchCardHelper getMatchCardHelper(int position) {

        synchronized (this.lock) {

            // A new helper wraps the card on every call. Invalid positions give null.
            return isValidPosition(position) ? new MatchCardHelper(cards.get(position)) : null;
        }
    }

    @Override
    public int getCount() {

        return cards != null ? cards.size() : 0;
    }

    @Override
    public long getItemId(final int position) {
        return getItem(position).hashCode();
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        Card card = cards.get(position);

        // A recycled view that is not a CardView is replaced. The layout in resourceId must
        // inflate to a CardView, or the cast below throws.
        if (convertView == null || !(convertView instanceof CardView)) {

            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(resourceId, parent, false);
        }

        // Update card in the CardView.
        CardView cardView = (CardView) convertView;
        cardView.setCard(card, cardViewType, user);
        cardView.setCardCallback(cardActionCallback);

        return convertView;
    }

    /**
     * Check valid position
     * @param position position
     * @return Returns if position is valid
     */
    public boolean isValidPosition(int position) {

        return cards != null && position >= 0 && position < cards.size();
    }
}
