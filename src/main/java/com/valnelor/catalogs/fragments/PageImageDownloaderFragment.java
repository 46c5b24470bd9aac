/*
 * Retained fragment that downloads one page image to a file path and forwards success or failure
 * to the attached activity, tagged with the Page and thumbnail flag. It keeps no running flag, so
 * a result arriving while detached is lost and a new activity is not told a download is pending.
 */
package com.valnelor.catalogs.fragments;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.valnelor.catalogs.ds.Page;
import com.valnelor.catalogs.web.ImageDownloader;

public class PageImageDownloaderFragment extends Fragment {
	
	public interface PageImageDownloadCallback {
		
		public abstract void onPageImageDownloadSuccess(Page page, boolean isThumbNail);
		public abstract void onPageImageDownloadFailure(String msg, Page page, boolean isThumbNail);
		
	}

	private PageImageDownloadCallback mCallbacks;
	
	@Override
	public void onCreate (Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
		
	}
	
	@Override
	public void onAttach(Activity activity) {
		
		super.onAttach(activity);
		// The host activity must implement PageImageDownloadCallback or this cast throws.
		mCallbacks = (PageImageDownloadCallback) activity;
		
	}
	
	@Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }
	
	public void downloadPageImage(String imagePathToSave, String url, Page page, boolean isThumbNail) {
		
		// page and isThumbNail are captured by the listener so the activity can match each result
		// to its request when several downloads are started.
		new ImageDownloader().downloadImage(imagePathToSave, url, new ImageDownloader().new ImageListener() {
			
			@Override
			protected void onSuccess() {
				
				if (mCallbacks != null)
					mCallbacks.onPageImageDownloadSuccess(page, isThumbNail);
				
			}
			
			@Override
			protected void onFailure(String msg) {
				
				if (mCallbacks != null)
					mCallbacks.onPageImageDownloadFailure(msg, page, isThumbNail);
				
			}
		});
		
	}

}
