/*
 * Runs a single image download through ImageDownloader and passes the outcome, with the document
 * and thumb flag, to the host activity. The fragment has no view of its own. It is retained across
 * configuration changes, so a download started before a recreate reports to whichever activity is
 * attached when it finishes. Results that arrive while no activity is attached are dropped,
 * because mCallbacks is then null.
 */
package com.valnelor.catalogs.fragments;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.valnelor.catalogs.ds.Document;
import com.valnelor.catalogs.web.ImageDownloader;

public class DocumentImageDownloaderFragment extends Fragment {
     // The host activity must implement this interface to receive download results.
     public interface DocumentImageDownloadCallback {
         public void onDocumentImageDownloadSuccess(Document document, boolean isThumb);

         public void onDocumentImageDownloadFailure(String errorMessage, Document document, boolean isThumb);
     }

     private DocumentImageDownloadCallback mCallbacks;

     @Override
     public void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         setRetainInstance(true);
     }

     @Override
     public void onAttach(Activity activity) {
         super.onAttach(activity);
         // If the activity does not implement the callback interface, this cast throws
         // ClassCastException.
         mCallbacks = (DocumentImageDownloadCallback) activity;
     }

     @Override
     public void onDetach() {
         super.onDetach();
         mCallbacks = null;
     }

     public void downloadDocumentImage(String url, String imagePathToSave, final Document document, final boolean isThumb) {
        // The listener is an inner class of ImageDownloader, so a second ImageDownloader instance
        // is created just to act as its outer instance.
        new ImageDownloader().downloadImage(imagePathToSave, url, new ImageDownloader(). new ImageListener() {
             @Override
             protected void onSuccess() {
                 if (mCallbacks != null) {
                     mCallbacks.onDocumentImageDownloadSuccess(document, isThumb);
                 }
             }

             @Override
             protected void onFailure(String errorMessage) {
                 if (mCallbacks != null) {
                     mCallbacks.onDocumentImageDownloadFailure(errorMessage, document , isThumb);
                 }
             }
         });

    }
}
