/*
 * Downloads each page's thumbnail in list order, skipping pages whose thumbnail file exists, using
 * the same queued-step pattern as the other downloaders here. Besides per-page progress and
 * completion, it calls onIntermediateDownloaded once per full run, when the first mIntermediate
 * pages have been handled, so a caller can act before the whole set finishes.
 */
package com.valnelor.catalogs.web;

import android.os.AsyncTask;

import com.valnelor.catalogs.ds.Page;

import java.io.File;
import java.util.ArrayList;

public class ThumbDownloader 
{
	/**
	 * The constructor lowers this to the page count when there are 10 pages or fewer.
	 */
	private short mIntermediate = 10;

	private short mIndex = 0;
	private ArrayList<Page> mPages;
	private boolean mShouldStop;
	private ThumbDownloaderListener mListener;
	private String mBaseURL;

	public ThumbDownloader()
	{

	}

	public ThumbDownloader(ArrayList<Page> pages, String baseURL)
	{
		mPages = pages;
		mBaseURL = baseURL;
		// With 4 pages, mIntermediate becomes 4.
		if (mPages.size() <= mIntermediate)
			mIntermediate = (short)mPages.size();	
	}

	public void stop() 
	{		
		mShouldStop = true;
	}

	public void setListener(ThumbDownloaderListener listener)
	{
		mListener = listener;		
	}

	/**
	 * First time call
	 */	
	public void startRollingDownload()
	{
		if (!mShouldStop)
		{						
			ThumbDownloaderTask task = new ThumbDownloaderTask();
			task.execute();				
		}
	}	

	private class ThumbDownloaderTask extends AsyncTask<String, Void, Void>
	{

		@Override
		protected Void doInBackground(String... params) {
			return null;
		}

		// The step runs on the UI thread, where the downloads report too, so the listener
		// is always called there.
		@Override
		protected void onPostExecute(Void result) {
			rollingDownload();
		}
	}	

	private void rollingDownload()
	{				
		if (mIndex >= mPages.size())
		{
			// With 4 pages, mIntermediate is 4, so the index never equals it mid-run and the
			// signal fires here when mIndex reaches 4; an empty list fires it and then finishes.
			if (mIndex <= mIntermediate)					
				mListener.onIntermediateDownloaded();			

			mListener.onFinishDownload();		
		}
		else
		{
			// With more than 10 pages this fires once, as index 10 begins, after the first 10
			// pages have been handled.
			if (mIndex == mIntermediate)
			{	
				mListener.onIntermediateDownloaded();				
			}
			File file = new File(mPages.get(mIndex).getThumbImagePath());
			if (file.exists())
			{					
				mListener.onEachDownload(++mIndex);
				startRollingDownload();			
			}
			else
			{
				String thumbName = mPages.get(mIndex).getThumbImageName();				
				ImageDownloader downloader = new ImageDownloader();
				downloader.downloadImage(mPages.get(mIndex).getThumbImagePath(), mBaseURL + "/" + thumbName, downloader.new ImageListener()
				{
					@Override
					protected void onSuccess()
					{			
						mIndex++;
						mListener.onEachDownload(mIndex);
						startRollingDownload();					
					}

					@Override
					protected void onFailure(String failMsg)
					{						
						// Failures count as handled, so the run moves on.
						mIndex++;						
						mListener.onEachDownload(mIndex);
						startRollingDownload();						
					}					
				});				
			}
		}		
	}

	public abstract class ThumbDownloaderListener
	{	
		protected abstract void onIntermediateDownloaded();
		protected abstract void onEachDownload(short count);		
		protected abstract void onFinishDownload();
	}	

}
