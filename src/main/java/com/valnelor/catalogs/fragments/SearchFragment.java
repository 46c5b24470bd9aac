/*
 * Retained fragment that runs a search query against a Document and keeps the latest results in
 * mSearchItems for the activity to read through getSearchItems after onSearchSuccess.
 * mIsTaskRunning lets an activity that attaches mid-search learn through onSearchAttach that
 * results are still pending.
 */
package com.valnelor.catalogs.fragments;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.valnelor.catalogs.ds.Document;
import com.valnelor.catalogs.ds.SearchItem;
import com.valnelor.catalogs.web.APISearchDocument;

import java.util.ArrayList;

public class SearchFragment extends Fragment {
	
	public interface SearchCallback {
		
		public abstract void onSearchSuccess();
		public abstract void onSearchFailure(String errorMsg);
		public abstract void onSearchAttach();
		
	}
	
	private SearchCallback mCallbacks;
	
	private ArrayList<SearchItem> mSearchItems;
	
	private boolean mIsTaskRunning;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
			
		
	}
	
	@Override
	public void onAttach(Activity activity) {
		
		super.onAttach(activity);
		// The host activity must implement SearchCallback or this cast throws.
		mCallbacks = (SearchCallback) activity;
		if (mIsTaskRunning)
			mCallbacks.onSearchAttach();
		
	}
	
	/**
	 * Returns null until the first search finishes; afterwards it is the same list instance,
	 * overwritten by each later search.
	 */
	public ArrayList<SearchItem> getSearchItems() {
		
		return mSearchItems;
		
	}
	
	@Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }
	
	public void search(String query, Document document) {
		
		mIsTaskRunning = true;
		new APISearchDocument().executeAPI(document, new APISearchDocument().new SearchResultListener() {
			
			@Override
			protected void onSuccess(ArrayList<SearchItem> searchItems) {
				
				if (mSearchItems == null)
					mSearchItems = new ArrayList<SearchItem>();
				
				// Clearing and refilling keeps the list object unchanged, so a reference obtained
				// earlier from getSearchItems sees the new results.
				mSearchItems.clear();
				mSearchItems.addAll(searchItems);
				
				if (mCallbacks != null)
					mCallbacks.onSearchSuccess();
				mIsTaskRunning = false;
				
			}
			
			@Override
			protected void onFailure(String msg) {
				
				if (mSearchItems == null)
					mSearchItems = new ArrayList<SearchItem>();
				
				// A failed search leaves an empty list rather than the previous results.
				mSearchItems.clear();
				
				if (mCallbacks != null)
					mCallbacks.onSearchFailure(msg);
				mIsTaskRunning = false;
				
			}
		}, query);
		
	}
	
}
