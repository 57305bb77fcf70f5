package br.com.lanlelio.smartcanvas.views.hacks;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * Created by ThemedLayoutInflateUtils for every ViewPager tag.
 */
public class ViewPagerHack extends ViewPager {

    public ViewPagerHack(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
