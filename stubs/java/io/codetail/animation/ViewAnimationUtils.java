// Replacement for io.codetail.animation.ViewAnimationUtils (CircularReveal library, not served by
// any registry): runs the platform's circular reveal (android.view.ViewAnimationUtils).
package io.codetail.animation;

import android.view.View;

public final class ViewAnimationUtils {
    private ViewAnimationUtils() {
    }

    public static SupportAnimator createCircularReveal(View view, int centerX, int centerY, float startRadius, float endRadius) {
        return new SupportAnimator(android.view.ViewAnimationUtils.createCircularReveal(view, centerX, centerY, startRadius, endRadius));
    }
}
