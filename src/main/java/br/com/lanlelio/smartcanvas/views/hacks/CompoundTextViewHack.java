package br.com.lanlelio.smartcanvas.views.hacks;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text beside a compound drawable. ThemedLayoutInflateUtils creates it by simple name through the
 * views.hacks prefix, so it needs the (Context, AttributeSet) constructor.
 */
public class CompoundTextViewHack extends TextView {

    public CompoundTextViewHack(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
