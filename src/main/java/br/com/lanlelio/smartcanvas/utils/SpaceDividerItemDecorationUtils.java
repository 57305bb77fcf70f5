/*
 * Adds RecyclerView item spacing, with the actual offsets decided by a pluggable provider. Two
 * shared, lazily built decorations exist: one spaces card lists and one spaces comment lists. On
 * each layout pass, getItemOffsets zeroes the rect through the superclass, then hands it to the
 * provider, which sets the sides. Pixel sizes are read once, when each shared instance is first
 * requested, and that instance is then returned for every later context.
 */
package br.com.lanlelio.smartcanvas.utils;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import br.com.lanlelio.smartcanvas.gcpnext.R;
import br.com.lanlelio.smartcanvas.views.CardView;

public class SpaceDividerItemDecorationUtils extends RecyclerView.ItemDecoration {

    /**
     * Fixed at construction; decides every offset this decoration applies.
     */
    private final SpaceDividerProvider provider;

    private static SpaceDividerItemDecorationUtils spaceInstance;

    private static SpaceDividerItemDecorationUtils commentInstance;

    public SpaceDividerItemDecorationUtils(SpaceDividerProvider spaceDividerProvider) {
        provider = spaceDividerProvider;
    }

    public static SpaceDividerItemDecorationUtils getSpaceInstance(final Context context) {

        if (spaceInstance == null) {
            // The cached instance outlives any caller, so it captures only the application
            // context, not the context passed in.
            final Context appContext = context.getApplicationContext();
            spaceInstance = new SpaceDividerItemDecorationUtils(new SpaceDividerProvider() {
                private final int spaceSize = appContext.getResources().getDimensionPixelSize(R.dimen.card_space_separator);
                private final int halfSpaceSize = appContext.getResources().getDimensionPixelSize(R.dimen.card_half_space_separator);

                @Override
                public void setDividerSpace(Rect outRect, View view, RecyclerView parent) {
                    // Each card gets half the gap on all four sides, so two neighbouring cards sit
                    // a full gap apart: with a half size of 8px, they are 16px apart.
                    if (view instanceof CardView) {

                        outRect.top = halfSpaceSize;
                        outRect.bottom = halfSpaceSize;
                        outRect.left = halfSpaceSize;
                        outRect.right = halfSpaceSize;
                    } else {
                        // Other views get no spacing, except the view at adapter position 0, which
                        // gets half the gap on top.
                        outRect.top = parent.getChildAdapterPosition(view) == 0 ? halfSpaceSize : 0;
                        outRect.bottom = 0;
                        outRect.left = 0;
                        outRect.right = 0;
                    }
                }
            });
        }

        return spaceInstance;
    }

    public static SpaceDividerItemDecorationUtils getCommentInstance(final Context context) {

        if (commentInstance == null) {
            final Context appContext = context.getApplicationContext();
            commentInstance = new SpaceDividerItemDecorationUtils(new SpaceDividerProvider() {
                // Cached like the space instance; this provider keeps the application context and reads
                // spacing_smaller from it on each call.
                private final int commentSize = appContext.getResources().getDimensionPixelSize(R.dimen.comment_space_separator);
                private final int halfCommentSize = appContext.getResources().getDimensionPixelSize(R.dimen.comment_half_space_separator);

                @Override
                public void setDividerSpace(Rect outRect, View view, RecyclerView parent) {


                    outRect.top = halfCommentSize;
                    outRect.left = halfCommentSize;
                    outRect.right = halfCommentSize;
                    outRect.bottom = halfCommentSize;

                    // The first comment gets extra top space on top of the half gap: a 4px half
                    // gap plus an 8px spacing_smaller gives 12px.
                    if (parent.getChildAdapterPosition(view) == 0) {
                        outRect.top += appContext.getResources().getDimensionPixelOffset(R.dimen.spacing_smaller);
                    }

                }
            });
        }

        return commentInstance;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The superclass zeroes outRect, so any side the provider leaves alone stays at zero.
        super.getItemOffsets(outRect, view, parent, state);

        provider.setDividerSpace(outRect, view, parent);

    }


    public interface SpaceDividerProvider {
        void setDividerSpace(Rect outRect, View view, RecyclerView parent);
    }
}
