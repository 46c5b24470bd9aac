/*
 * Decodes an image file into a bitmap fitted to a target view size while keeping its aspect ratio.
 * decodeFile reads the bounds first, gets the fitted size from findBitmapSizeForView, then
 * subsamples by a power of two when the image is larger than the view in both dimensions, or
 * decodes at native size otherwise, optionally rescaling to the fitted size.
 */
package com.valnelor.catalogs.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.valnelor.catalogs.ds.Size;

import java.io.FileInputStream;
import java.io.IOException;

public class BitmapUtils {
	
	/**
	 * Fits the bitmap inside the view by matching width when the bitmap is relatively wider, else
	 * height. Example: view 400x800 (ratio 0.5), bitmap 1000x500 (ratio 2) gives 400x200.
	 */
	public static Size findBitmapSizeForView(Size viewSize, Size bitmapSize) {
		
		Size scaleSize = null;
		
		float xRatio = (float) viewSize.getWidth() / viewSize.getHeight();
		float bitmapRatio = (float) bitmapSize.getWidth() / bitmapSize.getHeight();
		
		if (bitmapRatio >= xRatio)
			scaleSize = new Size(viewSize.getWidth(), (int) ((float) viewSize.getWidth() / bitmapRatio));
		else
			scaleSize = new Size((int) ((float) viewSize.getHeight() * bitmapRatio), viewSize.getHeight());
		
		return scaleSize;
		
	}
	
	public static Bitmap decodeFile(String filePath, Size size, boolean shouldScale) {
		
		Bitmap bitmap = null;
		
		// A zero target dimension returns null without opening the file.
		if (size.getWidth() == 0 || size.getHeight() == 0)
			return bitmap;
		
		try {
			
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPurgeable = true;
			// This first pass fills only outWidth and outHeight, allocating no pixels.
			options.inJustDecodeBounds = true;
			FileInputStream stream = new FileInputStream(filePath);
			BitmapFactory.decodeStream(stream, null, options);
			stream.close();
			
			Size imageSize = new Size(options.outWidth, options.outHeight);
			Size scaleSize = BitmapUtils.findBitmapSizeForView(size, imageSize);
			
			if (scaleNeeded(size, imageSize)) {
				
				int desiredWidth = scaleSize.getWidth();
				int desiredHeight = scaleSize.getHeight();
				
				int scaleFactor = 1;
				// Doubles the sample size while a further halving still covers the fitted size.
				// Example: 4000x3000 into a 1000x750 view fits to 1000x750; factor goes 1, 2, 4,
				// stopping since 4000/4/2 is below 1000.
				while ((options.outWidth / scaleFactor) / 2 >= desiredWidth && (options.outHeight / scaleFactor) / 2 >= desiredHeight)
					scaleFactor *= 2;
				
				options = new BitmapFactory.Options();
				options.inSampleSize = scaleFactor;
				options.inPurgeable = true;
				// RGB_565 uses two bytes per pixel instead of four.
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				stream = new FileInputStream(filePath);
				bitmap = BitmapFactory.decodeStream(stream, null, options);
				stream.close();
				// A file that is not an image decodes to null, which is returned as it is.
				if (shouldScale && bitmap != null) bitmap = Bitmap.createScaledBitmap(bitmap, desiredWidth, desiredHeight, true);
			
			} else {
				
				stream = new FileInputStream(filePath);
				bitmap = BitmapFactory.decodeStream(stream);
				stream.close();
				
				if (shouldScale && bitmap != null) bitmap = Bitmap.createScaledBitmap(bitmap, scaleSize.getWidth(), scaleSize.getHeight(), false);
				
			}
			
		} catch(IOException e) {
			
			e.printStackTrace();
			
		}
		
		return bitmap;
		
	}
	
	private static boolean scaleNeeded(Size viewSize, Size imageSize) {
		// Both dimensions must exceed the view; an image larger in only one is decoded whole.
		return viewSize.getHeight() < imageSize.getHeight() && viewSize.getWidth() < imageSize.getWidth();
	}

}
