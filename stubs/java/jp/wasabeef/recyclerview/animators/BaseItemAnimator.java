// Replacement for jp.wasabeef.recyclerview.animators.BaseItemAnimator (recyclerview-animators, not
// served by any registry): a RecyclerView item animator whose subclass says how an added item
// comes in and a removed item goes out. Moved items slide to their new place; changed items are
// shown at once. Added items wait for the removals to finish.
package jp.wasabeef.recyclerview.animators;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseItemAnimator extends SimpleItemAnimator {
    private static final int ADD = 0;
    private static final int REMOVE = 1;
    private static final int MOVE = 2;

    protected final Interpolator mInterpolator;
    private final Interpolator moveInterpolator = new DecelerateInterpolator();
    private final List<Pending> pending = new ArrayList<>();
    private final List<RecyclerView.ViewHolder> running = new ArrayList<>();

    private static final class Pending {
        final RecyclerView.ViewHolder holder;
        final int type;

        Pending(RecyclerView.ViewHolder holder, int type) {
            this.holder = holder;
            this.type = type;
        }
    }

    protected BaseItemAnimator(Interpolator interpolator) {
        mInterpolator = interpolator;
    }

    /** Puts the view of an item about to be added in its start state. */
    protected abstract void preAnimateAdd(View view);

    /** Sets the end values of the add animation. */
    protected abstract void animateAddImpl(ViewPropertyAnimator animator);

    /** Sets the end values of the remove animation. */
    protected abstract void animateRemoveImpl(ViewPropertyAnimator animator);

    @Override
    public boolean animateRemove(RecyclerView.ViewHolder holder) {
        endAnimation(holder);
        pending.add(new Pending(holder, REMOVE));
        return true;
    }

    @Override
    public boolean animateAdd(RecyclerView.ViewHolder holder) {
        endAnimation(holder);
        preAnimateAdd(holder.itemView);
        pending.add(new Pending(holder, ADD));
        return true;
    }

    @Override
    public boolean animateMove(RecyclerView.ViewHolder holder, int fromX, int fromY, int toX, int toY) {
        View view = holder.itemView;
        fromX += (int) view.getTranslationX();
        fromY += (int) view.getTranslationY();
        endAnimation(holder);
        if (fromX == toX && fromY == toY) {
            dispatchMoveFinished(holder);
            return false;
        }
        view.setTranslationX(fromX - toX);
        view.setTranslationY(fromY - toY);
        pending.add(new Pending(holder, MOVE));
        return true;
    }

    /**
     * Changes end at once and return false, so old and new views swap with no animation; the
     * library cross-fades them as RecyclerView's DefaultItemAnimator does.
     */
    @Override
    public boolean animateChange(RecyclerView.ViewHolder oldHolder, RecyclerView.ViewHolder newHolder,
                                 int fromX, int fromY, int toX, int toY) {
        if (oldHolder != null) {
            endAnimation(oldHolder);
            dispatchChangeFinished(oldHolder, true);
        }
        if (newHolder != null && newHolder != oldHolder) {
            endAnimation(newHolder);
            dispatchChangeFinished(newHolder, false);
        }
        return false;
    }

    @Override
    public void runPendingAnimations() {
        boolean removals = false;
        for (Pending item : pending) {
            removals |= item.type == REMOVE;
        }
        List<Pending> starting = new ArrayList<>(pending);
        pending.clear();
        for (Pending item : starting) {
            // Moves start together with the removals, and adds are delayed only by the remove
            // duration; the library, following DefaultItemAnimator, holds moves until removals end
            // and holds adds until moves and changes end as well.
            start(item, removals ? getRemoveDuration() : 0);
        }
    }

    private void start(final Pending item, long addDelay) {
        final View view = item.holder.itemView;
        final ViewPropertyAnimator animator = view.animate();
        if (item.type == ADD) {
            animateAddImpl(animator);
            animator.setDuration(getAddDuration()).setStartDelay(addDelay).setInterpolator(mInterpolator);
        } else if (item.type == REMOVE) {
            animateRemoveImpl(animator);
            animator.setDuration(getRemoveDuration()).setStartDelay(0).setInterpolator(mInterpolator);
        } else {
            animator.translationX(0).translationY(0);
            animator.setDuration(getMoveDuration()).setStartDelay(0).setInterpolator(moveInterpolator);
        }
        running.add(item.holder);
        animator.setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (item.type == ADD) {
                    dispatchAddStarting(item.holder);
                } else if (item.type == REMOVE) {
                    dispatchRemoveStarting(item.holder);
                } else {
                    dispatchMoveStarting(item.holder);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animator.setListener(null);
                if (running.remove(item.holder)) {
                    finish(item);
                    dispatchFinishedWhenDone();
                }
            }
        }).start();
    }

    private void finish(Pending item) {
        View view = item.holder.itemView;
        view.setAlpha(1f);
        view.setScaleX(1f);
        view.setScaleY(1f);
        view.setTranslationX(0f);
        view.setTranslationY(0f);
        if (item.type == ADD) {
            dispatchAddFinished(item.holder);
        } else if (item.type == REMOVE) {
            dispatchRemoveFinished(item.holder);
        } else {
            dispatchMoveFinished(item.holder);
        }
    }

    private void dispatchFinishedWhenDone() {
        if (!isRunning()) {
            dispatchAnimationsFinished();
        }
    }

    @Override
    public void endAnimation(RecyclerView.ViewHolder holder) {
        holder.itemView.animate().cancel();
        for (int i = pending.size() - 1; i >= 0; i--) {
            if (pending.get(i).holder == holder) {
                finish(pending.remove(i));
            }
        }
        dispatchFinishedWhenDone();
    }

    @Override
    public void endAnimations() {
        for (RecyclerView.ViewHolder holder : new ArrayList<>(running)) {
            holder.itemView.animate().cancel();
        }
        for (Pending item : pending) {
            finish(item);
        }
        pending.clear();
        dispatchAnimationsFinished();
    }

    @Override
    public boolean isRunning() {
        return !pending.isEmpty() || !running.isEmpty();
    }
}
