/*
 * Retained fragment that runs the settings request for a Document and reports the result to
 * whichever activity is attached. mIsTaskRunning is set when getSettings starts and cleared after
 * either callback, so an activity that attaches again mid-request gets onGetSettingsAttach and can
 * restore its waiting state.
 */
package com.valnelor.catalogs.fragments;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.valnelor.catalogs.core.AppConstants;
import com.valnelor.catalogs.ds.Document;
import com.valnelor.catalogs.web.APIGetSettingsDetails;

public class GetSettingsFragment extends Fragment {
	
	public interface GetSettingsCallBack {
		
		public abstract void onGetSettingsSuccess();
		public abstract void onGetSettingsFailure();
		public abstract void onGetSettingsAttach();
		
	}

	private GetSettingsCallBack mCallbacks;
	
	private boolean mIsTaskRunning;
	
	@Override
	public void onCreate (Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps this fragment, and the listener of the running request,
		// alive across activity recreation, so results reach the new activity.
		setRetainInstance(true);
		
	}
	
	@Override
	public void onAttach(Activity activity) {
		
		super.onAttach(activity);
		
		// The host activity must implement GetSettingsCallBack, otherwise this cast throws
		// ClassCastException.
		mCallbacks = (GetSettingsCallBack) activity;
		if (mIsTaskRunning)
			mCallbacks.onGetSettingsAttach();
		
	}
	
	@Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }
	
	public void getSettings(Document document) {
		
		mIsTaskRunning = true;
		new APIGetSettingsDetails().executeAPI(document, new APIGetSettingsDetails().new GetSettingsListener() {

			@Override
			protected void onSuccess() {
				
				AppConstants.longInfo("onSuccess");
				
				// mCallbacks is null between onDetach and the next onAttach; a result arriving
				// then is dropped, though the running flag is still cleared.
				if (mCallbacks != null)
					mCallbacks.onGetSettingsSuccess();
				
				mIsTaskRunning = false;
				
			}

			@Override
			protected void onFailure() {
				
				AppConstants.longInfo("onFailure");
				
				if (mCallbacks != null)
					mCallbacks.onGetSettingsFailure();
				
				mIsTaskRunning = false;
				
			}
		});
		
	}
	
}
