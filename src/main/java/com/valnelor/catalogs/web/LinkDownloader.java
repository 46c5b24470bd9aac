/*
 * Fetches page details for each page of a document, one page at a time, skipping pages that
 * already report having links. It follows the same queued-step pattern as the other downloaders
 * here, with an APIGetPageDetails request in place of an image download. Progress goes through
 * onEachDownload and completion through onFinishDownload.
 */
package com.valnelor.catalogs.web;

import android.os.AsyncTask;

import com.valnelor.catalogs.ds.Document;
import com.valnelor.catalogs.ds.Page;

import java.util.ArrayList;

public class LinkDownloader 
{

	private int mIndex = 0;
	private ArrayList<Page> mPages;
	private Document mDocument;	
	private boolean mShouldStop;
	private LinkDownloaderListener mListener;
	
	public LinkDownloader()
	{
		
	}

	public LinkDownloader(Document document)
	{
		mDocument = document;
		mPages = mDocument.getPages();		
	}	
		
	public void stop() 
	{		
		mShouldStop = true;
	}
	
	public void setListener(LinkDownloaderListener listener)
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
			LinkDownloaderTask task = new LinkDownloaderTask();
			task.execute();				
		}
	}	
		
	private class LinkDownloaderTask extends AsyncTask<String, Void, Void>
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
			mListener.onFinishDownload();		
		}
		else
		{
			if (mPages.get(mIndex).getHasLinks())
			{	
				mListener.onEachDownload((short)++mIndex);
				startRollingDownload();			
			}
			else
			{
				// mIndex + 1 turns the zero-based index into a page number, e.g. index 0 is page
				// 1; the listener is built on a second APIGetPageDetails instance because it is an
				// inner class.
				new APIGetPageDetails().executeAPI(mDocument, mIndex + 1, new APIGetPageDetails().new PageDetailsListener()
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
	
	public abstract class LinkDownloaderListener
	{	
		protected abstract void onEachDownload(short count);		
		protected abstract void onFinishDownload();
	}	

}
