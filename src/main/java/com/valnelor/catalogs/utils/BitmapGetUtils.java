/*
 * Starts background bitmap decodes into ImageViews, using the view's tag to hold the
 * BitmapWorkerTask that is loading it. loadBitmap asks cancelPotentialWork first, so a view
 * already loading the same path is left alone, while a load of another path is cancelled and
 * replaced.
 */
package com.valnelor.catalogs.utils;

import android.widget.ImageView;
import android.widget.ProgressBar;

import com.valnelor.catalogs.ds.Size;

public class BitmapGetUtils {
	
	public void loadBitmap(String path, ImageView imageView, Size size, ProgressBar progressBar, boolean shouldScale) {
		
		if (cancelPotentialWork(path, imageView)) {
            final BitmapWorkerTask task = new BitmapWorkerTask(imageView, size, progressBar, shouldScale);
            imageView.setTag(task);
            task.execute(path);
        }
		
	}

	/**
	 * Returns false only when the tagged task already has this path; path is set in
	 * doInBackground, so a task not yet running has a null path and is cancelled and replaced even
	 * for the same file.
	 */
	public static boolean cancelPotentialWork(String path, ImageView imageView) {		
		if (imageView.getTag() == null)
			return true;
		
		final BitmapWorkerTask bitmapWorkerTask = (BitmapWorkerTask)imageView.getTag();
        if (bitmapWorkerTask != null) {
            final String bitmapPath = bitmapWorkerTask.path;
            // If bitmapPath is not yet set or it differs from the new image's path, cancel download
            if (bitmapPath != null && bitmapPath.equals(path))
                return false;
            else {
                bitmapWorkerTask.cancel(true);
                imageView.setTag(null);
            }
        }
        return true;
    }
	
	public static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
		
		if (imageView.getTag() == null)
			return null;
		
	   // Expects the tag to hold only a BitmapWorkerTask; any other tag object makes this cast
	   // throw.
	   return (BitmapWorkerTask)imageView.getTag();
		
    }
	
}
