/*
 * Checks what the application sets up before any screen, the splash's offline path, and reading
 * pages back from the database. The offline test seeds two documents, each with one page and one
 * link, then removes the active network so the splash opens Home at once, keeping only the
 * downloaded document. Rows are written and read through the app's own Document, Page and Link
 * classes against the shared database in AppContext.
 */
package com.valnelor.catalogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;

import org.robolectric.RuntimeEnvironment;

import com.valnelor.catalogs.activities.HomeActivity;
import com.valnelor.catalogs.activities.SplashScreenActivity;
import com.valnelor.catalogs.core.AppContext;
import com.valnelor.catalogs.core.Enum.DownloadStatus;
import com.valnelor.catalogs.ds.Document;
import com.valnelor.catalogs.ds.Link;
import com.valnelor.catalogs.ds.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;

@RunWith(AppTestRunner.class)
public class StartUpTest {

    @Test
    public void applicationOpensDatabaseFolderAndSizes() {
        // All three tables must exist, counted in one query on sqlite_master.
        Cursor cursor = AppContext.mSharedDB.rawQuery(
                "SELECT name FROM sqlite_master WHERE type='table' AND name IN ('document','page','link')", null);
        assertEquals(3, cursor.getCount());
        cursor.close();
        // mFolderPath is joined to the file name directly, so it ends with a separator.
        assertTrue(new File(AppContext.mFolderPath + ".nomedia").exists());
        // The stored screen size is upright, and a thumbnail is narrower than the screen.
        assertTrue(AppContext.mScreenSize.getWidth() <= AppContext.mScreenSize.getHeight());
        assertTrue(AppContext.mThumbSize.getWidth() > 0 && AppContext.mThumbSize.getWidth() < AppContext.mScreenSize.getWidth());
    }

    @Test
    public void offlineSplashKeepsOnlyDownloadedDocumentsAndOpensHome() {
        Document kept = storeDocument("kept", DownloadStatus.downloaded);
        Document gone = storeDocument("gone", DownloadStatus.not_downloaded);
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection.
        shadowOf(manager).setActiveNetworkInfo(null);

        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();

        // Offline, the splash starts Home and finishes during setup itself, so nothing is waited
        // for, unlike the online path.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        assertNotNull(new Document().readDocumentForID(kept.getID()));
        assertNull(new Document().readDocumentForID(gone.getID()));
        // The removed document's pages are removed with it.
        assertTrue(new Page().readPagesForDocumentID(gone.getID()).isEmpty());
        Cursor links = AppContext.mSharedDB.rawQuery("SELECT * FROM link", null);
        // Only the kept document's single link remains.
        assertEquals(1, links.getCount());
        links.close();
        // Home must also set up from the splash's intent without a connection.
        Robolectric.buildActivity(HomeActivity.class, next).setup();
    }

    /**
     * Writes a document, one page with index 1 and one link for that page; each insert returns the
     * new row's id, which is stored back so the next insert can refer to it.
     */
    private static Document storeDocument(String docID, DownloadStatus status) {
        Document document = new Document();
        document.setDocID(docID);
        document.setTitle(docID);
        document.setDownloadStatus(status);
        document.setThumbImagePath(AppContext.mFolderPath + docID + "_thumb.jpg");
        document.setID(document.insertDocument());
        Page page = new Page();
        page.setPageIndex(1);
        page.setThumbImagePath(AppContext.mFolderPath + docID + "_1_thumb.jpg");
        page.setID(page.insertPageForDocumentID(document.getID()));
        new Link().insertLinkForPage(page);
        return document;
    }

    @Test
    public void pagesAreReadBackForDocumentAndIndex() {
        // Three pages of document 7 with indexes 1 to 3, only the second marked as having links.
        for (int index = 1; index <= 3; index++) {
            Page page = new Page();
            page.setPageID("p" + index);
            page.setPageIndex(index);
            page.setHasLinks(index == 2);
            page.insertPageForDocumentID(7);
        }
        ArrayList<Page> pages = new Page().readPagesForDocumentID(7);
        assertEquals(3, pages.size());
        // Pages come back in index order, so position 1 holds the page with index 2.
        assertEquals("p2", pages.get(1).getPageID());
        assertTrue(pages.get(1).getHasLinks());
        // readPageForPageIndex takes no document id; an index with no page gives null.
        assertEquals("p3", new Page().readPageForPageIndex(3).getPageID());
        assertNull(new Page().readPageForPageIndex(9));
    }
}
