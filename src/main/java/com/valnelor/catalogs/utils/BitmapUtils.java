package com.valnelor.catalogs.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.valnelor.catalogs.ds.Size;

import java.io.FileInputStream;
import java.io.IOException;

public class BitmapUtils {
	
	/**
	 * Largest size with the bitmap's aspect ratio that fits inside the view. For example, a
	 * 2000x1000 bitmap in a 400x300 view gives 400x200.
	 */
	public static Size findBitmapSizeForView(Size mViewSize, Size bitmapSize) {
		
		Size mScaleSize = null;
		
		float xRatio = (float) mViewSize.getWidth() / mViewSize.getHeight();
		float bitmapRatio = (float) bitmapSize.getWidth() / bitmapSize.getHeight();
		
		// If the bitmap is relatively wider than the view, width is the limit; otherwise height
		// is.
		if (bitmapRatio >= xRatio)
			mScaleSize = new Size(mViewSize.getWidth(), (int) ((float) mViewSize.getWidth() / bitmapRatio));
		else
			mScaleSize = new Size((int) ((float) mViewSize.getHeight() * bitmapRatio), mViewSize.getHeight());
		
		return mScaleSize;
		
	}
	
	public static Bitmap decodeFile(String filePath, Size mSize, boolean mScale) {
		
		Bitmap mBitmap = null;
		
		// A zero side returns null, which also avoids dividing by zero in the ratio.
		if (mSize.getWidth() == 0 || mSize.getHeight() == 0)
			return mBitmap;
		
		try {
			
			BitmapFactory.Options mOptions = new BitmapFactory.Options();
			mOptions.inPurgeable = true;
			// The first pass reads only the dimensions, not the pixels.
			mOptions.inJustDecodeBounds = true;
			FileInputStream stream = new FileInputStream(filePath);
			BitmapFactory.decodeStream(stream, null, mOptions);
			stream.close();
			
			Size imageSize = new Size(mOptions.outWidth, mOptions.outHeight);
			Size mScaleSize = BitmapUtils.findBitmapSizeForView(mSize, imageSize);
			
			if (scaleNeeded(mSize, imageSize)) {
				
				int mDesiredWidth = mScaleSize.getWidth();
				int mDesiredHeight = mScaleSize.getHeight();
				
				int mScaleFactor = 1;
				// Finds the largest power-of-two sample size that still leaves both sides at least
				// the target. For 2000x1000 down to 400x200 it stops at 4, decoding about 500x250.
				while ((mOptions.outWidth / mScaleFactor) / 2 >= mDesiredWidth && (mOptions.outHeight / mScaleFactor) / 2 >= mDesiredHeight)
					mScaleFactor *= 2;
				
				mOptions = new BitmapFactory.Options();
				mOptions.inSampleSize = mScaleFactor;
				mOptions.inPurgeable = true;
				// RGB_565 uses two bytes per pixel and has no alpha.
				mOptions.inPreferredConfig = Bitmap.Config.RGB_565;
				stream = new FileInputStream(filePath);
				mBitmap = BitmapFactory.decodeStream(stream, null, mOptions);
				stream.close();
				// A file that is not an image decodes to null, which is returned as it is.
				if (mScale && mBitmap != null) mBitmap = Bitmap.createScaledBitmap(mBitmap, mDesiredWidth, mDesiredHeight, true);
			
			} else {
				
				stream = new FileInputStream(filePath);
				mBitmap = BitmapFactory.decodeStream(stream);
				stream.close();
				
				if (mScale && mBitmap != null) mBitmap = Bitmap.createScaledBitmap(mBitmap, mScaleSize.getWidth(), mScaleSize.getHeight(), false);
				
			}
			
		} catch(IOException e) {
			
			e.printStackTrace();
			
		}
		
		return mBitmap;
		
	}
	
	private static boolean scaleNeeded(Size viewSize, Size imageSize) {
		// Scaling is done only when the image is larger than the view in both dimensions.
		return viewSize.getHeight() < imageSize.getHeight() && viewSize.getWidth() < imageSize.getWidth();
	}

}
