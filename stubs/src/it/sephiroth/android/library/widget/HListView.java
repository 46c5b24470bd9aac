// Stand-in for the HListView library's HListView, written for this project; only the members the app uses.
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Horizontal adapter list: rows measured and laid out left to right with the divider width between
 * them, only the visible ones being children.
 */
public class HListView extends AbsHListView {

    private int mDividerWidth;

    public HListView(Context context) {
        this(context, null);
    }

    public HListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDividerWidth(int width) {
        mDividerWidth = width;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int rowWidth = 0;
        int rowHeight = 0;
        boolean widthNeeded = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED;
        boolean heightNeeded = MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY;
        if (mAdapter != null && mAdapter.getCount() > 0 && (widthNeeded || heightNeeded)) {
            View row = measuredRow(Math.min(mFirstPosition, mAdapter.getCount() - 1), heightMeasureSpec);
            rowWidth = row.getMeasuredWidth();
            rowHeight = row.getMeasuredHeight();
        }
        // An AT_MOST width takes the full size here; the library adds up the rows' widths, capped
        // at that size.
        int width = widthNeeded ? rowWidth + getPaddingLeft() + getPaddingRight()
                : MeasureSpec.getSize(widthMeasureSpec);
        int height = resolveSize(rowHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    private View measuredRow(int position, int heightMeasureSpec) {
        View row = obtainRow(position);
        ViewGroup.LayoutParams lp = row.getLayoutParams();
        int widthSpec = lp.width >= 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int heightSpec = getChildMeasureSpec(heightMeasureSpec, getPaddingTop() + getPaddingBottom(), lp.height);
        row.measure(widthSpec, heightSpec);
        return row;
    }

    @Override
    void layoutChildren() {
        ArrayList<View> old = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            old.add(getChildAt(i));
        }
        detachAllViewsFromParent();

        int count = mAdapter == null ? 0 : mAdapter.getCount();
        int heightSpec = MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY);
        int left = getPaddingLeft();
        int right = getWidth() - getPaddingRight();
        if (mFirstPosition >= count) {
            mFirstPosition = Math.max(count - 1, 0);
            mFirstOffset = 0;
        }
        ArrayList<View> rows = new ArrayList<>();
        int x = left + mFirstOffset; // left edge of the first row
        int end = x - mDividerWidth; // right edge of the last row
        int next = mFirstPosition;
        while (count > 0) {
            while (next < count && end + mDividerWidth < right) {
                View row = measuredRow(next++, heightSpec);
                rows.add(row);
                end += mDividerWidth + row.getMeasuredWidth();
            }
            while (x > left && mFirstPosition > 0) {
                View row = measuredRow(--mFirstPosition, heightSpec);
                rows.add(0, row);
                x -= row.getMeasuredWidth() + mDividerWidth;
            }
            // The first row cannot be pulled right of the start, nor the last row left of the end.
            int shift = 0;
            if (mFirstPosition == 0 && x > left) {
                shift = left - x;
            } else if (next == count && end < right && x < left) {
                shift = Math.min(right - end, left - x);
            }
            if (shift == 0) {
                break;
            }
            x += shift;
            end += shift;
        }
        while (rows.size() > 1 && x + rows.get(0).getMeasuredWidth() <= left) {
            x += rows.remove(0).getMeasuredWidth() + mDividerWidth;
            mFirstPosition++;
        }
        mFirstOffset = x - left;

        mBound.clear();
        mScrap.clear();
        int top = getPaddingTop();
        for (int i = 0; i < rows.size(); i++) {
            View row = rows.get(i);
            mBound.put(mFirstPosition + i, row);
            if (old.remove(row)) {
                attachViewToParent(row, i, row.getLayoutParams());
            } else {
                addViewInLayout(row, i, row.getLayoutParams(), true);
            }
            row.layout(x, top, x + row.getMeasuredWidth(), top + row.getMeasuredHeight());
            x += row.getMeasuredWidth() + mDividerWidth;
        }
        for (View view : old) {
            removeDetachedView(view, false);
        }
    }
}
