package br.com.lanlelio.smartcanvas.adapters.pagers.base;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.view.ViewGroup;

import br.com.lanlelio.smartcanvas.fragments.base.BaseFragment;
import br.com.lanlelio.smartcanvas.models.cards.base.BaseCardModel;

import java.util.List;

/**
 * Base adapter for pagers of card fragments.
 */
public abstract class BasePagerAdapter<T extends BaseFragment, M extends BaseCardModel> extends FragmentStatePagerAdapter {

    protected T currentFragment = null;
    protected List<M> models;

    /**
     * Constructor
     * @param fragmentManager the fragmentManager
     * @param models the list of models
     */
    public BasePagerAdapter(final FragmentManager fragmentManager, final List<M> models) {

        super(fragmentManager);

        // The double cast through the raw List lets the filtered list be stored as List<M>. Models
        // flagged as deleted never reach the pager.
        this.models = (List<M>) (List) BaseCardModel.filterDeletedModels(models);
    }

    /**
     * When the user swipes to the next item, the previous fragment is marked invisible and the new one visible
     * @param container the container
     * @param position the current position
     * @param object the fragment of the current page
     */
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {

        super.setPrimaryItem(container, position, object);

        // ViewPager can call this many times for the same page. The identity check below makes
        // visibility change only when the primary page really switches.
        T fragment = (T)object;

        if (fragment != currentFragment) {

            // Guarded because no page has been primary yet on the first call.
            if (currentFragment != null) {

                currentFragment.setFragmentVisibility(BaseFragment.FragmentVisibility.INVISIBLE);
            }

            currentFragment = fragment;

            if (currentFragment != null) {

                currentFragment.setFragmentVisibility(BaseFragment.FragmentVisibility.VISIBLE);
            }
        }
    }

    @Override
    public int getItemPosition(Object object) {
        // Models not found give indexOf -1, which PagerAdapter reads as POSITION_UNCHANGED. A null
        // list gives POSITION_NONE.
        return this.models != null ? this.models.indexOf(object) : PagerAdapter.POSITION_NONE;
    }

    @Override
    public int getCount() {
        return this.models != null ? this.models.size() : 0;
    }

    /**
     * Gets the models
     * @return Returns the models
     */
    public List<M> getModels() {
        return models;
    }

    /**
     * Gets the model at position
     * @param position the position
     * @return Returns the model at x position
     */
    public M getModel(int position) {
        // Out-of-range positions and a null list return null instead of throwing.
        return models != null && position >= 0 && position < models.size() ? models.get(position) : null;
    }

    /**
     * Gets the current fragment
     * @return the fragment on screen
     */
    public T getCurrentFragment() {
        return currentFragment;
    }
}
