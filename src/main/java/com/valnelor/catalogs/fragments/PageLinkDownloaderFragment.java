/*
 * Retained fragment that requests the details for one page of a Document and reports success or
 * failure to the attached activity, passing back the same document and page number. Results that
 * arrive while no activity is attached are dropped.
 */
package com.valnelor.catalogs.fragments;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.valnelor.catalogs.ds.Document;
import com.valnelor.catalogs.web.APIGetPageDetails;

public class PageLinkDownloaderFragment extends Fragment {
	
	public interface PageLinkDownloadCallback {
		
		public abstract void onPageLinkDownloadSuccess(Document document, int pageNo);
		public abstract void onPageLinkDownloadFailure(String msg, Document document, int pageNo);
		
	}

	private PageLinkDownloadCallback mCallbacks;
	
	@Override
	public void onCreate (Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
		
	}
	
	@Override
	public void onAttach(Activity activity) {
		
		super.onAttach(activity);
		// The host activity must implement PageLinkDownloadCallback or this cast throws.
		mCallbacks = (PageLinkDownloadCallback) activity;
		
	}
	
	@Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }
	
	public void downloadPageLink(final Document document, final int pageNo) {
		
		// pageNo is zero-based here but the API receives pageNo + 1; for example index 0 is
		// requested as page 1, while the callbacks still report 0.
		new APIGetPageDetails().executeAPI(document, pageNo + 1, new APIGetPageDetails().new PageDetailsListener() {
			
			@Override
			protected void onSuccess() {
				
				if (mCallbacks != null)
					mCallbacks.onPageLinkDownloadSuccess(document, pageNo);
				
			}
			
			@Override
			protected void onFailure(String msg) {
				
				if (mCallbacks != null)
					mCallbacks.onPageLinkDownloadFailure(msg, document, pageNo);
				
			}
		});
		
	}

}
