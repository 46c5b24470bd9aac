/*
 * Fetches the document list through APIGetDocuments and passes the list, or an error message, to
 * the host activity. setRetainInstance keeps this instance alive across configuration changes.
 * mIsTaskRunning tells a newly attached activity through onGetDocumentAttach that a fetch is still
 * in progress. When no activity is attached, the result is dropped but the flag is still reset.
 */
package com.valnelor.catalogs.fragments;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.valnelor.catalogs.core.AppConstants;
import com.valnelor.catalogs.ds.Document;
import com.valnelor.catalogs.web.APIGetDocuments;

import java.util.ArrayList;

public class GetDocumentsFragment extends Fragment {
    private GetDocumentCallBack mCallbacks;
    /**
     * Set when getDocuments starts a fetch, and cleared on success or failure.
     */
    private boolean mIsTaskRunning;

    // Container Activity must implement this interface
    public interface GetDocumentCallBack {
        public void onGetDocumentSuccess(ArrayList<Document> documentList);

        public void onGetDocumentFailure(String errorString);

        void onGetDocumentAttach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mCallbacks = (GetDocumentCallBack) activity;
        // A replacement activity that attaches mid-fetch is told about the pending request; it
        // will receive the result when the request finishes.
        if(mIsTaskRunning) {
            mCallbacks.onGetDocumentAttach();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    public void getDocuments() {
        mIsTaskRunning = true;
        new APIGetDocuments().executeAPI(new APIGetDocuments().new GetDocumentListener() {

            @Override
            protected void onSuccess(ArrayList<Document> documentList) {
                AppConstants.longInfo("onSuccess");
                if (mCallbacks != null) {
                    mCallbacks.onGetDocumentSuccess(documentList);
                }

                // The flag is cleared after the callback, so a replacement activity that attaches
                // before this point is still told the fetch is pending.
                mIsTaskRunning = false;
            }

            @Override
            public void onFailure(String errorMessage) {
                AppConstants.longInfo("onFailure");
                if (mCallbacks != null) {
                    mCallbacks.onGetDocumentFailure(errorMessage);
                }
                mIsTaskRunning = false;
            }
        });
    }
}
