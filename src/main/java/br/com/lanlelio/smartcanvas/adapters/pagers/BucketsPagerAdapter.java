/*
 * Pages a Buckets collection with one BucketCardsListFragment per bucket. Each page fragment is
 * created by reflection from fragmentClass and gets its data as arguments: a shared-memory key for
 * the whole Buckets collection, its own bucket index and the display options given to the
 * constructor. setPrimaryItem moves the cards-list callback so that only the current page holds
 * it. refreshBuckets merges new data into the held collection, notifies the pager and refreshes
 * the current page.
 */
package br.com.lanlelio.smartcanvas.adapters.pagers;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.ViewGroup;

import br.com.lanlelio.smartcanvas.adapters.lists.base.BaseRecyclerViewAdapter;
import br.com.lanlelio.smartcanvas.adapters.pagers.base.BasePagerAdapter;
import br.com.lanlelio.smartcanvas.fragments.BucketCardsListFragment;
import br.com.lanlelio.smartcanvas.fragments.base.BaseFragment;
import br.com.lanlelio.smartcanvas.models.cards.Bucket;
import br.com.lanlelio.smartcanvas.models.cards.collections.Buckets;
import br.com.lanlelio.smartcanvas.models.menus.Category;
import br.com.lanlelio.smartcanvas.utils.SharedMemoryUtils;
import br.com.lanlelio.smartcanvas.views.CardView;

public class BucketsPagerAdapter extends BasePagerAdapter<BucketCardsListFragment, Bucket> {

    private final Category category;
    private final CardView.CardViewType cardViewType;
    private final boolean showSeparators;
    private final BaseRecyclerViewAdapter.GenericViewHolderInterface genericViewHolderInterface;
    private final boolean showRefreshFooter;
    /**
     * Instantiated with newInstance, so the class needs an accessible no-argument constructor; if
     * that fails, getItem returns null.
     */
    private final Class<? extends BucketCardsListFragment> fragmentClass;
    private final BucketCardsListFragment.CardsListCallback cardsListCallback;

    public BucketsPagerAdapter(FragmentManager fragmentManager,
                               Category category,
                               Buckets buckets,
                               CardView.CardViewType cardViewType,
                               Class<? extends BucketCardsListFragment> fragmentClass,
                               boolean showSeparators,
                               BaseRecyclerViewAdapter.GenericViewHolderInterface genericViewHolderInterface,
                               boolean showRefreshFooter,
                               BucketCardsListFragment.CardsListCallback cardsListCallback) {
        super(fragmentManager, buckets);

        this.category = category;
        this.cardViewType = cardViewType;
        this.fragmentClass = fragmentClass;
        this.showSeparators = showSeparators;
        this.genericViewHolderInterface = genericViewHolderInterface;
        this.showRefreshFooter = showRefreshFooter;
        this.cardsListCallback = cardsListCallback;
    }

    @Override
    public Fragment getItem(int position) {
        BaseFragment bucketCardsListFragment;

        try {
            // storeGlobal runs each time a page is created and stores the whole collection, not
            // one bucket; the fragment picks its bucket with bucket_index.
            BucketCardsListFragment newFragment = fragmentClass.newInstance();
            bucketCardsListFragment = newFragment
                    .addArgument("buckets_cached_key", SharedMemoryUtils.SharedMemoryEntry.storeGlobal((Buckets) models))
                    .addArgument("bucket_index", position)
                    .addArgument("show_separators", showSeparators)
                    .addArgument("show_refresh_footer", showRefreshFooter)
                    .addArgument("footer_view_holder", genericViewHolderInterface)
                    .addArgument("cards_view_type", cardViewType)
                    .addArgument("cards_category", category);
        } catch (Exception e) {
            // Any failure, reflection or argument building, is printed and gives a null page
            // fragment.
            e.printStackTrace();
            bucketCardsListFragment = null;
        }

        return bucketCardsListFragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        CharSequence title;
        try {
            title = getBucket(position).getFormattedName();
        } catch (Exception e) {
            e.printStackTrace();
            // If the bucket lookup or its name formatting throws, the title falls back to the
            // category's menu title, or to a fixed string when there is no category.
            title = category != null ? category.getMenuTitle() : "SCROLL_IF_CONTENTS_NOT_FIT_IN_SCREEN";
        }
        return title;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        BucketCardsListFragment bucketCardsListFragment = (BucketCardsListFragment) object;
        // Nothing happens unless the primary page changes. The callback is removed from the
        // outgoing fragment before the base call, then set on whatever currentFragment holds after
        // it, so two pages never hold the callback at once.
        if (bucketCardsListFragment != currentFragment) {
            if (currentFragment != null)
                currentFragment.setCardsListCallback(null);

            super.setPrimaryItem(container, position, object);

            if (currentFragment != null)
                currentFragment.setCardsListCallback(cardsListCallback);
        }
    }

    public Bucket getBucket(int position) {
        return getModel(position);
    }

    public void refreshBuckets(Buckets buckets) {
        try {
            // The held collection is updated in place; if the cast or the merge throws, the pager
            // is still notified and the current page still refreshed.
            Buckets oldBuckets = (Buckets) getModels();
            oldBuckets.updateBuckets(buckets);
        } catch (Exception e) {
            e.printStackTrace();
        }
        notifyDataSetChanged();

        if (currentFragment != null)
            currentFragment.refreshFragment(null);
    }
}
