package br.com.lanlelio.smartcanvas.views;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView of the card, match and comment lists. The fragments use its enabled state as the
 * gate for card actions.
 */
public class MovableRecyclerView extends RecyclerView {

    public MovableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
