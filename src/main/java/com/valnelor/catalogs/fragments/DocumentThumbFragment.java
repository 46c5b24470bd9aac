/*
 * Starts a DocumentThumbDownloader over a list of documents and tells the host activity once the
 * whole run has finished. Per-item progress is ignored. The fragment is retained across
 * configuration changes, so the finish signal goes to the activity attached at that moment, or is
 * lost if none is attached.
 */
package com.valnelor.catalogs.fragments;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.valnelor.catalogs.ds.Document;
import com.valnelor.catalogs.web.DocumentThumbDownloader;

import java.util.ArrayList;

public class DocumentThumbFragment extends Fragment {
    private DocumentThumbCallback mCallbacks;

    // Container Activity must implement this interface
    public interface DocumentThumbCallback {
        public void onImageDownloadCompleted();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retain this fragment across configuration changes
        setRetainInstance(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must implement DocumentThumbCallback, or this cast throws ClassCastException.
        mCallbacks = (DocumentThumbCallback) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    public void downloadThumbs(ArrayList<Document> list, short thumbSize) {
        DocumentThumbDownloader downloader = new DocumentThumbDownloader(list, thumbSize);
        downloader.setListener(new DocumentThumbDownloader.DocumentThumbDownloaderListener() {

            @Override
            protected void onEachDownload(short position) {}

            @Override
            protected void onFinishDownload() {
                if (mCallbacks != null) {
                    mCallbacks.onImageDownloadCompleted();
                }
            }
        });
        // Only the end of the whole run reaches the activity, through onFinishDownload.
        downloader.startRollingDownload();
    }
}
