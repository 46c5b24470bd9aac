/*
 * Lists the stored documents twice, as rows and as a thumbnail strip fed by the same list, and
 * runs the fetch and download chains started from them. A document with no stored pages goes
 * through three headless fragments found by tag: first its pages are fetched, then its link
 * settings, and then the viewer opens or a download starts. mPendingDocument and mPendingDownload
 * carry the target across these callbacks and across recreation of the screen. An offline copy
 * downloads thumbnails, then full pages, then links, each finish starting the next step, and
 * updateProgress turns the three counts into the row's percentage.
 */
package com.valnelor.catalogs.activities;

import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.FragmentManager;

import com.valnelor.catalogs.R;
import com.valnelor.catalogs.adapter.MyEditionSingleColumnAdapter;
import com.valnelor.catalogs.adapter.ThumbAdapter;
import com.valnelor.catalogs.core.Enum.DownloadStatus;
import com.valnelor.catalogs.ds.Document;
import com.valnelor.catalogs.fragments.DocumentImageDownloaderFragment;
import com.valnelor.catalogs.fragments.GetDocumentDetailsFragment;
import com.valnelor.catalogs.fragments.GetSettingsFragment;
import com.valnelor.catalogs.web.FullDownloader;
import com.valnelor.catalogs.web.LinkDownloader;
import com.valnelor.catalogs.web.ThumbDownloader;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;

/**
 * Home screen: the stored documents as rows with their offline-copy actions and as a thumbnail
 * strip. Opening a document first fetches its pages and link settings when none are stored.
 */
