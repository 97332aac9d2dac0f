package ch.sbb.mobile.android.lib.util.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import ch.sbb.mobile.android.lib.R;

/**
 * ListView whose rows can be moved by dragging their handle (the row view with id
 * {@code R.id.drag}, when visible). Dropping a row reports the old and the new position to the
 * {@link DropListener}; the listener reorders the data.
 */
public class DragSortListView extends ListView {

    /**
     * Receives the result of a drag.
     */
    public interface DropListener {
        void onDrop(int from, int to);
    }

    private DropListener mDropListener;
    private int mDragFrom = INVALID_POSITION;
    private View mDragView;
    private float mDownY;

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDropListener(DropListener listener) {
        mDropListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Taking a down event that lands on a handle keeps the list from starting its own scroll
        // or click. The following events go to onTouchEvent.
        if (ev.getAction() == MotionEvent.ACTION_DOWN && startDrag((int) ev.getX(), (int) ev.getY())) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With no drag in progress, it behaves as a plain list, but a down on a handle that no
        // child took still starts a drag.
        if (mDragFrom == INVALID_POSITION) {
            if (ev.getAction() == MotionEvent.ACTION_DOWN && startDrag((int) ev.getX(), (int) ev.getY())) {
                return true;
            }
            return super.onTouchEvent(ev);
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                if (mDragView != null) {
                    // Only the dragged row moves on screen; rows and adapter stay unchanged until
                    // the drop.
                    mDragView.setTranslationY(ev.getY() - mDownY);
                }
                break;
            case MotionEvent.ACTION_UP:
                // Read before stopDrag. from is saved because stopDrag clears mDragFrom.
                int to = getDropPosition((int) ev.getY());
                int from = mDragFrom;
                stopDrag();
                // Dropping back on its own row, or onto an empty list, reports nothing.
                if (mDropListener != null && to != INVALID_POSITION && to != from) {
                    mDropListener.onDrop(from, to);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                stopDrag();
                break;
        }
        // Every event of a drag is consumed, so the list neither scrolls nor clicks meanwhile.
        return true;
    }

    /**
     * Starts dragging when the touch is on a visible drag handle of a row.
     */
    private boolean startDrag(int x, int y) {
        if (mDropListener == null) {
            return false;
        }
        int position = pointToPosition(x, y);
        if (position == INVALID_POSITION) {
            return false;
        }
        // pointToPosition gives an adapter position, while children are indexed from the first
        // visible position.
        View row = getChildAt(position - getFirstVisiblePosition());
        if (row == null) {
            return false;
        }
        View handle = row.findViewById(R.id.drag);
        if (handle == null || handle.getVisibility() != View.VISIBLE) {
            return false;
        }
        Rect hit = new Rect();
        handle.getHitRect(hit);
        // hit rect relative to the row
        View parent = (View) handle.getParent();
        while (parent != null && parent != row) {
            hit.offset(parent.getLeft(), parent.getTop());
            parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
        }
        if (!hit.contains(x - row.getLeft(), y - row.getTop())) {
            return false;
        }
        mDragFrom = position;
        mDragView = row;
        mDownY = y;
        // The faded row marks the drag; stopDrag restores alpha 1 and translation 0.
        row.setAlpha(0.6f);
        return true;
    }

    private void stopDrag() {
        if (mDragView != null) {
            mDragView.setTranslationY(0);
            mDragView.setAlpha(1f);
        }
        mDragView = null;
        mDragFrom = INVALID_POSITION;
    }

    /**
     * Position of the row under y (by the rows' layout, not the moved drag row); above the first
     * row gives the first, below the last gives the last visible position.
     */
    private int getDropPosition(int y) {
        int childCount = getChildCount();
        if (childCount == 0) {
            return INVALID_POSITION;
        }
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            // Uses layout bottoms, which translation does not change, so the dragged row still
            // counts at its old place.
            if (y < child.getBottom()) {
                return getFirstVisiblePosition() + i;
            }
        }
        // Below every row, the last visible position is used, capped at the last adapter item.
        return Math.min(getCount() - 1, getLastVisiblePosition());
    }
}
