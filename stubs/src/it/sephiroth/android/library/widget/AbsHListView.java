// Stand-in for the HListView library's AbsHListView, written for this project; only the members the app uses.
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * Adapter handling, row layout params and touch (drag to scroll, tap to click) of a horizontal list.
 * Children are the visible rows only, child 0 being the row at the first visible position.
 */
public abstract class AbsHListView extends AdapterView<ListAdapter> {

    public static class LayoutParams extends ViewGroup.LayoutParams {
        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    ListAdapter mAdapter;
    int mFirstPosition;
    /** Left edge of the first visible row, relative to the left padding (0 or less). */
    int mFirstOffset;
    /** Rows bound to the current data, by position. */
    final SparseArray<View> mBound = new SparseArray<>();
    /** Rows bound to older data, handed back to the adapter as convert views. */
    final SparseArray<View> mScrap = new SparseArray<>();

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataChanged();
        }

        @Override
        public void onInvalidated() {
            dataChanged();
        }
    };
    private final int mTouchSlop;
    private float mDownX;
    private float mLastX;
    private boolean mDragging;

    public AbsHListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(mObserver);
        }
        mBound.clear();
        mScrap.clear();
        mFirstPosition = 0;
        mFirstOffset = 0;
        removeAllViews();
    }

    public int getFirstVisiblePosition() {
        return mFirstPosition;
    }

    public int getLastVisiblePosition() {
        return mFirstPosition + getChildCount() - 1;
    }

    /** Places the visible rows for the current adapter, mFirstPosition and mFirstOffset. */
    abstract void layoutChildren();

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutChildren();
    }

    private void dataChanged() {
        for (int i = 0; i < mBound.size(); i++) {
            mScrap.put(mBound.keyAt(i), mBound.valueAt(i));
        }
        mBound.clear();
        requestLayout();
    }

    /** The row for a position, from the adapter unless already bound, with list layout params. */
    View obtainRow(int position) {
        View row = mBound.get(position);
        if (row == null) {
            // Reuses only the old row of the same position and checks no view type, unlike the
            // library's recycler, which pools rows by view type.
            View convert = mScrap.get(position);
            mScrap.remove(position);
            row = mAdapter.getView(position, convert, this);
            ViewGroup.LayoutParams lp = row.getLayoutParams();
            if (lp == null) {
                row.setLayoutParams(generateDefaultLayoutParams());
            } else if (!checkLayoutParams(lp)) {
                row.setLayoutParams(generateLayoutParams(lp));
            }
            mBound.put(position, row);
        }
        return row;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mLastX = mDownX;
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(ev.getX() - mDownX) > mTouchSlop) {
                    startDrag(ev.getX());
                }
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float x = ev.getX();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = x;
                mLastX = x;
                mDragging = false;
                break;
            // Drags scroll only by the finger's movement; nothing keeps scrolling after release,
            // unlike the library's AbsHListView, which flings.
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && Math.abs(x - mDownX) > mTouchSlop) {
                    startDrag(x);
                }
                int dx = (int) (x - mLastX);
                if (mDragging && dx != 0) {
                    mLastX += dx;
                    mFirstOffset += dx;
                    layoutChildren();
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!mDragging) {
                    // Calls the listener straight from the touch; the library goes through
                    // performItemClick, which also plays the click sound.
                    clickAt((int) x, (int) ev.getY());
                }
                mDragging = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                break;
        }
        return true;
    }

    private void startDrag(float x) {
        mDragging = true;
        mLastX = x;
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    private void clickAt(int x, int y) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
                int position = mFirstPosition + i;
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(this, child, position, mAdapter.getItemId(position));
                }
                return;
            }
        }
    }
}
