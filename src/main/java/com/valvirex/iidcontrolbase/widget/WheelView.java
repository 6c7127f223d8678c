package com.valvirex.iidcontrolbase.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellView;
import com.valvirex.iidcontrolbase.widget.adapters.WheelViewAdapter;

import java.util.ArrayList;

/**
 * A vertical wheel picker. It shows the items of its adapter around the current item, which sits
 * framed at the centre, and scrolls them by dragging and flinging; when the wheel comes to rest,
 * the item at the centre becomes the current item and the scrolling listeners are told.
 * <p>
 * The item views are asked from the adapter each time the visible items change or
 * invalidateWheel is called. They are laid out in a layout of their own, which is drawn but not
 * attached, so the items are never touched themselves.
 */
public class WheelView extends View {

    private static final int VISIBLE_ITEMS = 5;
    private static final int COMPACT_VISIBLE_ITEMS = 3;
    private static final int JUSTIFY_DURATION = 300;

    private WheelViewAdapter viewAdapter;
    private int currentItem = 0;
    private boolean compact = false;

    /** Height of one item, taken from the tallest item view. */
    private int itemHeight = 0;
    /** How far, in pixels, the items are moved down from the place where the current item is centred. */
    private int scrollingOffset = 0;

    private final LinearLayout itemsLayout;
    private int firstItem = 0;
    private int builtItemsAround = -1;
    private boolean itemsInvalid = true;
    private final ArrayList<View> recycledItems = new ArrayList<>();
    private final ArrayList<View> recycledEmptyItems = new ArrayList<>();

    private final ArrayList<OnWheelScrollListener> scrollingListeners = new ArrayList<>();
    private final Scroller scroller;
    private final GestureDetector gestureDetector;
    private boolean isScrollingPerformed = false;
    private boolean animating = false;
    private boolean flinging = false;
    private int lastScrollY = 0;