public class HomeActivity extends BaseActivity implements GetDocumentDetailsFragment.GetDocumentDetailsCallBack,
        GetSettingsFragment.GetSettingsCallBack, DocumentImageDownloaderFragment.DocumentImageDownloadCallback {

    /**
     * Tags let initializeFragments find fragments the FragmentManager kept over a recreation, so
     * no duplicates are added and a request started before a rotation still reports to the new
     * screen.
     */
    private static final String DOCUMENT_DETAILS_FRAGMENT = "home_document_details_fragment";
    private static final String SETTINGS_FRAGMENT = "home_settings_fragment";
    private static final String IMAGE_DOWNLOAD_FRAGMENT = "home_image_download_fragment";
    private GetDocumentDetailsFragment mDocumentDetailsFragment;
    private GetSettingsFragment mSettingsFragment;
    private DocumentImageDownloaderFragment mImageDownloadFragment;
    private MyEditionSingleColumnAdapter mListAdapter;
    private ThumbAdapter mThumbAdapter;
    private ArrayList<Document> mDocuments;
    // The document whose pages and settings are being fetched, and whether it is then downloaded
    // rather than opened.
    private Document mPendingDocument;
    private boolean mPendingDownload;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_layout);
        initializeFragments();

        // Both adapters are filled from this one list of Document objects, so a change made on a
        // document appears in its row and in the strip.
        mDocuments = new Document().readAllDocuments();
        if (savedInstanceState != null) {
            // Only the ID was saved, so the document is looked up again in the freshly read list;
            // when no document has that ID the result is null.
            mPendingDocument = findDocument(savedInstanceState.getLong("pending_document_id", -1));
            mPendingDownload = savedInstanceState.getBoolean("pending_download", false);
        }

        mListAdapter = new MyEditionSingleColumnAdapter(this, 0);
        mListAdapter.setListener(mListAdapter.new MyEditionListener() {
            @Override
            public void onReadNowPressed(int pos) {
                openDocument(mListAdapter.getItem(pos));
            }

            @Override
            public void onDownloadPressed(Document document, View view, int pos) {
                // A press while the status is downloading matches neither branch and is ignored,
                // so one document never runs two downloads at once.
                if (document.getDownloadStatus().equals(DownloadStatus.downloaded)) {
                    openDocument(document);
                } else if (document.getDownloadStatus().equals(DownloadStatus.not_downloaded)) {
                    downloadDocument(document);
                }
            }

            @Override
            public void onReDownloadPressed(Document document) {
                // Deleting first clears the pages, so downloadDocument then fetches them from the
                // service again before any files are downloaded.
                deleteOfflineCopy(document);
                downloadDocument(document);
            }

            @Override
            public void onDeletePressed(Document document) {
                deleteOfflineCopy(document);
                mListAdapter.notifyDataSetChanged();
            }
        });
        mListAdapter.addAll(mDocuments);
        ((ListView) findViewById(R.id.id_document_listview)).setAdapter(mListAdapter);

        mThumbAdapter = new ThumbAdapter(this, 0);
        mThumbAdapter.setListener(mThumbAdapter.new ThumbAdapterListener() {
            @Override
            protected void onImageDownload(Document document) {
                // The final true marks the image as a thumb; on success the thumb status is set
                // and the list is refreshed, which also refreshes the strip through the observer
                // below.
                mImageDownloadFragment.downloadDocumentImage(document.getThumbURL(), document.getThumbImagePath(), document, true);
            }
        });
        mThumbAdapter.addAll(mDocuments);
        // Both views show the same documents, so a row change refreshes the strip too.
        mListAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                mThumbAdapter.notifyDataSetChanged();
            }
        });
        HListView thumbListView = (HListView) findViewById(R.id.id_document_thumb_listview);
        thumbListView.setDividerWidth(5);
        thumbListView.setAdapter(mThumbAdapter);
        thumbListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openDocument(mThumbAdapter.getItem(position));
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The dialog is hidden before the screen is torn down; the Attach callbacks below show it
        // again when a request is still running.
        hideProgressDialog();
        if (mPendingDocument != null) {
            outState.putLong("pending_document_id", mPendingDocument.getID());
            outState.putBoolean("pending_download", mPendingDownload);
        }
    }

    private void initializeFragments() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        mDocumentDetailsFragment = (GetDocumentDetailsFragment) fragmentManager.findFragmentByTag(DOCUMENT_DETAILS_FRAGMENT);
        // Each fragment is added only when the manager has none with its tag, so the same request
        // object outlives the activity.
        if (mDocumentDetailsFragment == null) {
            mDocumentDetailsFragment = new GetDocumentDetailsFragment();
            fragmentManager.beginTransaction().add(mDocumentDetailsFragment, DOCUMENT_DETAILS_FRAGMENT).commit();
        }
        mSettingsFragment = (GetSettingsFragment) fragmentManager.findFragmentByTag(SETTINGS_FRAGMENT);
        if (mSettingsFragment == null) {
            mSettingsFragment = new GetSettingsFragment();
            fragmentManager.beginTransaction().add(mSettingsFragment, SETTINGS_FRAGMENT).commit();
        }
        mImageDownloadFragment = (DocumentImageDownloaderFragment) fragmentManager.findFragmentByTag(IMAGE_DOWNLOAD_FRAGMENT);
        if (mImageDownloadFragment == null) {
            mImageDownloadFragment = new DocumentImageDownloaderFragment();
            fragmentManager.beginTransaction().add(mImageDownloadFragment, IMAGE_DOWNLOAD_FRAGMENT).commit();
        }
    }

    /**
     * Linear scan of mDocuments; the -1 default used in onCreate gives null unless a document has
     * that ID.
     */
    private Document findDocument(long id) {
        for (Document document : mDocuments) {
            if (document.getID() == id) {
                return document;
            }
        }
        return null;
    }

    /**
     * A document whose pages are stored opens at once; otherwise its pages and then its link
     * settings are fetched first.
     */
    private void openDocument(Document document) {
        // Stored pages open the viewer at once with no request, which is why a second Read now
        // adds no page rows.
        if (!document.getPages().isEmpty()) {
            startViewer(document);
        } else {
            fetchDetails(document, false);
        }
    }

    private void fetchDetails(Document document, boolean download) {
        // Only one document can be pending at a time; the callbacks act on whatever is stored here
        // when they arrive.
        mPendingDocument = document;
        mPendingDownload = download;
        showProgressDialog("Loading..");
        mDocumentDetailsFragment.getDocumentDetails(document);
    }

    private void startViewer(Document document) {
        Intent intent = new Intent(this, DocumentViewerActivity.class);
        intent.putExtra("document_id", document.getID());
        startActivity(intent);
    }

    @Override
    public void onGetDocumentDetailsSuccess() {
        // With the pages stored, the settings request runs next for the same pending document,
        // which stays set until settings succeed or a step fails.
        mSettingsFragment.getSettings(mPendingDocument);
    }

    @Override
    public void onGetDocumentDetailsFailure(final String errorString) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The pending slot is taken and cleared before anything else, so a later fetch
                // starts from an empty slot.
                Document document = mPendingDocument;
                mPendingDocument = null;
                hideProgressDialog();
                // Only a download saved the downloading status, so only a download has it set back
                // to not_downloaded; a plain open leaves the status as it was.
                if (mPendingDownload) {
                    saveStatus(document, DownloadStatus.not_downloaded);
                }
                showDismissiveAlerts(errorString, false);
            }
        });
    }

    @Override
    public void onGetDocumentDetailsAttach() {
        // Reopens the progress dialog that onSaveInstanceState hid while a request was still in
        // flight.
        showProgressDialog("Loading..");
    }

    // The settings request reports from its background task, so the screen is updated on the UI
    // thread.
    @Override
    public void onGetSettingsSuccess() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The slot is cleared before the next step starts, so the thumb download or the
                // viewer no longer depends on it.
                Document document = mPendingDocument;
                mPendingDocument = null;
                hideProgressDialog();
                if (mPendingDownload) {
                    startThumbDownload(document);
                } else {
                    startViewer(document);
                }
            }
        });
    }

    @Override
    public void onGetSettingsFailure() {
        // A settings failure takes the same path as a details failure, so the slot is cleared and
        // a download's status is reset there too.
        onGetDocumentDetailsFailure("The link settings could not be loaded.");
    }

    @Override
    public void onGetSettingsAttach() {
        showProgressDialog("Loading..");
    }

    @Override
    public void onDocumentImageDownloadSuccess(Document document, boolean isThumb) {
        // Only the thumb status changes; notifying the list also redraws the strip through the
        // observer set up in onCreate.
        document.setThumbStatus(DownloadStatus.downloaded);
        mListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDocumentImageDownloadFailure(String errorMessage, Document document, boolean isThumb) {
        document.setThumbStatus(DownloadStatus.not_downloaded);
    }

    /**
     * Offline copy: thumbnails, then full pages, then links, each counted on the document so the
     * row's slider moves; the status is saved as it changes.
     */
    private void downloadDocument(Document document) {
        // The status is saved as downloading before any request, which makes further Download
        // presses on this row do nothing.
        saveStatus(document, DownloadStatus.downloading);
        if (document.getPages().isEmpty()) {
            // No pages yet, so the details and settings chain runs first, with the download flag
            // set, and onGetSettingsSuccess then calls startThumbDownload.
            fetchDetails(document, true);
        } else {
            startThumbDownload(document);
        }
    }

    private void startThumbDownload(final Document document) {
        // Each downloader gets the page list and base URL and reports a running count, which is
        // stored on the document for updateProgress.
        ThumbDownloader downloader = new ThumbDownloader(document.getPages(), document.getBaseURL());
        downloader.setListener(downloader.new ThumbDownloaderListener() {
            @Override
            protected void onIntermediateDownloaded() {
            }

            @Override
            protected void onEachDownload(short count) {
                document.setThumbCount(count);
                updateProgress(document);
            }

            @Override
            protected void onFinishDownload() {
                // Full pages start only after every thumb is done, so the three steps never
                // overlap.
                startFullDownload(document);
            }
        });
        downloader.startRollingDownload();
    }

    private void startFullDownload(final Document document) {
        FullDownloader downloader = new FullDownloader(document.getPages(), document.getBaseURL());
        downloader.setListener(downloader.new FullDownloaderListener() {
            @Override
            protected void onEachDownload(short count) {
                document.setFullCount(count);
                updateProgress(document);
            }

            @Override
            protected void onFinishDownload() {
                startLinkDownload(document);
            }
        });
        downloader.startRollingDownload();
    }

    private void startLinkDownload(final Document document) {
        LinkDownloader downloader = new LinkDownloader(document);
        downloader.setListener(downloader.new LinkDownloaderListener() {
            @Override
            protected void onEachDownload(short count) {
                document.setLinkCount(count);
                updateProgress(document);
            }

            @Override
            protected void onFinishDownload() {
                // The status becomes downloaded only after the last step, the links, finishes.
                saveStatus(document, DownloadStatus.downloaded);
            }
        });
        downloader.startRollingDownload();
    }

    private void updateProgress(Document document) {
        // Each page counts once in each of the three steps, and max keeps the divisor above zero
        // when the document has no pages; for example, 4 pages with 4 thumbs, 2 full pages and 0
        // links give 100 * 6 / 12 = 50.
        int total = 3 * Math.max(1, document.getPages().size());
        int done = document.getThumbCount() + document.getFullCount() + document.getLinkCount();
        document.setDownloadProgress((short) (100 * done / total));
        mListAdapter.notifyDataSetChanged();
    }

    private void saveStatus(Document document, DownloadStatus status) {
        // setDownloadStatus changes the object in memory and updateDownloadStatus stores it, so
        // the status survives when the documents are read again.
        document.setDownloadStatus(status);
        document.updateDownloadStatus();
        mListAdapter.notifyDataSetChanged();
    }

    /**
     * Removes the stored pages, links and files; the document row stays, not downloaded.
     */
    private void deleteOfflineCopy(Document document) {
        document.deleteDocument(document.getID(), document.getDocID(), false);
        // Clearing the in-memory pages makes the next open or download fetch them again, to match
        // the page rows removed above.
        document.getPages().clear();
        document.setThumbStatus(DownloadStatus.not_downloaded);
        // The counters return to zero so that the progress of a later download does not start from
        // the old counts.
        document.setThumbCount((short) 0);
        document.setFullCount((short) 0);
        document.setLinkCount((short) 0);
        document.setDownloadProgress((short) 0);
        saveStatus(document, DownloadStatus.not_downloaded);
    }
}
