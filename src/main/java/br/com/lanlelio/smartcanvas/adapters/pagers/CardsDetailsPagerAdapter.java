/*
 * Pages a Cards collection with one CardDetailsFragment per card. getItem stores the card in
 * shared memory and passes its key as an argument. instantiateItem also calls updateCard with the
 * card for that position every time the pager asks for the page, so the fragment holds that card
 * whether or not getItem was just called. setPrimaryItem marks the outgoing fragment invisible and
 * the new primary one visible.
 */
package br.com.lanlelio.smartcanvas.adapters.pagers;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.ViewGroup;

import br.com.lanlelio.smartcanvas.adapters.pagers.base.BasePagerAdapter;
import br.com.lanlelio.smartcanvas.fragments.CardDetailsFragment;
import br.com.lanlelio.smartcanvas.fragments.base.BaseFragment;
import br.com.lanlelio.smartcanvas.models.cards.Card;
import br.com.lanlelio.smartcanvas.models.cards.collections.Cards;
import br.com.lanlelio.smartcanvas.utils.SharedMemoryUtils;

public class CardsDetailsPagerAdapter extends BasePagerAdapter<CardDetailsFragment, Card> {

    public CardsDetailsPagerAdapter(FragmentManager fragmentManager, Cards cards) {
        super(fragmentManager, cards);
    }

    @Override
    public Fragment getItem(int position) {
        Card card = getCard(position);
        Fragment cardDetailsFragment = new CardDetailsFragment()
                .addArgument("card_cached_key", SharedMemoryUtils.SharedMemoryEntry.storeGlobal(card));
        return cardDetailsFragment;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // The base call runs first, so visibility changes only when the given object still differs
        // from currentFragment after it.
        super.setPrimaryItem(container, position, object);
        CardDetailsFragment cardDetailsFragment = (CardDetailsFragment) object;
        if (cardDetailsFragment != currentFragment) {
            if (currentFragment != null)
                currentFragment.setFragmentVisibility(BaseFragment.FragmentVisibility.INVISIBLE);

            currentFragment = cardDetailsFragment;

            if (currentFragment != null)
                currentFragment.setFragmentVisibility(BaseFragment.FragmentVisibility.VISIBLE);
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Log.d(getClass().getSimpleName(), "instantiateItem " + position);
        CardDetailsFragment cardDetailsFragment = (CardDetailsFragment) super.instantiateItem(container, position);
        // The cast assumes every page is a CardDetailsFragment, which holds because getItem
        // creates only that type.
        cardDetailsFragment.updateCard(getCard(position));
        return cardDetailsFragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Log.d(getClass().getSimpleName(), "destroyItem " + position);
        super.destroyItem(container, position, object);
    }

    public Card getCard(int position) {
        return getModel(position);
    }
}