    private final Paint framePaint;

    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            currentItem = Math.max(0, Math.min(currentItem, getItemsCount() - 1));
            invalidateWheel(false);
        }

        @Override
        public void onInvalidated() {
            invalidateWheel(true);
        }
    };

    public WheelView(Context context) {
        super(context);

        itemsLayout = new LinearLayout(context);
        itemsLayout.setOrientation(LinearLayout.VERTICAL);

        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                if (animating) {
                    scroller.forceFinished(true);
                    animating = false;
                    flinging = false;
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                startScrolling();
                doScroll((int) -distanceY);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                startScrolling();
                lastScrollY = 0;
                scroller.fling(0, 0, 0, (int) velocityY, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
                animating = true;
                flinging = true;
                invalidate();
                return true;
            }
        });
        gestureDetector.setIsLongpressEnabled(false);

        framePaint = new Paint();
        framePaint.setColor(GlobalFunctions.colorForAttribute(context, R.attr.color_segmented_border));
        framePaint.setStrokeWidth(GlobalFunctions.getDIP(context, 1));
    }

    /**
     * Sets the adapter that gives the items of the wheel. The current item is kept when the new
     * adapter has it, otherwise the nearest item becomes current.
     */
    public void setViewAdapter(WheelViewAdapter adapter) {
        if (viewAdapter != null) {
            viewAdapter.unregisterDataSetObserver(dataObserver);
        }
        viewAdapter = adapter;
        if (viewAdapter != null) {
            viewAdapter.registerDataSetObserver(dataObserver);
        }
        currentItem = Math.max(0, Math.min(currentItem, getItemsCount() - 1));
        scrollingOffset = 0;
        invalidateWheel(true);
    }

    /**
     * Adds a listener told when the user starts and stops scrolling the wheel.
     */
    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    /**
     * @return the index of the item at the centre of the wheel
     */
    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * Makes the item at the given index (kept within the items) the current one.
     *
     * @param index    the index of the item
     * @param animated whether the wheel scrolls to the item instead of jumping to it
     */
    public void setCurrentItem(int index, boolean animated) {
        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        index = Math.max(0, Math.min(index, count - 1));
        scroller.forceFinished(true);
        flinging = false;
        if (animated && itemHeight > 0) {
            int distance = (currentItem - index) * itemHeight - scrollingOffset;
            if (distance != 0) {
                lastScrollY = 0;
                scroller.startScroll(0, 0, 0, distance, JUSTIFY_DURATION);
                animating = true;
                invalidate();
            }
        } else {
            animating = false;
            scrollingOffset = 0;
            if (index != currentItem) {
                currentItem = index;
                itemsInvalid = true;
            }
            invalidate();
        }
    }

    /**
     * Asks the adapter again for the visible items and redraws them.
     *
     * @param clearCaches whether the item views kept for reuse are dropped, so the adapter makes
     *                    new ones
     */
    public void invalidateWheel(boolean clearCaches) {
        if (clearCaches) {
            recycledItems.clear();
            recycledEmptyItems.clear();
            itemsLayout.removeAllViews();
        }
        itemsInvalid = true;
        requestLayout();
        invalidate();
    }

    /**
     * A compact wheel shows fewer and lower items, for short screens.
     */
    public void setCompact(boolean compact) {
        this.compact = compact;
        invalidateWheel(false);
    }

    private int getItemsCount() {
        return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
    }

    // ----------------------------------------------------------------------------------------
    // Items
    // ----------------------------------------------------------------------------------------

    /**
     * Number of items built on each side of the current one: enough to fill the wheel while it
     * moves by up to half an item.
     */
    private int itemsAround() {
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (itemHeight > 0 && height > 0) {
            return height / (2 * itemHeight) + 1;
        }
        return (compact ? COMPACT_VISIBLE_ITEMS : VISIBLE_ITEMS) / 2 + 1;
    }

    private void ensureItems(int width) {
        if (itemsInvalid || builtItemsAround != itemsAround()
                || (width > 0 && width != itemsLayout.getMeasuredWidth())) {
            buildItems(width);
        }
    }

    private void buildItems(int width) {
        int count = getItemsCount();

        for (int i = 0; i < itemsLayout.getChildCount(); i++) {
            int index = firstItem + i;
            if (index >= 0 && index < count) {
                recycledItems.add(itemsLayout.getChildAt(i));
            } else {
                recycledEmptyItems.add(itemsLayout.getChildAt(i));
            }
        }
        itemsLayout.removeAllViews();

        int around = itemsAround();
        firstItem = currentItem - around;
        if (viewAdapter != null) {
            for (int index = firstItem; index <= currentItem + around; index++) {
                View view;
                if (index >= 0 && index < count) {
                    view = viewAdapter.getItem(index, takeRecycled(recycledItems), itemsLayout, index == currentItem);
                } else {
                    View cached = takeRecycled(recycledEmptyItems);
                    view = viewAdapter.getEmptyItem(cached, itemsLayout);
                    if (view == null) {
                        view = cached;
                    }
                }
                if (view == null) {
                    // Keeps the place of an item that has no view.
                    view = new View(getContext());
                }
                if (view.getParent() instanceof ViewGroup) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                if (view instanceof CellView) {
                    ((CellView) view).setCompact(compact);
                }
                itemsLayout.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
            }
        }
        builtItemsAround = around;
        itemsInvalid = false;
        measureItems(width);
    }

    private static View takeRecycled(ArrayList<View> cache) {
        return cache.isEmpty() ? null : cache.remove(cache.size() - 1);
    }

    /**
     * Measures and lays out the items at the given width (0: their own width), all as tall as the
     * tallest of them.
     */
    private void measureItems(int width) {
        int widthSpec = width > 0 ? MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        itemsLayout.measure(widthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        int tallest = 0;
        for (int i = 0; i < itemsLayout.getChildCount(); i++) {
            tallest = Math.max(tallest, itemsLayout.getChildAt(i).getMeasuredHeight());
        }
        if (tallest <= 0) {
            tallest = GlobalFunctions.getDIP(getContext(), 44);
        }
        if (tallest != itemHeight) {
            itemHeight = tallest;
            requestLayout();
        }

        for (int i = 0; i < itemsLayout.getChildCount(); i++) {
            itemsLayout.getChildAt(i).getLayoutParams().height = itemHeight;
        }
        itemsLayout.measure(widthSpec,
                MeasureSpec.makeMeasureSpec(itemHeight * itemsLayout.getChildCount(), MeasureSpec.EXACTLY));
        itemsLayout.layout(0, 0, itemsLayout.getMeasuredWidth(), itemsLayout.getMeasuredHeight());
    }

    // ----------------------------------------------------------------------------------------
    // Measure and draw
    // ----------------------------------------------------------------------------------------

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int horizontalPadding = getPaddingLeft() + getPaddingRight();

        int width;
        if (widthMode == MeasureSpec.EXACTLY) {
            width = widthSize;
            ensureItems(Math.max(0, width - horizontalPadding));
        } else {
            ensureItems(0);
            width = itemsLayout.getMeasuredWidth() + horizontalPadding;
            if (widthMode == MeasureSpec.AT_MOST) {
                width = Math.min(width, widthSize);
            }
        }

        int desired = itemHeight * (compact ? COMPACT_VISIBLE_ITEMS : VISIBLE_ITEMS) + getPaddingTop() + getPaddingBottom();
        int height;
        if (heightMode == MeasureSpec.EXACTLY) {
            height = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            height = Math.min(desired, heightSize);
        } else {
            height = desired;
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        if (getItemsCount() == 0 || contentWidth <= 0 || contentHeight <= 0) {
            return;
        }
        ensureItems(contentWidth);

        int centerY = getPaddingTop() + contentHeight / 2;
        int top = centerY - itemHeight / 2 - (currentItem - firstItem) * itemHeight + scrollingOffset;

        canvas.save();
        canvas.clipRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        canvas.translate(getPaddingLeft(), top);
        itemsLayout.draw(canvas);
        canvas.restore();

        // Frame of the centre place.
        float frameTop = centerY - itemHeight / 2f;
        float frameBottom = centerY + itemHeight / 2f;
        canvas.drawLine(getPaddingLeft(), frameTop, getWidth() - getPaddingRight(), frameTop, framePaint);
        canvas.drawLine(getPaddingLeft(), frameBottom, getWidth() - getPaddingRight(), frameBottom, framePaint);
    }

    // ----------------------------------------------------------------------------------------
    // Scrolling
    // ----------------------------------------------------------------------------------------

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getItemsCount() == 0) {
            return true;
        }
        int action = event.getActionMasked();
        if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) && getParent() != null) {
            // The wheel keeps the drag, so a scrolling parent does not take it.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        gestureDetector.onTouchEvent(event);
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && !flinging) {
            justify();
        }
        return true;
    }

    @Override
    public void computeScroll() {
        if (!animating) {
            return;
        }
        boolean running = scroller.computeScrollOffset();
        if (running) {
            int y = scroller.getCurrY();
            int delta = y - lastScrollY;
            lastScrollY = y;
            if (delta != 0) {
                doScroll(delta);
            }
            if (!scroller.isFinished()) {
                postInvalidateOnAnimation();
                return;
            }
        }
        animating = false;
        if (flinging) {
            flinging = false;
            justify();
        } else {
            scrollingEnded();
        }
    }

    /**
     * Moves the items by the given number of pixels (down when positive). The item that comes to
     * the centre becomes current; the wheel stops at its first and last items.
     */
    private void doScroll(int delta) {
        if (itemHeight <= 0) {
            return;
        }
        int count = getItemsCount();
        int item = currentItem;
        scrollingOffset += delta;
        while (scrollingOffset > itemHeight / 2 && item > 0) {
            item--;
            scrollingOffset -= itemHeight;
        }
        while (scrollingOffset < -itemHeight / 2 && item < count - 1) {
            item++;
            scrollingOffset += itemHeight;
        }
        if ((item == 0 && scrollingOffset > 0) || (item == count - 1 && scrollingOffset < 0)) {
            scrollingOffset = 0;
            scroller.forceFinished(true);
        }
        if (item != currentItem) {
            currentItem = item;
            itemsInvalid = true;
        }
        invalidate();
    }

    /**
     * Scrolls the current item back to the centre, then ends the scrolling.
     */
    private void justify() {
        if (itemHeight > 0 && scrollingOffset != 0) {
            lastScrollY = 0;
            scroller.startScroll(0, 0, 0, -scrollingOffset, JUSTIFY_DURATION);
            animating = true;
            flinging = false;
            invalidate();
        } else {
            scrollingEnded();
        }
    }

    private void startScrolling() {
        if (!isScrollingPerformed) {
            isScrollingPerformed = true;
            for (OnWheelScrollListener listener : new ArrayList<>(scrollingListeners)) {
                listener.onScrollingStarted(this);
            }
        }
    }

    private void scrollingEnded() {
        if (isScrollingPerformed) {
            isScrollingPerformed = false;
            for (OnWheelScrollListener listener : new ArrayList<>(scrollingListeners)) {
                listener.onScrollingFinished(this);
            }
        }
        invalidate();
    }
}
