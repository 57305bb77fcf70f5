package br.com.lanlelio.smartcanvas.views.hacks;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stands in the CoordinatorLayout for the floating action button or menu currently in use, so
 * ScrollingFABBehavior moves and hides that view through getFamOrFab.
 */
public class FABPositionIndicatorViewHack extends View {

    private View mFabOrFam;

    public FABPositionIndicatorViewHack(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFabOrFam(View fabOrFam) {
        mFabOrFam = fabOrFam;
    }

    /**
     * Null until setFabOrFam is called.
     */
    public View getFamOrFab() {
        return mFabOrFam;
    }
}
