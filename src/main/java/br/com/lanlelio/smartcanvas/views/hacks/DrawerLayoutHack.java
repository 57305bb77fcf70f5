package br.com.lanlelio.smartcanvas.views.hacks;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;

/**
 * Created by ThemedLayoutInflateUtils for every DrawerLayout tag. Drawer children keep
 * DrawerLayout.LayoutParams.
 */
public class DrawerLayoutHack extends DrawerLayout {

    public DrawerLayoutHack(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
