/*
 * Downloads each page's full-size image in list order into the page's full image path, skipping
 * pages whose file already exists. It uses the same queued-step pattern as the other downloaders
 * here: startRollingDownload queues an AsyncTask whose onPostExecute runs rollingDownload, and
 * each download callback advances mIndex and queues the next step. onEachDownload gets the count
 * handled so far, and onFinishDownload fires once the index reaches the page count.
 */
package com.valnelor.catalogs.web;

import android.os.AsyncTask;

import com.valnelor.catalogs.ds.Page;

import java.io.File;
import java.util.ArrayList;

public class FullDownloader 
{
	private int mIndex = 0;
	private String mBaseURL;
	private ArrayList<Page> mPages;
	private boolean mShouldStop;
	private FullDownloaderListener mListener;
	
	public FullDownloader()
	{
		
	}
	
	public FullDownloader(ArrayList<Page> pages, String baseURL)
	{
		mPages = pages;
		mBaseURL = baseURL;
	}
		
	public void stop() 
	{		
		mShouldStop = true;
	}
	
	public void setListener(FullDownloaderListener listener)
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
			FullDownloaderTask task = new FullDownloaderTask();
			task.execute();				
		}
	}	
		
	private class FullDownloaderTask extends AsyncTask<String, Void, Void>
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
		// An empty page list finishes at once without any onEachDownload call.
		if (mIndex >= mPages.size())
		{				
			mListener.onFinishDownload();		
		}
		else
		{
			File file = new File(mPages.get(mIndex).getFullImagePath());
			if (file.exists())
			{	
				// The value is the count of pages handled, cast to short. It wraps past 32767.
				mListener.onEachDownload((short)++mIndex);
				startRollingDownload();			
			}
			else
			{
				String fullImageName = mPages.get(mIndex).getHiResImageName();
				ImageDownloader downloader = new ImageDownloader();
				// The source URL joins the base URL and the hi-res name with a slash, e.g. "b" and
				// "p1.jpg" give "b/p1.jpg".
				downloader.downloadImage(mPages.get(mIndex).getFullImagePath(), mBaseURL + "/" + fullImageName, downloader.new ImageListener()
				{
					@Override
					protected void onSuccess()
					{			
						mIndex++;
						mListener.onEachDownload((short)mIndex);
						startRollingDownload();					
					}
					
					@Override
					protected void onFailure(String failMsg)
					{						
						// Failures count as handled, so the run moves on.
						mIndex++;						
						mListener.onEachDownload((short)mIndex);
						startRollingDownload();						
					}					
				});				
			}
		}		
	}
	
	public abstract class FullDownloaderListener
	{	
		protected abstract void onEachDownload(short count);		
		protected abstract void onFinishDownload();
	}	

}
