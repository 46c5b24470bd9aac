// Stand-in for the android-zoom-view library's ZoomView, written for this project; only the members the app uses.
package pl.polidea.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Zooms its single child by pinch, or by double tap (toggling between 1 and the max zoom), and pans
 * it by dragging while zoomed. The child is drawn scaled and moved through its own transform.
 */
public class ZoomView extends FrameLayout {

    private float mZoom = 1f;
    private float mMaxZoom = 2f;
    private float mPanX;
    private float mPanY;
    private float mDownX;
    private float mDownY;
    private final int mTouchSlop;
    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mGestureDetector;

    public ZoomView(Context context) {
        this(context, null);
    }

    public ZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomTo(mZoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                zoomTo(mZoom > 1f ? 1f : mMaxZoom, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (mZoom > 1f && !mScaleDetector.isInProgress()) {
                    mPanX -= distanceX;
                    mPanY -= distanceY;
                    applyTransform();
                }
                return true;
            }
        });
    }

    public float getZoom() {
        return mZoom;
    }

    public void setMaxZoom(float maxZoom) {
        mMaxZoom = maxZoom;
    }

    /** Sets the zoom, keeping the content point under (focusX, focusY) in place. */
    private void zoomTo(float zoom, float focusX, float focusY) {
        float newZoom = Math.max(1f, Math.min(zoom, mMaxZoom));
        mPanX = focusX - (focusX - mPanX) * newZoom / mZoom;
        mPanY = focusY - (focusY - mPanY) * newZoom / mZoom;
        mZoom = newZoom;
        applyTransform();
    }

    /** Keeps the scaled content covering the view, then applies zoom and pan to the child. */
    private void applyTransform() {
        mPanX = Math.max(getWidth() * (1f - mZoom), Math.min(mPanX, 0f));
        mPanY = Math.max(getHeight() * (1f - mZoom), Math.min(mPanY, 0f));
        if (getChildCount() == 0) {
            return;
        }
        View child = getChildAt(0);
        child.setPivotX(0f);
        child.setPivotY(0f);
        child.setScaleX(mZoom);
        child.setScaleY(mZoom);
        child.setTranslationX(mPanX);
        child.setTranslationY(mPanY);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getX();
            mDownY = ev.getY();
        }
        mScaleDetector.onTouchEvent(ev);
        mGestureDetector.onTouchEvent(ev);
        super.dispatchTouchEvent(ev);
        return true;
    }

    /** Takes the gesture from the child for a pinch, or for a drag while zoomed. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getPointerCount() > 1) {
            return true;
        }
        return mZoom > 1f && ev.getActionMasked() == MotionEvent.ACTION_MOVE
                && Math.hypot(ev.getX() - mDownX, ev.getY() - mDownY) > mTouchSlop;
    }
}
