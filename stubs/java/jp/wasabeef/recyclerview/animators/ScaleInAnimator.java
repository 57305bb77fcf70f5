// Replacement for jp.wasabeef.recyclerview.animators.ScaleInAnimator (recyclerview-animators, not
// served by any registry): added items grow from nothing to full size, removed items shrink away,
// both with the given interpolator.
package jp.wasabeef.recyclerview.animators;

import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.Interpolator;

public class ScaleInAnimator extends BaseItemAnimator {

    public ScaleInAnimator(Interpolator interpolator) {
        super(interpolator);
    }

    @Override
    protected void preAnimateAdd(View view) {
        view.setScaleX(0f);
        view.setScaleY(0f);
    }

    @Override
    protected void animateAddImpl(ViewPropertyAnimator animator) {
        animator.scaleX(1f).scaleY(1f);
    }

    @Override
    protected void animateRemoveImpl(ViewPropertyAnimator animator) {
        animator.scaleX(0f).scaleY(0f);
    }
}
