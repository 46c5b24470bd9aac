/*
 * Runs the document-details API call for one document and reports success or failure to the host
 * activity. The fragment is retained across configuration changes. mIsTaskRunning lets a newly
 * attached activity learn through onGetDocumentDetailsAttach that a call is still in flight.
 * Results that arrive while detached are dropped, although the flag is still cleared.
 */
package com.valnelor.catalogs.fragments;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.valnelor.catalogs.ds.Document;
import com.valnelor.catalogs.ds.Page;
import com.valnelor.catalogs.web.APIDocumentDetails;

import java.util.ArrayList;

public class GetDocumentDetailsFragment extends Fragment {
    private GetDocumentDetailsCallBack mCallbacks;
    /**
     * True from the start of getDocumentDetails until either result callback runs.
     */
    private boolean mIsTaskRunning;
    // Container Activity must implement this interface
    public interface GetDocumentDetailsCallBack {
        public void onGetDocumentDetailsSuccess();

        public void onGetDocumentDetailsFailure(String errorString);

        void onGetDocumentDetailsAttach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mCallbacks = (GetDocumentDetailsCallBack) activity;
        // An activity that attaches, for example after a rotation, while the call is still running
        // is told so, since the original activity never saw the result.
        if(mIsTaskRunning) {
            mCallbacks.onGetDocumentDetailsAttach();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    public void getDocumentDetails(Document document) {
        mIsTaskRunning = true;
        new APIDocumentDetails().executeAPI(document, new APIDocumentDetails().new DocumentDetailsListener() {

            @Override
            protected void onSuccess(ArrayList<Page> pages) {
                if (mCallbacks != null) {
                    // The loaded pages are not passed on; the activity is only told that the call
                    // succeeded.
                    mCallbacks.onGetDocumentDetailsSuccess();
                }
                mIsTaskRunning = false;
            }

            @Override
            protected void onFailure(String errorMessage) {
                if (mCallbacks != null) {
                    mCallbacks.onGetDocumentDetailsFailure(errorMessage);
                }
                mIsTaskRunning = false;
            }
        });
    }
}
