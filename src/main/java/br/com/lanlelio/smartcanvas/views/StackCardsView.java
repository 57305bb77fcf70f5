/*
 * Shows adapter items as a pile of up to mMaxVisible overlapping cards, where the topmost child
 * (the last child index) can be dragged and flung left or right to dislike or like it. ensureFull
 * pulls views from the adapter at mNextAdapterPosition and inserts each one at child index 0,
 * under the pile, while mCurrentAdapterPosition tracks the item on top. A fling advances that
 * position, animates the card off screen, then removes and pools the view and refills the pile.
 * Touches pass through onInterceptTouchEvent, which reports touch and click events and takes over
 * once movement passes touch slop, then through onTouchEvent, which drags the card and springs it
 * back if it is released without a fling. During drags and flights the horizontal offset becomes a
 * -100..100 dislocation that is sent to cards implementing TopCardDislocationListener.
 */
package br.com.lanlelio.smartcanvas.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Build;
import android.support.v4.util.Pools;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import br.com.lanlelio.smartcanvas.R;
import br.com.lanlelio.smartcanvas.helpers.ConstantsHelper;
import br.com.lanlelio.smartcanvas.models.cards.helpers.MatchCardHelper;
import br.com.lanlelio.smartcanvas.utils.WindowUtils;

public class StackCardsView extends AdapterView<ListAdapter> {
    /**
     * Multiplier on the system minimum fling velocity; onFling needs a speed above three times
     * that value before it throws a card away.
     */
    private final int MOSTLY_VALUE = 3;

    /**
     * Scratch rectangle: holds the laid-out child frame in onLayout and the top card's hit
     * rectangle during touch handling, and getChildRect returns this same object.
     */
    private final Rect mChildRect = new Rect();
    private final Matrix mMatrix = new Matrix();
    /**
     * Scratch rectangle shared by onLayout (the area cards are placed in) and onFling (the
     * off-screen limit of a throw); getBoundsRect returns this same object, so its contents depend
     * on which of the two ran last.
     */
    private final Rect mBoundsRect = new Rect();
    public static final int INVALID_POINTER_ID = -1;
    private int mChildMargin;
    private int mMaxVisible;
    private int mFlingSlop;
    private int mTouchSlop;
    private int mTopDistance;

    private float mLastTouchX;
    private float mLastTouchY;
    /**
     * Pointer whose motion drives the drag; reset to INVALID_POINTER_ID when a drag ends or a
     * fling is detected.
     */
    private int mActivePointerId = INVALID_POINTER_ID;
    private boolean mDragging;
    /**
     * Card currently on top of the pile (the last child); looked up lazily through findView when
     * null.
     */
    private View mTopCard;
    private GestureDetector mGestureDetector;
    private GestureListener mGestureListener;

    private ListAdapter mListAdapter;

    /**
     * Vertical step in pixels between stacked cards, also used to widen the margin and the measure
     * specs.
     */
    private int mLadder = 0;

    /**
     * Adapter position of the next item to be turned into a view; it runs ahead of
     * mCurrentAdapterPosition by the number of cards in the pile.
     */
    private int mNextAdapterPosition;
    /**
     * Adapter position of the item shown on the top card; onFling increments it when a card is
     * thrown.
     */
    private int mCurrentAdapterPosition;

    /**
     * Recycled card views handed back to the adapter as convertView; its capacity is fixed here at
     * construction.
     */
    private Pools.SynchronizedPool<View> mViewsPool;
    private OnLayoutListener mOnLayoutListener;
    private OnCardEventListener mOnCardEventListener;

    private WindowUtils mWindowUtils;

    /**
     * Last dislocation sent to any card, so repeats of the same value are not reported; it is
     * shared across all cards, not kept per card.
     */
    private int mLastDislocation;

    public StackCardsView(Context context) {
        super(context);
        // mMaxVisible is set before initFromXml because the child margin computed there depends on
        // it.
        mMaxVisible = 8;
        mViewsPool = new Pools.SynchronizedPool<>(mMaxVisible);
        init();
    }

    public StackCardsView(Context context,
                          AttributeSet attrs) {
        super(context, attrs);
        mMaxVisible = 8;
        mViewsPool = new Pools.SynchronizedPool<>(mMaxVisible);
        initFromXml(attrs);
        init();
    }

