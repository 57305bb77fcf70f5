package br.com.lanlelio.smartcanvas.utils;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * "Depth" page swipe: the page leaving to the left slides away as usual, while the page on the
 * right stays in place, fading out and shrinking as if it sat behind.
 */
public class DepthPageTransformerUtils implements ViewPager.PageTransformer {

    private static final float MIN_SCALE = 0.75f;

    @Override
    public void transformPage(View page, float position) {
        if (position <= -1 || position >= 1) {
            // Off screen.
            page.setAlpha(0);
        } else if (position <= 0) {
            // Current page or the one moving to the left: default slide.
            page.setAlpha(1);
            page.setTranslationX(0);
            page.setScaleX(1);
            page.setScaleY(1);
        } else {
            // Page on the right: counter the slide, fade and scale down.
            page.setAlpha(1 - position);
            page.setTranslationX(page.getWidth() * -position);
            float scale = MIN_SCALE + (1 - MIN_SCALE) * (1 - position);
            page.setScaleX(scale);
            page.setScaleY(scale);
        }
    }
}
