/*
 * Supplies card items to a RecyclerView as the main section of the base adapter, which also
 * handles the header, footer and item limit. The cards live in one list field; the setters and the
 * add, remove and clear methods change that list and refresh the view when asked. Each card's main
 * category sets its view type (ordinal plus one). When holders are created, that view type picks a
 * layout from the category-to-layout map. Binding then hands the card, the display type and the
 * action callback to the card view.
 */
package br.com.lanlelio.smartcanvas.adapters.lists;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.lanlelio.smartcanvas.adapters.lists.base.BaseRecyclerViewAdapter;
import br.com.lanlelio.smartcanvas.gcpnext.R;
import br.com.lanlelio.smartcanvas.models.cards.Bucket;
import br.com.lanlelio.smartcanvas.models.cards.Card;
import br.com.lanlelio.smartcanvas.models.cards.base.BaseCardModel;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContent;
import br.com.lanlelio.smartcanvas.models.cards.collections.Cards;
import br.com.lanlelio.smartcanvas.views.CardView;

import butterknife.Bind;
import butterknife.ButterKnife;

import java.util.HashMap;

@SuppressWarnings({"UnusedDeclaration", "unused"})
public class CardsListAdapter extends BaseRecyclerViewAdapter {

    // Maps each content category to a layout resource; getLayoutForViewType reads it when holders
    // are created.
    protected HashMap<BlockContent.BlockContentCategory, Integer> categoryLayouts;
    protected CardView.CardViewType cardViewType;
    protected Cards cards;
    protected CardView.CardActionCallback cardCallback;

    // Takes the cards out of the bucket; a null bucket gives null cards, which the main
    // constructor turns into an empty list.
    public CardsListAdapter(Context context, HeaderViewHolder headerViewHolder, FooterViewHolder footerViewHolder, HashMap<BlockContent.BlockContentCategory, Integer> layouts, CardView.CardViewType cardViewType, Bucket bucket, int itemsLimit, CardView.CardActionCallback cardCallback) {
        this(context, headerViewHolder, footerViewHolder, layouts, cardViewType, (bucket != null) ? bucket.getCards() : null, itemsLimit, cardCallback);
    }

    public CardsListAdapter(Context context, HeaderViewHolder headerViewHolder, FooterViewHolder footerViewHolder, HashMap<BlockContent.BlockContentCategory, Integer> layouts, CardView.CardViewType cardViewType, Cards cards, int itemsLimit, CardView.CardActionCallback cardCallback) {
        super(context, headerViewHolder, footerViewHolder, itemsLimit);
        this.cardCallback = cardCallback;
        this.cardViewType = cardViewType;
        this.categoryLayouts = layouts;
        // Deleted models are filtered out here and in setCards. After this, cards is never null unless
        // setCards is later given null.
        this.cards = ((cards != null) ? BaseCardModel.filterDeletedModels(cards) : new Cards());
    }

    // A null bucket gives an empty list, unlike setCards(null), which leaves cards null and the
    // main section empty.
    public void setBucket(Bucket value) {
        setCards((value != null) ? value.getCards() : new Cards());
    }

    public void setCards(Cards value) {
        cards = (value != null) ? BaseCardModel.filterDeletedModels(value) : null;
        notifyDataSetChangedSafely();
    }