    public StackCardsView(Context context,
                          AttributeSet attrs,
                          int defStyle) {
        super(context, attrs, defStyle);
        mMaxVisible = 8;
        mViewsPool = new Pools.SynchronizedPool<>(mMaxVisible);
        initFromXml(attrs);
        init();
    }

    private void init() {
        mWindowUtils = WindowUtils.getInstance(getContext());
        final ViewConfiguration vc = ViewConfiguration.get(getContext());
        mFlingSlop = vc.getScaledMinimumFlingVelocity();
        mTouchSlop = vc.getScaledTouchSlop();
        // The listener is kept in a field so that like and dislike can call its onFling directly
        // with synthetic coordinates.
        mGestureDetector = new GestureDetector(getContext(), mGestureListener = new StackCardsView.GestureListener());
    }

    private void initFromXml(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.StackCardsView);
        // Defaults are raw pixels: 4 for the ladder, 0 for the top distance and 32 for the child
        // margin.
        mLadder = a.getDimensionPixelSize(R.styleable.StackCardsView_ladderMargin, 4);
        mTopDistance = a.getDimensionPixelSize(R.styleable.StackCardsView_topDistance, 0);
        // The child margin grows by one ladder step per visible card; with the defaults and 8
        // cards that is 32 + 4 * 8 = 64 pixels.
        mChildMargin = a.getDimensionPixelSize(R.styleable.StackCardsView_childMargin, 32) + (mLadder * mMaxVisible);
        a.recycle();
    }

    @Override
    public ListAdapter getAdapter() {
        return mListAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The old adapter stops notifying this view before the stack is cleared, so a late change
        // to it cannot refill the pile.
        if (null != mListAdapter) {
            mListAdapter.unregisterDataSetObserver(mDataSetObserver);
        }
        resetStack();
        mTopCard = null;
        mListAdapter = adapter;
        mCurrentAdapterPosition = 0;
        mNextAdapterPosition = 0;
        if (null != mListAdapter) {
            mListAdapter.registerDataSetObserver(mDataSetObserver);
            // Filling adds each new view at child index 0, so the last child holds position 0 and
            // becomes the top card.
            ensureFull();
            if (getChildCount() != 0) {
                mTopCard = getChildAt(getChildCount() - 1);
            }
        }
        requestLayout();
    }

    public void setMaxVisibleCards(int maxVisible) {
        // Zero or negative values are ignored; the pool size and the child margin already computed
        // from the old count are not updated.
        mMaxVisible = maxVisible > 0 ? maxVisible : mMaxVisible;
    }

    public int getCurrentAdapterPosition() {
        return mCurrentAdapterPosition;
    }

    public int getNextAdapterPosition() {
        return mNextAdapterPosition;
    }

    public int getCardsCount() {
        return null != mListAdapter
                ? mListAdapter.getCount()
                : -1;
    }

    public int getCardsRemaining() {
        // Items not yet thrown, including those still in the pile; -1 when no adapter is set.
        return null != mListAdapter
                ? (mListAdapter.getCount() - mCurrentAdapterPosition)
                : -1;
    }

    public Rect getBoundsRect() {
        return mBoundsRect;
    }

    public Rect getChildRect() {
        return mChildRect;
    }

    public int getMaxVisible() {
        return mMaxVisible;
    }

    public int getLadder() {
        return mLadder;
    }

    public void setLadder(int ladder) {
        mLadder = ladder;
    }

    public int getTopDistance() {
        return mTopDistance;
    }

    public void setTopDistance(int topDistance) {
        mTopDistance = topDistance;
    }

    public int getChildMargin() {
        return mChildMargin;
    }

    public void setChildMargin(int childMargin) {
        mChildMargin = childMargin;
    }

    public OnLayoutListener getOnLayoutListener() {
        return mOnLayoutListener;
    }

    public void setOnLayoutListener(OnLayoutListener onLayoutListener) {
        mOnLayoutListener = onLayoutListener;
    }

    public OnCardEventListener getOnCardEventListener() {
        return mOnCardEventListener;
    }

    public void setOnCardEventListener(OnCardEventListener onCardEventListener) {
        mOnCardEventListener = onCardEventListener;
    }

    public void dislike() {
        if (null != mTopCard) {
            // Simulates a leftward fling: x goes from half the screen width to 0 while y stays
            // put, and a velocity of -4 times the minimum fling speed clears onFling's threshold
            // of 3 times; the target then runs off the left edge, so the throw is reported as a
            // dislike.
            int screenWidth = WindowUtils.getInstance(getContext()).getScreenWidth();
            mGestureListener.onFling(screenWidth / 2, mTopCard.getY() / 2, 0, mTopCard.getY() / 2, mFlingSlop * -4, 0);
        }
    }

    public void like() {
        if (null != mTopCard) {
            // Mirror of dislike: x goes from half the screen width to the full width with +4 times
            // the minimum fling speed, so the target ends past the right edge and the throw counts
            // as a like.
            int screenWidth = WindowUtils.getInstance(getContext()).getScreenWidth();
            mGestureListener.onFling(screenWidth / 2, mTopCard.getY() / 2, screenWidth, mTopCard.getY() / 2, mFlingSlop * 4, 0);
        }
    }

    /**
     * Data changes top up the pile from the adapter; invalidation drops every card and rewinds
     * both positions to 0.
     */
    private DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            ensureFull();
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
            resetStack();
        }
    };

    private void ensureFull() {
        if (null != mListAdapter) {
            // Depleted when the adapter still has items but all of them have been thrown and no
            // top card remains; the listener is told before the stack is cleared and the adapter
            // detached.
            if (!mListAdapter.isEmpty() &&
                    mCurrentAdapterPosition >= mListAdapter.getCount() &&
                    null == mTopCard) {
                if (mOnCardEventListener != null) {
                    mOnCardEventListener.onDepleted();
                }
                clearStack();
            } else {
                // Adds views until the adapter runs out or the pile holds mMaxVisible cards; for
                // example, 20 items with 8 visible add positions 0-7 first, then one more each
                // time a thrown card is removed.
                while(mNextAdapterPosition < mListAdapter.getCount() &&
                        getChildCount() < mMaxVisible) {
                    View convertView =  mListAdapter.getView(
                            mNextAdapterPosition,
                            mViewsPool.acquire(),
                            StackCardsView.this);
                    // Pooled views may still carry the offset, tilt and fade of an earlier throw,
                    // so they are reset before reuse; the dislocation call with 0 also resets the
                    // reported dislocation.
                    convertView.setTranslationX(0);
                    convertView.setTranslationY(0);
                    convertView.setRotation(0);
                    convertView.setAlpha(1);
                    adviceViewDislocation(convertView, 0);
                    // Index 0 puts the new card at the bottom of the pile, under the cards already
                    // shown.
                    addViewInLayout(convertView, 0, new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT),
                            false);
                    mNextAdapterPosition++;
                }
            }
        }
        requestLayout();
    }

    private void resetStack()
    {
        // Unlike clearStack, the adapter stays attached with its observer registered, so later
        // data changes refill the pile from position 0.
        removeAllViewsInLayout();
        mNextAdapterPosition = 0;
        mCurrentAdapterPosition = 0;
        mTopCard = null;
    }

    private void clearStack() {
        removeAllViewsInLayout();
        // Detaching through setAdapter(null) also unregisters the data observer and zeroes both
        // positions.
        setAdapter(null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            final int requestedWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
            final int requestedHeight = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();

            final int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(requestedWidth, MeasureSpec.AT_MOST);
            final int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(requestedHeight, MeasureSpec.AT_MOST);

            for (int index = 0; index < getChildCount(); index++) {
                final View child = getChildAt(index);
                if (null != child) {
                    // offset adds to the child index the gap between the pile's span of positions
                    // and mMaxVisible; with next 8, current 0 and 8 visible the gap is 0, so
                    // offset equals index, while next 20 and current 15 give a gap of 3.
                    int offset = index + Math.abs(mNextAdapterPosition - mCurrentAdapterPosition - mMaxVisible);
                    // The specs passed to each child start from the AT_MOST values less the child
                    // margin; the first grows by one ladder step per offset, the second by
                    // mMaxVisible ladder steps converted through WindowUtils.toPixels.
                    int heightParam = childWidthMeasureSpec - mChildMargin + (mLadder * offset);
                    int widthParam = childHeightMeasureSpec - mChildMargin + mWindowUtils.toPixels(1, mMaxVisible * mLadder);
                    child.measure(heightParam, widthParam);
                }
            }

            // The layout listener hears about the measure only after every child has been
            // measured.
            if (null != mOnLayoutListener) {
                mOnLayoutListener.onMeasure(this);
            }
        } catch (Exception e) {
            // Any failure while measuring is printed and swallowed, leaving whatever sizes had
            // been set so far.
            e.printStackTrace();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Cards are placed inside a box shifted down by the child margin less one ladder step.
        final int marginOffset = mChildMargin - mLadder;

        for (int index = 0; index < getChildCount(); index++) {
            // The box spans the full width and runs from mTopDistance + marginOffset down to the
            // view height + marginOffset.
            mBoundsRect.set(
                    0,
                    mTopDistance + marginOffset,
                    getWidth(),
                    getHeight() + marginOffset);

            final View view = getChildAt(index);

            final int w = view.getMeasuredWidth();
            final int h = view.getMeasuredHeight();

            // Each card is centred horizontally and pinned to the top of the box, using its
            // measured size.
            Gravity.apply(
                    Gravity.CENTER_HORIZONTAL | Gravity.TOP,
                    w, h,
                    mBoundsRect,
                    mChildRect);

            // Each higher child index sits one more ladder step up, so cards nearer the top peek
            // above those below; with a ladder of 4, child index 7 (the top of a full pile) is
            // raised 28 pixels.
            view.layout(
                    mChildRect.left,
                    mChildRect.top - (mLadder * index),
                    mChildRect.right,
                    mChildRect.bottom - (mLadder * index));
        }

        // Receives mBoundsRect as set in the last loop pass, or unchanged from before when there
        // are no children.
        if (null != mOnLayoutListener) {
            mOnLayoutListener.onLayout(this, mBoundsRect);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            // Resolves the top card from the adapter item at the current position when none is
            // cached.
            mTopCard = mTopCard != null ?
                    mTopCard :
                    findView(getStackedCardHelper(mCurrentAdapterPosition));

            if (null == mTopCard) {
                // With no card to move, every event is consumed and nothing else happens.
                return true;
            }

            // A fling recognised by the detector has already thrown the card, so the drag state is
            // dropped and the rest of the handling is skipped.
            if (mGestureDetector.onTouchEvent(ev)) {
                mDragging = false;
                mActivePointerId = INVALID_POINTER_ID;
                return true;
            }

            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: {
                    // Remember where the motion event started
                    mTopCard.getHitRect(mChildRect);

                    final int pointerIndex = ev.getActionIndex();
                    final float x = ev.getX(pointerIndex);
                    final float y = ev.getY(pointerIndex);

                    // Only handle touches within the content area of the child
                    if (!mChildRect.contains((int) x, (int) y)) {
                        return false;
                    }

                    mLastTouchX = x;
                    mLastTouchY = y;
                    mActivePointerId = ev.getPointerId(pointerIndex);

                    // Touch point relative to the card's layout position, still in the card's
                    // transformed space.
                    float[] point = new float[] {
                            x - mTopCard.getLeft(),
                            y - mTopCard.getTop()
                    };

                    // Mapping through the inverse of the card's transform gives the point in the
                    // card's own coordinates, so the pivot lands under the finger even when the
                    // card is already moved or rotated.
                    mTopCard.getMatrix().invert(mMatrix);
                    mMatrix.mapPoints(point);

                    mTopCard.setPivotX(point[0]);
                    mTopCard.setPivotY(point[1]);
                    break;
                }

                case MotionEvent.ACTION_MOVE: {
                    // When the stream was taken over by onInterceptTouchEvent, mLastTouchX/Y still
                    // hold the down position, so the first move here measures from the initial
                    // touch and usually starts the drag at once.
                    final int pointerIndex = ev.findPointerIndex(mActivePointerId);
                    final float x = ev.getX(pointerIndex);
                    final float y = ev.getY(pointerIndex);

                    // Calculate the distance moved
                    final float dx = x - mLastTouchX;
                    final float dy = y - mLastTouchY;

                    // Start dragging?
                    if (Math.abs(dx) > mTouchSlop || Math.abs(dy) > mTouchSlop) {
                        mDragging = true;
                    }

                    // Moves within touch slop are consumed without moving the card.
                    if (!mDragging) {
                        return true;
                    }

                    // Move the Child
                    mTopCard.setTranslationX(mTopCard.getTranslationX() + dx);
                    mTopCard.setTranslationY(mTopCard.getTranslationY() + dy);

                    // Remember this touch position for the next move event
                    mLastTouchX = x;
                    mLastTouchY = y;

                    // Reports the new horizontal offset to the card, which also tilts it.
                    adviceViewDislocation(mTopCard);
                       break;
                }

                case MotionEvent.ACTION_POINTER_UP: {
                    final int pointerIndex = ev.getActionIndex();
                    final int pointerId = ev.getPointerId(pointerIndex);

                    if (pointerId == mActivePointerId) {
                        // This was our active pointer going up. Choose a new
                        // active pointer and adjust accordingly.
                        final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                        mLastTouchX = ev.getX(newPointerIndex);
                        mLastTouchY = ev.getY(newPointerIndex);
                        mActivePointerId = ev.getPointerId(newPointerIndex);
                    }
                    break;
                }

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP: {
                    // A release without a drag leaves the card where it is.
                    if (!mDragging) {
                        return true;
                    }

                    mDragging = false;
                    mActivePointerId = INVALID_POINTER_ID;

                    // Springs the card back to its resting place: no offset, no rotation, and the
                    // pivot moved back to the centre.
                    ValueAnimator restoreChildPosition = ObjectAnimator.ofPropertyValuesHolder(mTopCard,
                            PropertyValuesHolder.ofFloat("translationX", 0),
                            PropertyValuesHolder.ofFloat("translationY", 0),
                            PropertyValuesHolder.ofFloat("rotation", 0),
                            PropertyValuesHolder.ofFloat("pivotX", mTopCard.getWidth()/2.0f),
                            PropertyValuesHolder.ofFloat("pivotY", mTopCard.getHeight()/2.0f))
                            .setDuration(getResources().getInteger(br.com.lanlelio.smartcanvas.gcpnext.R.integer.animation_time_default));
                    restoreChildPosition.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            // Feeds the animated horizontal offset back so the card's tilt and
                            // dislocation follow it down to 0.
                            adviceViewDislocation(mTopCard, ((Float) animation.getAnimatedValue("translationX")).intValue());
                        }
                    });
                    restoreChildPosition.setInterpolator(new AccelerateInterpolator());
                    restoreChildPosition.start();
                    break;
                }
            }
        } catch (Exception e) {
            // Any failure is printed and swallowed, and the event is still reported as handled.
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            // Same lazy top-card lookup as onTouchEvent; returning true when no card exists takes
            // every event away from the children.
            mTopCard = mTopCard != null ?
                    mTopCard :
                    findView(getStackedCardHelper(mCurrentAdapterPosition));
            if (null == mTopCard) {
                return true;
            }

            // A fling detected here is intercepted, so the children never see the rest of that
            // gesture.
            if (mGestureDetector.onTouchEvent(ev)) {
                return true;
            }

            boolean intercepted = false;

            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: {
                    // Remember where the motion event started
                    mTopCard.getHitRect(mChildRect);
                    // The touch callback fires on every down, before the hit test, even when the
                    // touch lands outside the top card.
                    MatchCardHelper currentStack = getStackedCardHelper(mCurrentAdapterPosition);
                    if (mOnCardEventListener != null) {
                        mOnCardEventListener.OnTouchListener(currentStack);
                    }
                    final int pointerIndex = ev.getActionIndex();
                    final float x = ev.getX(pointerIndex);
                    final float y = ev.getY(pointerIndex);

                    // Only handle touches within the content area of the child
                    if (!mChildRect.contains((int) x, (int) y)) {
                        // Downs outside the top card are left to the children.
                        return false;
                    }

                    mLastTouchX = x;
                    mLastTouchY = y;
                    mActivePointerId = ev.getPointerId(pointerIndex);
                    break;
                }

                case MotionEvent.ACTION_UP: {
                    // The click callback fires on each up that reaches this method, that is, when
                    // the gesture was not already taken over as a drag or fling.
                    MatchCardHelper currentStack = getStackedCardHelper(mCurrentAdapterPosition);
                    if (mOnCardEventListener != null) {
                        mOnCardEventListener.OnClickListener(currentStack);
                    }
                    break;
                }

                case MotionEvent.ACTION_MOVE: {
                    final int pointerIndex = ev.findPointerIndex(mActivePointerId);
                    final float x = ev.getX(pointerIndex);
                    final float y = ev.getY(pointerIndex);

                    // Calculate the distance moved
                    final float dx = x - mLastTouchX;
                    final float dy = y - mLastTouchY;

                    // Start dragging?
                    if (Math.abs(dx) > mTouchSlop || Math.abs(dy) > mTouchSlop) {
                        // change the pivot to be under the finger
                        float[] point = new float[] {
                                x - mTopCard.getLeft(),
                                y - mTopCard.getTop()
                        };

                        mTopCard.getMatrix().invert(mMatrix);
                        mMatrix.mapPoints(point);

                        mTopCard.setPivotX(point[0]);
                        mTopCard.setPivotY(point[1]);

                        intercepted = true;
                    }
                    break;
                }

                case MotionEvent.ACTION_CANCEL: {
                    break;
                }

                case MotionEvent.ACTION_POINTER_UP: {
                    break;
                }

            }
            // Stays false for down, up, cancel and pointer-up, so the children keep receiving
            // those events.
            return intercepted;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after an exception, leaving the event to the children.
        return false;
    }


    @Override
    public View getSelectedView() {
        return mTopCard;
    }

    @Override
    public void setSelection(int position) {
        // The pile shows its next cards in order, so jumping to a position is rejected.
        throw new UnsupportedOperationException();
    }

    public MatchCardHelper getStackedCardHelper(int adapterPosition) {
        MatchCardHelper stackedCardHelper = null;
        // Any exception, such as no adapter, a position past the end or an item of another type,
        // yields null.
        try {
            stackedCardHelper = (MatchCardHelper) getAdapter().getItem(adapterPosition);
        } catch (Exception e){};

        return  stackedCardHelper;
    }

    public View getTopView() {
        return mTopCard;
    }

    public int getCalculatedDislocation(float translation_x) {
        // Horizontal offset as a percentage of screen width, clamped to -100..100; on a 1080-pixel
        // screen an offset of 540 gives 50, and -2000 gives -185, clamped to -100.
        return Math.min(Math.max((int) (100 * translation_x / mWindowUtils.getScreenWidth()),-100),100);
    }

    public int getViewDislocation(View card) {
        return ((card != null) ? getCalculatedDislocation(card.getTranslationX()) : 0);
    }

    public void adviceViewDislocation(View card) {
        // Only cards implementing TopCardDislocationListener are told, and the rotation and
        // callback run only when the value differs from the last one sent.
        if ((card != null) &&
                (card instanceof TopCardDislocationListener)) {
            int dislocation = getViewDislocation(card);
            if (mLastDislocation != dislocation) {
                mLastDislocation = dislocation;
                if (ConstantsHelper.supportsLollipop) {
                    // Integer division gives the tilt in degrees: a dislocation of 50 becomes 12,
                    // so the card leans at most 25 degrees at full dislocation.
                    card.setRotation(dislocation / 4);
                }
                ((TopCardDislocationListener) card).onCardDislocated(dislocation);
            }
        }
    }

    /**
     * Same as the one-argument version but with an explicit offset, used while resetting a card
     * and during the spring-back animation.
     */
    public void adviceViewDislocation(View card, int translation_x) {
        if ((card != null) &&
                (card instanceof TopCardDislocationListener)) {
            int dislocation = getCalculatedDislocation(translation_x);
            if (mLastDislocation != dislocation) {
                mLastDislocation = dislocation;
                if (ConstantsHelper.supportsLollipop) {
                    card.setRotation(dislocation / 4);
                }
                ((TopCardDislocationListener) card).onCardDislocated(dislocation);
            }
        }
    }

    /**
     * Throws the top card off screen when a gesture is fast and long enough; like and dislike also
     * call its coordinate overload directly.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1,
                               MotionEvent e2,
                               float velocityX,
                               float velocityY) {
            // Unpacks the two events' coordinates into the shared fling logic.
            return onFling(e1.getX(), e1.getY(), e2.getX(), e2.getY(), velocityX, velocityY);
        }

        public boolean onFling(float x1, float y1, float x2, float y2, float velocityX, float velocityY) {
            final View cardView = (mTopCard != null ?
                    mTopCard :
                    findView(getStackedCardHelper(mCurrentAdapterPosition)));

            float dx;
            float dy;

            // A throw needs movement beyond touch slop on either axis and a speed above three
            // times the minimum fling velocity on either axis; otherwise false is returned and the
            // card is left to the drag and spring-back code.
            if (((Math.abs((dx = (x2 - x1))) > mTouchSlop) ||
                    (Math.abs((dy = (y2 - y1))) > mTouchSlop)) &&
                    ((Math.abs(velocityX) > (mFlingSlop * MOSTLY_VALUE)) ||
                            (Math.abs(velocityY) > (mFlingSlop * MOSTLY_VALUE)))) {
                float targetX = cardView.getX();
                float targetY = cardView.getY();

                long duration = 0;
                // Reuses mBoundsRect as the throw limit: the view's area grown by 100 pixels on
                // the right and bottom and by the card size plus 100 on the left and top, so a
                // card is fully out of sight once its origin leaves it.
                mBoundsRect.set(
                        0 - cardView.getWidth() - 100,
                        0 - cardView.getHeight() - 100,
                        getWidth() + 100,
                        getHeight() + 100);

                // Steps the target by a tenth of the velocity and charges 100 ms per step until
                // the target leaves the box; with the card at x 0, width 600 and velocity -4000,
                // the target goes to -400, then -800, past -700, after 200 ms.
                while (mBoundsRect.contains((int) targetX, (int) targetY)) {
                    targetX += (velocityX / 10);
                    targetY += (velocityY / 10);
                    duration += 100;
                }

                // Throws never take more than half a second.
                duration = Math.min(500L, duration);
                MatchCardHelper currentStack = getStackedCardHelper(mCurrentAdapterPosition);
                if (mOnCardEventListener != null) {
                    // The side is chosen by where the card ends up: a target right of the origin
                    // counts as a like, anything else as a dislike.
                    if (targetX > 0) {
                        mOnCardEventListener.onLike(currentStack);
                    } else {
                        mOnCardEventListener.onDislike(currentStack);
                    }
                }

                // The position advances and the next top card is looked up before the animation
                // starts, so new touches act on the card below while this one flies away.
                mCurrentAdapterPosition++;
                mTopCard = findView(getStackedCardHelper(mCurrentAdapterPosition));

                // The card fades to 75%, slides to the target at constant speed and turns 45
                // degrees in the direction of the horizontal velocity.
                cardView.animate()
                        .setDuration(duration)
                        .alpha(0.75f)
                        .x(targetX)
                        .y(targetY)
                        .rotation(Math.copySign(45f, velocityX))
                        .setInterpolator(new LinearInterpolator())
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // Once off screen the view is removed, returned to the pool for
                                // the adapter to reuse, and the pile is refilled, which may also
                                // trigger depletion.
                                removeViewInLayout(cardView);
                                mViewsPool.release(cardView);
                                ensureFull();
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                                // A cancelled throw is finished the same way, so the view is not
                                // left half-gone in the pile.
                                onAnimationEnd(animation);
                            }
                        });

                // ViewPropertyAnimator.setUpdateListener exists only from KITKAT on, so older
                // devices get no dislocation updates during the throw.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // Keep reporting the dislocation while the card flies away
                    cardView.animate().setUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            adviceViewDislocation(cardView);
                        }
                    });
                }
                return true;
            }
            return false;
        }

    }

       /**
        * Implemented by card views that want the -100..100 horizontal dislocation as they are
        * dragged, sprung back or thrown.
        */
       public interface TopCardDislocationListener {
        public void onCardDislocated(int dislocation);
    }

    /**
     * Called after each measure pass and after each layout pass, the latter with the box the cards
     * are placed in.
     */
    public interface OnLayoutListener {
        void onLayout(StackCardsView listener, Rect bounds);
        void onMeasure(StackCardsView listener);
    }

    /**
     * Touch and click carry the current item from interception, like and dislike come from throws,
     * and onDepleted fires when every item has been thrown.
     */
    public interface OnCardEventListener {
        void OnTouchListener(MatchCardHelper stackModelHelper);
        void OnClickListener(MatchCardHelper stackModelHelper);
        void onLike(MatchCardHelper stackModelHelper);
        void onDislike(MatchCardHelper stackModelHelper);
        void onDepleted();
    }

    /**
     * Matches by identity: the child must be a CardView whose getCard() is the very same object as
     * the helper's getCard(); returns null when the helper is null or no child matches.
     */
    public View findView(MatchCardHelper matchCardHelper) {
        if (matchCardHelper != null) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if ((child != null) &&
                        (child instanceof CardView) &&
                        ((CardView) child).getCard() == matchCardHelper.getCard()) {
                    return child;
                }
            }
        }

        return null;
    }
}
