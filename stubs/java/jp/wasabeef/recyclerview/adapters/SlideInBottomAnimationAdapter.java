// Replacement for jp.wasabeef.recyclerview.adapters.SlideInBottomAnimationAdapter
// (recyclerview-animators, not served by any registry): each bound item slides up from one item
// height below its place.
package jp.wasabeef.recyclerview.adapters;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SlideInBottomAnimationAdapter extends AnimationAdapter {

    public SlideInBottomAnimationAdapter(RecyclerView.Adapter adapter) {
        super(adapter);
    }

    @Override
    protected Animator[] getAnimators(final View view) {
        // The offset is read on every frame: a newly created view is measured only after binding.
        ValueAnimator slide = ValueAnimator.ofFloat(1f, 0f);
        slide.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                view.setTranslationY((Float) animation.getAnimatedValue() * view.getHeight());
            }
        });
        return new Animator[]{slide};
    }
}