    // Adds the card only if it belongs to a bucket and is not already listed. The position is
    // clamped to 0..size: with 3 cards, position 10 inserts at 3 and -2 inserts at 0.
    public void addCard(Card card, int position, boolean update) {
        if (cards != null && card != null && card.getBucket() != null) {
            try {
                if (!cards.contains(card)) {
                    cards.add(Math.max(0, Math.min(cards.size(), position)), card);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Sits in finally, so the refresh happens even when the insert throws, but only
                // when the caller passes update; callers making several changes can pass false and
                // refresh once.
                if (update) {
                    notifyDataSetChangedSafely();
                }
            }
        }
    }

    // Removes the card if it is present; an absent card changes nothing, but with update true the
    // view is still refreshed while the list exists.
    public void removeCard(Card card, boolean update) {
        if (cards != null && card != null) {
            try {
                if (cards.contains(card)) {
                    cards.remove(card);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (update) {
                    notifyDataSetChangedSafely();
                }
            }
        }
    }

    // Empties the list in place, so cards stays non-null; a null list is left as it is.
    public void clearCards(boolean update) {
        if (cards != null) {
            try {
                cards.clear();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (update) {
                    notifyDataSetChangedSafely();
                }
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder createMainViewHolder(ViewGroup parent, int viewType) {
        // The layout depends on the category held in viewType; see getLayoutForViewType.
        View view = LayoutInflater.from(getContext()).inflate(getLayoutForViewType(viewType), parent, false);
        return new CardViewHolder(view);

    }

    @Override
    public void bindMainViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof CardViewHolder) {
            // Reads without the ads offset, the same flag getMainItemViewType passes through
            // getMainCategory.
            Card card = (Card) getItemAt(position, false);
            if (card != null) {
                ((CardViewHolder) holder).bindCard(((CardViewHolder) holder).getItemView(), card, position);
            }
            ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
            if (layoutParams instanceof StaggeredGridLayoutManager.LayoutParams) {
                StaggeredGridLayoutManager.LayoutParams flexboxLayoutParams = (StaggeredGridLayoutManager.LayoutParams) layoutParams;
                // Keeps each card to a single column when the list uses a staggered grid; other
                // layout managers are left alone.
                flexboxLayoutParams.setFullSpan(false);
            }
        }
    }

    public class CardViewHolder extends RecyclerView.ViewHolder {

        @Bind(R.id.smart_card_view) protected CardView mCardView;

        public CardViewHolder(View v) {
            super(v);
            ButterKnife.bind(this, v);
        }

        /**
         * Sets up the card view with the adapter's display type, the inherited user field and the
         * shared action callback; v and position are not used.
         */
        public void bindCard(View v, Card card, int position) {
            mCardView.setCard(card, cardViewType, user);
            mCardView.setCardCallback(cardCallback);
        }

        public View getItemView() {
            return itemView;
        }
    }

    @Override
    public int getMainItemCount() {
        // A null list counts as zero items.
        return (cards != null) ? cards.size() : 0;
    }

    @Override
    public int getMainItemViewType(int position) {
        BlockContent.BlockContentCategory category = getMainCategory(position, false);
        if (category != null) {
            // Shifted by one so that 0 stays free for a card with no category; ordinal 2 gives
            // view type 3, which getLayoutForViewType maps back to values()[2].
            return category.ordinal() + 1;
        }
        return 0;
    }

    public Card getCard(int position) {
        // Positions out of range give null instead of throwing.
        return (cards != null && cards.isInRange(position)) ? cards.get(position) : null;
    }

    public int indexOfCard(Card card) {
        // Gives -1 when the card is absent or the list is null.
        return (cards != null) ? cards.indexOf(card) : -1;
    }

    protected BlockContent.BlockContentCategory getMainCategory(int position, boolean withAdsOffset) {
        Card card = (Card) getItemAt(position, withAdsOffset);
        return card.getMainCategory();
    }

    @Override
    public int getMainItemPosition(BaseCardModel model) {
        // The model is cast to Card, so callers must pass a card.
        return indexOfCard((Card) model);
    }

    @Override
    public BaseCardModel getMainItem(int position) {
        return getCard(position);
    }

    protected int getLayoutForViewType(int viewType) {
        int layout = 0;
        // view types -1, -2 and 0 have no category layout
        if (viewType != -1 && viewType != -2 && viewType != 0) {
            // Undoes the +1 from getMainItemViewType to get the category back.
            BlockContent.BlockContentCategory category = BlockContent.BlockContentCategory.values()[viewType - 1];
            layout = categoryLayouts.get(category);
        }
        // Logs each view-type-to-layout pair; a layout of 0 means no category layout was chosen.
        Log.i(getClass().getSimpleName(), String.format("%d -> %d", viewType, layout));
        return layout;
    }

}
