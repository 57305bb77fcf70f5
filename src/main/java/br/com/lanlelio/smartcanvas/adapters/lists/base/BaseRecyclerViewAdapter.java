/*
 * Wraps a subclass's list of card models in a RecyclerView adapter that can add one header row and
 * one footer row around it. The header and footer are single holders built before the adapter and
 * passed in; onCreateViewHolder hands them back for view types -1 and -2, and every other position
 * goes to the abstract main-item methods. When a header exists, adapter positions are one higher
 * than main positions. The number of main rows is capped by itemLimit when it is zero or more.
 * GenericFooterHolder builds a footer from a GenericViewHolderInterface, which supplies its view,
 * runs its setup once and configures it on each bind.
 */
package br.com.lanlelio.smartcanvas.adapters.lists.base;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import br.com.lanlelio.smartcanvas.activities.base.BaseActivity;
import br.com.lanlelio.smartcanvas.helpers.AppHelper;
import br.com.lanlelio.smartcanvas.managers.UserManager;
import br.com.lanlelio.smartcanvas.models.cards.base.BaseCardModel;
import br.com.lanlelio.smartcanvas.models.user.User;

import java.io.Serializable;

public abstract class BaseRecyclerViewAdapter<T extends BaseCardModel> extends RecyclerView.Adapter {

    /**
     * Footer whose view, one-time setup and per-bind configuration all come from a
     * GenericViewHolderInterface. The constructor calls itemViewHolderInterface.getMainView before
     * any null check, so that argument must be non-null here even though the later methods test
     * it.
     */
    public static class GenericFooterHolder extends FooterViewHolder implements GenericViewHolderInterface {

        private final BaseActivity activity;
        private final GenericViewHolderInterfaceUpdater updaterInterface;
        private final GenericViewHolderInterface itemViewHolderInterface;

        public GenericFooterHolder(BaseActivity activity,
                GenericViewHolderInterfaceUpdater updaterInterface,
                GenericViewHolderInterface itemViewHolderInterface) {
            // The view has to exist before super is called, so it is taken from the interface
            // before any field is assigned.
            super(itemViewHolderInterface.getMainView(activity));
            this.activity = activity;
            this.updaterInterface = updaterInterface;
            this.itemViewHolderInterface = itemViewHolderInterface;

            // Setup runs once per holder, on the itemView that super just stored;
            // configFooterHolder then runs on every bind.
            setupViewHolder(activity, getMainView(activity));
        }

        @Override
        public void setupViewHolder(BaseActivity activity, View itemView) {
            if (itemViewHolderInterface != null)
                itemViewHolderInterface.setupViewHolder(activity, itemView);
        }

        @Override
        public void configFooterHolder(View itemView) {
            configViewHolder(activity, updaterInterface, itemView);
        }

        @Override
        public View getMainView() {
            return getMainView(activity);
        }

        @Override
        public void configViewHolder(BaseActivity baseActivity, GenericViewHolderInterfaceUpdater updaterInterface, View itemView) {
            if (itemViewHolderInterface != null)
                itemViewHolderInterface.configViewHolder(baseActivity, updaterInterface, itemView);
        }

        @Override
        public View getMainView(BaseActivity baseActivity) {
            // The holder's own itemView wins; the interface is asked for a view only when itemView
            // is null.
            return itemView != null ? itemView : itemViewHolderInterface != null ? itemViewHolderInterface.getMainView(baseActivity) : null;
        }
    }

    /**
     * Passed through to configViewHolder, where it can be asked whether a given item view should
     * show its separator.
     */
    public interface GenericViewHolderInterfaceUpdater extends Serializable {

        public boolean viewSeparatorIsVisible(View itemView);
    }

    public interface GenericViewHolderInterface extends Serializable {

        public void setupViewHolder(BaseActivity baseActivity, View itemView);

        public void configViewHolder(BaseActivity baseActivity, GenericViewHolderInterfaceUpdater updaterInterface, View itemView);

        public View getMainView(BaseActivity baseActivity);
    }

    public interface FooterViewHolderInterface extends Serializable {

        public void configFooterHolder(View itemView);

        public View getMainView();
    }

    public interface HeaderViewHolderInterface extends Serializable {

        public void configHeaderHolder(View itemView);

        public View getMainView();
    }

    /**
     * getMainView returns the holder's own itemView, and onBindViewHolder passes that view back
     * into configFooterHolder.
     */
    public static abstract class FooterViewHolder extends RecyclerView.ViewHolder implements FooterViewHolderInterface {

        private static final long serialVersionUID = 808536129314243298L;

        public FooterViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public View getMainView() {
            return itemView;
        }
    }

    public static abstract class HeaderViewHolder extends RecyclerView.ViewHolder implements HeaderViewHolderInterface {

        private static final long serialVersionUID = 1887865839569173552L;

        public HeaderViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public View getMainView() {
            return itemView;
        }
    }

