/*
 * ViewPager that stops paging while the current document page is zoomed in, so a drag pans the
 * zoomed page instead of turning it.
 */
package com.valnelor.catalogs.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.valnelor.catalogs.R;
import com.valnelor.catalogs.adapter.DocumentPagerAdapter;

import pl.polidea.view.ZoomView;

public class CustomViewPager extends ViewPager
{
	public CustomViewPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public CustomViewPager(Context context)
	{
		super(context);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event)
	{
		// This expects the adapter to be a DocumentPagerAdapter whose current page view contains
		// id_zoomable_parent, with that view's direct parent being a ZoomView.
		DocumentPagerAdapter adapter = (DocumentPagerAdapter) getAdapter();
		View view = adapter.getCurrentItem().getView();
		View pageView = view.findViewById(R.id.id_zoomable_parent);
		ZoomView zoomView = (ZoomView) pageView.getParent();
		
		// Let the zoomed page handle touches instead of paging
		if (zoomView.getZoom() > 1.0)
		{
			return false;
		}

		return super.onInterceptTouchEvent(event);  
	}
	
	/* Child views are never treated as scrollable */
	@Override
	protected boolean canScroll(View v, boolean checkV, int dx, int x, int y)
 	{
        // ViewPager uses canScroll to let scrollable children take a horizontal drag first.
        // Returning false makes every unzoomed drag swipe pages.
        return false;
    }

}
