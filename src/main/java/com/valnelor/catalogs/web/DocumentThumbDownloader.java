/*
 * Downloads thumbnails for the first mCount documents of a list, one at a time.
 * startRollingDownload queues an AsyncTask with an empty background step, and its onPostExecute
 * calls rollingDownload. That step either skips the current document and queues the next, or
 * starts an ImageDownloader whose callback advances the index and queues the next. onEachDownload
 * gets the number of documents handled so far, and onFinishDownload fires when that number reaches
 * mCount. After stop(), startRollingDownload queues nothing, so the run halts after any step
 * already under way.
 */
package com.valnelor.catalogs.web;

import android.os.AsyncTask;

import com.valnelor.catalogs.core.Enum;
import com.valnelor.catalogs.ds.Document;

import java.io.File;
import java.util.ArrayList;

public class DocumentThumbDownloader {

    /**
     * Counts documents handled and is compared with mCount by equality, so mCount must lie between
     * 0 and the list size.
     */
    private short mIndex = 0;
    private ArrayList<Document> mDocuments;

    private short mCount = 0;
    private boolean mShouldStop;
    private DocumentThumbDownloaderListener mListener;


    public DocumentThumbDownloader() {

    }

    public DocumentThumbDownloader(ArrayList<Document> documents, short count) {
        mDocuments = documents;
        mCount = count;
    }

    public void stop() {
        mShouldStop = true;
    }

    public void setListener(DocumentThumbDownloaderListener listener) {
        mListener = listener;
    }

    /**
     * First time call
     */
    public void startRollingDownload() {
        if (!mShouldStop) {

            ThumbDownloaderTask task = new ThumbDownloaderTask();
            task.execute();
        }
    }

    private void rollingDownload() {
        if (mIndex == mCount) {
            mListener.onFinishDownload();
        } else {
            Document document = mDocuments.get(mIndex);
            File file = new File(document.getThumbImagePath());
            // A document whose status is anything other than not_downloaded, such as downloading
            // from an earlier pass, is skipped even when no file exists.
            if (file.exists()
                    || !document.getThumbStatus().equals(Enum.DownloadStatus.not_downloaded)) {
                mListener.onEachDownload(++mIndex);
                startRollingDownload();
            } else {
                document.setThumbStatus(Enum.DownloadStatus.downloading);
                ImageDownloader downloader = new ImageDownloader();
                downloader.downloadImage(document.getThumbImagePath(), document.getThumbURL(), downloader.new ImageListener() {
                    @Override
                    protected void onSuccess() {
                        mIndex++;
                        mListener.onEachDownload(mIndex);
                        startRollingDownload();
                    }

                    // A failure advances like a success, so one bad image does not halt the run;
                    // the status set above stays downloading.
                    @Override
                    protected void onFailure(String failMsg) {
                        mIndex++;
                        mListener.onEachDownload(mIndex);
                        startRollingDownload();
                    }
                });
            }
        }
    }

    public static abstract class DocumentThumbDownloaderListener {
        protected abstract void onEachDownload(short count);

        protected abstract void onFinishDownload();
    }

    private class ThumbDownloaderTask extends AsyncTask<String, Void, Void> {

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
}