    /**
     * A negative value means no limit; zero or more caps the main rows that getItemCount reports.
     */
    protected int itemLimit;
    /**
     * Read once from UserManager in the constructor and not refreshed afterwards.
     */
    protected User user;
    protected Context context;
    /**
     * The same instance is returned for every header or footer request, so an adapter shows at
     * most one of each.
     */
    protected HeaderViewHolder headerHolder;
    protected FooterViewHolder footerHolder;

    public BaseRecyclerViewAdapter(Context context, HeaderViewHolder headerHolder, FooterViewHolder footerHolder, int itemLimit) {
        this.context = context;
        this.itemLimit = itemLimit;
        this.headerHolder = headerHolder;
        this.footerHolder = footerHolder;
        this.user = UserManager.getInstance().getUser();
    }

    public abstract RecyclerView.ViewHolder createMainViewHolder(ViewGroup parent, int viewType);

    public abstract void bindMainViewHolder(RecyclerView.ViewHolder holder, int position);

    public abstract int getMainItemViewType(int position);

    public abstract int getMainItemCount();

    public abstract T getMainItem(int position);

    public abstract int getMainItemPosition(T item);

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            // These values come from getItemViewType, so getMainItemViewType must never return -1
            // or -2, or a main row would receive the shared header or footer holder.
            case -1: //HEADER
                return headerHolder;
            case -2: //FOOTER
                return footerHolder;
        }

        return createMainViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Header rows are detected through the interface and footer rows through the
        // FooterViewHolder class, so a holder matching both is bound as a header. Full span makes
        // the row cross every column in a staggered grid; other layout managers skip the call.
        if (holder instanceof HeaderViewHolderInterface) {
            ((HeaderViewHolderInterface) holder).configHeaderHolder(((HeaderViewHolderInterface) holder).getMainView());
            ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
            if (layoutParams instanceof StaggeredGridLayoutManager.LayoutParams)
                ((StaggeredGridLayoutManager.LayoutParams) layoutParams).setFullSpan(true);
        } else if (holder instanceof FooterViewHolder) {
            ((FooterViewHolderInterface) holder).configFooterHolder(((FooterViewHolderInterface) holder).getMainView());
            ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
            if (layoutParams instanceof StaggeredGridLayoutManager.LayoutParams)
                ((StaggeredGridLayoutManager.LayoutParams) layoutParams).setFullSpan(true);
        } else {
            // The raw adapter position is passed, header offset included; getItemAt(position,
            // false) turns it into a main position.
            bindMainViewHolder(holder, position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Example: with a header, a footer and 3 main items the count is 5, so position 0 gives
        // -1, position 4 gives -2, and positions 1 to 3 go to getMainItemViewType with those same
        // raw positions.
        return headerHolder != null && position == 0 ? -1 /*HEADER*/ : footerHolder != null && position == getItemCount() - 1 ? -2 /*FOOTER*/ : getMainItemViewType(position);
    }

    @Override
    public int getItemCount() {
        int mainItemCount = getMainItemCount();
        // Examples: itemLimit 10 with 25 main items gives 10; itemLimit -1 gives 25; itemLimit 0
        // leaves only the header and footer rows.
        mainItemCount = itemLimit >= 0 ? Math.min(itemLimit, mainItemCount) : mainItemCount;
        mainItemCount += headerHolder != null ? 1 : 0;
        mainItemCount += footerHolder != null ? 1 : 0;
        return mainItemCount;
    }

    public T getItemAt(int position, boolean checkType) {
        // Any negative view type, header or footer, returns null instead of a model.
        if (checkType) {
            int viewType = getItemViewType(position);
            if (viewType < 0)
                return null;

            // A model row converts as below.
            return getItemAt(position, false);
        } else {
            // Example: with a header, adapter position 3 maps to getMainItem(2). This branch does
            // no type check, so header or footer positions reach getMainItem as well.
            if (headerHolder != null)
                position--;
            return getMainItem(position);
        }
    }

    public int getItemPosition(T item) {
        // Inverse of getItemAt: the header adds one and the footer has no effect.
        int position = getMainItemPosition(item);
        position += headerHolder != null ? 1 : 0;
        return position;
    }

    /**
     * If notifyDataSetChanged throws IllegalStateException, the call is posted to the main thread
     * again after 256 ms. Each retry has the same catch, so it keeps retrying until one attempt
     * succeeds.
     */
    public void notifyDataSetChangedSafely() {
        try {
            notifyDataSetChanged();
        } catch (IllegalStateException e) {
            Log.w(BaseRecyclerViewAdapter.class.getSimpleName(), "HIDEOUSLY_UGLY_HACK!");
            AppHelper.postToMainThreadDelayed(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChangedSafely();
                }
            }, 256L);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // Both attach and detach hooks only log the RecyclerView.
        Log.d(getClass().getSimpleName(), "onAttachedToRecyclerView: " + recyclerView.toString());
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        Log.d(getClass().getSimpleName(), "onDetachedFromRecyclerView: " + recyclerView.toString());
    }

    public Context getContext() {
        return context;
    }
}
