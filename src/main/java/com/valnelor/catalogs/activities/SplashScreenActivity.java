/*
 * Runs the launch flow. On a fresh start it deletes documents that were never downloaded, then,
 * when online, asks the headless GetDocumentsFragment for the document list. A successful result
 * hands the list and a count to DocumentThumbFragment.downloadThumbs. Every outcome ends in
 * gotoHomeScreen: offline, a failed request, or onImageDownloadCompleted. Both fragments are
 * looked up by tag before being added, and the "is_rotating" flag in saved state keeps a recreated
 * activity from starting the flow again.
 */
package com.valnelor.catalogs.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.fragment.app.FragmentManager;

import com.valnelor.catalogs.R;
import com.valnelor.catalogs.core.AppContext;
import com.valnelor.catalogs.ds.Document;
import com.valnelor.catalogs.fragments.DocumentThumbFragment;
import com.valnelor.catalogs.fragments.GetDocumentsFragment;
import com.valnelor.catalogs.utils.AppFirebaseMessagingService;

import java.util.ArrayList;

public class SplashScreenActivity extends BaseActivity implements GetDocumentsFragment.GetDocumentCallBack,
        DocumentThumbFragment.DocumentThumbCallback {

    private static final String GET_DOCUMENT_FRAGMENT = "splash_get_document_fragment";
    private static final String DOCUMENT_THUMB_FRAGMENT = "splash_document_thumb_fragment";
    /**
     * Static nested, so it holds no reference to the activity; the shown code uses it only to
     * remove mSplashRunnable in onStop.
     */
    private final MyHandler mHandler = new MyHandler();
    private GetDocumentsFragment mGetDocumentFragment;
    private DocumentThumbFragment mDocumentThumbFragment;
    private boolean hasCallback;
    /**
     * Clears hasCallback before navigating, so onStop does not try to remove a runnable that has
     * already run.
     */
    private Runnable mSplashRunnable = new Runnable() {

        @Override
        public void run() {
            hasCallback = false;
            gotoHomeScreen();
        }
    };

    private static class MyHandler extends Handler {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.splash_layout);
        initializeFragments();

        setTitleView();
        // onSaveInstanceState always stores is_rotating as true, so only a launch without saved
        // state deletes documents and sends the request. A recreated activity instead keeps the
        // fragments re-found by tag in initializeFragments.
        if (savedInstanceState == null || !savedInstanceState.getBoolean("is_rotating", false)) {

            Document document = new Document();
            document.deleteAllNonDownloadedDocument();
            if (isNetworkConnected()) {
                postRequestToGetDocuments();
            } else {
                gotoHomeScreen();
            }

        }
    }

    private void setTitleView() {

        if (getSupportActionBar() != null && getSupportActionBar().isShowing()) {

            getSupportActionBar().hide();
        }
    }

    @Override
    protected void onStop() {

        super.onStop();
        // Cancels a pending splash runnable when the activity leaves the screen, so it cannot open
        // the home screen afterwards.
        if (hasCallback) {
            hasCallback = false;
            mHandler.removeCallbacks(mSplashRunnable);
            mSplashRunnable = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        hideProgressDialog();
        outState.putBoolean("is_rotating", true);
    }

    private void initializeFragments() {

        // Both fragments are added without a container, as UI-less workers. Looking them up by tag
        // first lets a recreated activity reuse the instances the FragmentManager restored rather
        // than adding duplicates.
        FragmentManager fragmentManager = getSupportFragmentManager();
        mGetDocumentFragment = (GetDocumentsFragment) fragmentManager.findFragmentByTag(GET_DOCUMENT_FRAGMENT);
        if (mGetDocumentFragment == null) {
            mGetDocumentFragment = new GetDocumentsFragment();
            fragmentManager.beginTransaction().add(mGetDocumentFragment, GET_DOCUMENT_FRAGMENT).commit();
        }
        mDocumentThumbFragment = (DocumentThumbFragment) fragmentManager.findFragmentByTag(DOCUMENT_THUMB_FRAGMENT);
        if (mDocumentThumbFragment == null) {
            mDocumentThumbFragment = new DocumentThumbFragment();
            fragmentManager.beginTransaction().add(mDocumentThumbFragment, DOCUMENT_THUMB_FRAGMENT).commit();
        }
    }

    private void postRequestToGetDocuments() {

        mGetDocumentFragment.getDocuments();
    }

    @Override
    public void onGetDocumentAttach() {

    }

    @Override
    public void onGetDocumentSuccess(ArrayList<Document> documents) {

        startDocumentThumbDownloader(documents);
    }

    @Override
    public void onGetDocumentFailure(String message) {

        gotoHomeScreen();
    }

    private void startDocumentThumbDownloader(ArrayList<Document> documents) {

        short thumbImageCount = getThumbImageCount();
        // Fetches at most as many thumbnails as the layout shows: 20 documents on a portrait phone
        // give 6, and 3 documents give 3. Either result is at most 14, so the short cast loses
        // nothing.
        short downloadCount = (short) (documents.size() <= thumbImageCount ? documents.size() : thumbImageCount);
        mDocumentThumbFragment.downloadThumbs(documents, downloadCount);
    }

    @Override
    public void onImageDownloadCompleted() {

        gotoHomeScreen();
    }

    private short getThumbImageCount() {

        short downloadThumbImageCount;
        if (AppContext.mIsTablet) {
            if (AppContext.mIsPortrait) {
                downloadThumbImageCount = 7;
            } else {
                downloadThumbImageCount = 12;
            }
        } else {
            if (AppContext.mIsPortrait) {
                downloadThumbImageCount = 6;
            } else {
                downloadThumbImageCount = 14;
            }
        }
        return downloadThumbImageCount;
    }

    /**
     * Calls refreshTokenOnServer, opens HomeActivity and finishes this activity, so Back does not
     * return to the splash screen.
     */
    private void gotoHomeScreen() {

        AppFirebaseMessagingService.refreshTokenOnServer();
        startActivity(new Intent(SplashScreenActivity.this, HomeActivity.class));
        finish();
    }
}
