/*
 * AsyncTask that decodes one image file off the main thread, then shows it in an ImageView and
 * hides an optional ProgressBar. Views are held through WeakReference so a pending task does not
 * keep them alive. Before showing the bitmap it checks that the view's tag still points to this
 * task, since BitmapGetUtils replaces the tag when a newer load starts.
 */
package com.valnelor.catalogs.utils;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Process;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.valnelor.catalogs.ds.Size;

import java.lang.ref.WeakReference;

public class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
	
	/**
	 * Public so BitmapGetUtils.cancelPotentialWork can compare it; null until doInBackground runs.
	 */
	public String path;
	private final WeakReference<ImageView> mImageViewReference;
	private final WeakReference<ProgressBar> mProgressBarReference;
	
	private Size mSize = null;
	private boolean mShouldScale;
	
	public BitmapWorkerTask(ImageView imageView, Size size, ProgressBar progressBar, boolean shouldScale) {
		
		mImageViewReference = new WeakReference<ImageView>(imageView);
		if (progressBar != null)
			mProgressBarReference = new WeakReference<ProgressBar>(progressBar);
		else
			mProgressBarReference = null;
		
		mSize = size;
		mShouldScale = shouldScale;
		
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		
		// Lower the priority of the decoding thread
		Process.setThreadPriority(9);
		
		path = params[0];
		
		return BitmapUtils.decodeFile(path, mSize, mShouldScale);
		
	}
	
	@Override
    protected void onPostExecute(Bitmap bitmap) {
		
        // A cancelled task discards its result so it cannot overwrite a view reused for another
        // image.
        if (isCancelled())
            bitmap = null;
        
        // With no bitmap (cancelled, zero size or undecodable file) nothing changes: the progress
        // bar stays visible and the tag is kept.
        if (mImageViewReference != null && bitmap != null) {
        	
            final ImageView imageView = mImageViewReference.get();
            
            if (imageView == null)
            	return;
            
            final BitmapWorkerTask bitmapWorkerTask = BitmapGetUtils.getBitmapWorkerTask(imageView);

            // Only the task still stored in the tag sets the image, so an older task finishing
            // late does not overwrite a newer one.
            if (imageView != null && this == bitmapWorkerTask)
            	imageView.setImageBitmap(bitmap);
            
            if (mProgressBarReference != null) {
            	
            	final ProgressBar progressBar = mProgressBarReference.get();
            	
            	if (progressBar != null && this == bitmapWorkerTask)
            		progressBar.setVisibility(View.GONE);
            	
            }
            
            if (imageView != null)
            	imageView.setTag(null);
            
        }
		
	}
	
}
