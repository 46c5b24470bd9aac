/*
 * Copies the contents at a URL into a local file on a background thread and reports the result to
 * a listener. downloadImage stores the path, URL and listener in fields and starts DownloadTask.
 * DownloadTask streams 2048-byte chunks to the file and returns null on success or the exception
 * message, and onPostExecute turns that into onSuccess or onFailure. The fields belong to the
 * instance, so a second downloadImage call before the first finishes changes what the running task
 * may read.
 */
package com.valnelor.catalogs.web;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class ImageDownloader 
{
	String mFilePath;
	String mURL;
	ImageListener mListener;
	
	public ImageDownloader()
	{		
	}
	
	public void downloadImage(String filePath, String url, ImageListener listener)
	{
		mListener = listener;
		mFilePath = filePath;
		mURL = url;
		DownloadTask task = new DownloadTask();		
		task.execute();
	}
	
	class DownloadTask extends AsyncTask<Void, Void, String>
	{
		@Override
		protected String doInBackground(Void... params) {
			BufferedInputStream bis = null;
	        FileOutputStream fos = null;
	        try {
	            URL url        = new URL(mURL);	            
	            bis = new BufferedInputStream(url.openStream());
	            fos = new FileOutputStream(mFilePath);
	            byte[] buffer = new byte[2048];
	            int count=0;
	            // read returns -1 at end of stream and may fill less than the buffer, so only
	            // count bytes are written.
	            while((count = bis.read(buffer,0,buffer.length)) != -1)
	            {
	                fos.write(buffer, 0, count);
	            }	             
	        }
	        catch(MalformedURLException e) 
	        {
	        	e.printStackTrace();
	        	return e.getLocalizedMessage();
	        }
	        catch(IOException e)
	        {
	        	e.printStackTrace();
	        	// A copy cut short is removed, since the downloaders skip files that exist.
	        	if (fos != null)
	        		new File(mFilePath).delete();
	        	return e.getLocalizedMessage();
	        } 
	        finally
	        {
	            // A return inside finally replaces any earlier return, so a failed close reports
	            // failure even after a complete copy.
	            try{
	                if (bis != null)
	                    bis.close();
	            }catch(IOException e)
	            {
	                e.printStackTrace();
	                return e.getLocalizedMessage();
	            }
	            try{
	                if (fos != null)
	                	fos.close();
	            }catch(IOException e)
	            {
	                e.printStackTrace();
	                return e.getLocalizedMessage();
	            }
	        }
	        return null;
		}
		
		@Override
		protected void onPostExecute(String message)
		{				
			// An exception thrown by the listener is caught and dropped here; with no listener
			// set, the result is discarded.
			try{
				if (mListener != null)
				{
					if (message == null)
						mListener.onSuccess();
					else
						mListener.onFailure(message);
				}	
					
			}
			catch (Exception e)
			{
			}
		}
	}

	public abstract class ImageListener
	{
		protected abstract void onSuccess();
		protected abstract void onFailure(String failMsg);
	}
}
