/*
 * Runs the home screen under Robolectric against a CatalogService from the stubs package and
 * checks the rows and strip, thumbnail downloads, reuse of recycled views, the Read now and
 * Download flows and deletion of an offline copy. Each test starts the service through
 * TestSupport, runs the splash screen, builds HomeActivity from the intent the splash started and
 * waits for background work with TestSupport.waitUntil. Results are read back from the database
 * through Document, Link and a raw page query, and from the files under AppContext.mFolderPath.
 */
package com.valnelor.catalogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valnelor.catalogs.activities.DocumentViewerActivity;
import com.valnelor.catalogs.activities.HomeActivity;
import com.valnelor.catalogs.activities.SplashScreenActivity;
import com.valnelor.catalogs.core.AppContext;
import com.valnelor.catalogs.core.Enum.DownloadStatus;
import com.valnelor.catalogs.ds.Document;
import com.valnelor.catalogs.ds.Link;
import com.valnelor.catalogs.ds.Page;
import com.valnelor.catalogs.stubs.CatalogService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import it.sephiroth.android.library.widget.HListView;

import java.io.File;
import java.nio.file.Files;

@RunWith(AppTestRunner.class)
public class HomeJobsTest {
    private HomeActivity mHome;

    private void openHome() {
        TestSupport.service();
        Intent home = TestSupport.nextStarted(Robolectric.buildActivity(SplashScreenActivity.class).setup().get());
        mHome = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        // The stub serves two documents, so two visible rows mean the list has been built.
        TestSupport.waitUntil("rows", () -> rows().getChildCount() == 2);
    }

    private ListView rows() {
        return (ListView) mHome.findViewById(R.id.id_document_listview);
    }

    private void press(int row, int button) {
        // Clicks a button inside the visible row view, so the row must be on screen when this is
        // called.
        rows().getChildAt(row).findViewById(button).performClick();
    }

    private static int count(String table, long documentID) {
        // Page rows are counted by document_id; any other table is counted through the IDs of the
        // document's pages, which is how link rows are reached.
        Cursor cursor = AppContext.mSharedDB.rawQuery("SELECT * FROM " + table + (table.equals("page")
                ? " WHERE document_id=?" : " WHERE page_id IN (SELECT _id FROM page WHERE document_id=?)"),
                new String[]{String.valueOf(documentID)});
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void listShowsServiceTitlesAndStripDownloadsMissingThumbs() {
        TestSupport.service();
        Intent home = TestSupport.nextStarted(Robolectric.buildActivity(SplashScreenActivity.class).setup().get());
        for (Document document : new Document().readAllDocuments()) {
            // Removing the thumbnails before the home screen opens makes the strip download them,
            // which the final loop then checks.
            new File(document.getThumbImagePath()).delete();
        }
        mHome = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        ViewGroup strip = (ViewGroup) mHome.findViewById(R.id.id_document_thumb_listview);
        TestSupport.waitUntil("strip thumbnails", () -> strip.getChildCount() == 2
                && ((ImageView) strip.getChildAt(1).findViewById(R.id.id_thumb_imageview)).getDrawable() instanceof BitmapDrawable);
        assertEquals("Flow Meters Catalog", ((TextView) rows().getChildAt(0).findViewById(R.id.id_my_edition_doc_name_textview)).getText().toString());
        assertEquals("Pressure Gauges Catalog", ((TextView) strip.getChildAt(1).findViewById(R.id.tv_title)).getText().toString());
        for (Document document : new Document().readAllDocuments()) {
            assertTrue(new File(document.getThumbImagePath()).exists());
        }
    }

    private static Bitmap bitmap(ImageView image) {
        // Gives null for an empty image or one that is not a BitmapDrawable, which is how the
        // tests detect that no picture is shown.
        return image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap() : null;
    }

    /** Row 1 and strip item 1 (document 1002, thumb shown) bound again to document 1001, whose thumb is downloading. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real decoding: a file that is no image gives no bitmap
    public void recycledRowsShowTheirOwnDocument() throws Exception {
        openHome();
        ViewGroup strip = (ViewGroup) mHome.findViewById(R.id.id_document_thumb_listview);
        TestSupport.waitUntil("thumbnails", () -> strip.getChildCount() == 2 && rows().getChildCount() == 2
                && bitmap(rows().getChildAt(1).findViewById(R.id.id_my_editionthumb_imageview)) != null);
        Document document = (Document) rows().getAdapter().getItem(0);
        // Marking the thumb as downloading and deleting its file makes the rebound row show a
        // progress indicator and no bitmap, not the previous document's image.
        document.setThumbStatus(DownloadStatus.downloading);
        File thumb = new File(document.getThumbImagePath());
        thumb.delete();
        View item = strip.getChildAt(1);
        ((HListView) strip).getAdapter().getView(0, item, strip);
        assertEquals("Flow Meters Catalog", ((TextView) item.findViewById(R.id.tv_title)).getText().toString());
        View row = rows().getChildAt(1);
        rows().getAdapter().getView(0, row, rows());
        assertNull(bitmap(row.findViewById(R.id.id_my_editionthumb_imageview)));
        assertEquals(View.VISIBLE, row.findViewById(R.id.id_my_edition_thumb_progress).getVisibility());

        // With native graphics, a file holding text decodes to no bitmap, so the strip item must
        // stay without an image.
        Files.writeString(thumb.toPath(), "not an image");
        ((HListView) strip).getAdapter().getView(0, item, strip);
        assertNull(bitmap(item.findViewById(R.id.id_thumb_imageview)));
    }

    @Test
    public void readNowFetchesPagesOnceAndOpensViewer() {
        openHome();
        Document document = new Document().readAllDocuments().get(0);
        press(0, R.id.id_my_edition_read_now_button);
        // The first press has to fetch pages and settings first, so the started intent is awaited
        // through TestSupport.nextStarted.
        Intent viewer = TestSupport.nextStarted(mHome);
        assertEquals(DocumentViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(document.getID(), viewer.getLongExtra("document_id", -1));
        assertEquals(5, count("page", document.getID()));

        // The pages are now stored, so the second press starts the viewer at once and the page
        // count stays at 5.
        press(0, R.id.id_my_edition_read_now_button);
        assertEquals(document.getID(), shadowOf(mHome).getNextStartedActivity().getLongExtra("document_id", -1));
        assertEquals(5, count("page", document.getID()));
    }

    @Test
    public void readNowWithServiceDownShowsAlertAndOpensNothing() {
        openHome();
        CatalogService service = TestSupport.service();
        // With the service stopped, the page fetch for row 1 fails and the failure path shows an
        // alert instead of the viewer.
        service.stop();
        try {
            press(1, R.id.id_my_edition_read_now_button);
            TestSupport.waitUntil("alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        } finally {
            // TestSupport.service() is called again in finally, as at the start of openHome,
            // whatever the press did.
            TestSupport.service();
        }
        assertNull(shadowOf(mHome).getNextStartedActivity());
    }

    @Test
    public void downloadKeepsOfflineCopyAndDeleteRemovesIt() throws Exception {
        openHome();
        press(1, R.id.id_my_edition_download_button);
        TestSupport.waitUntil("download", () -> new Document().readAllDocuments().get(1).getDownloadStatus() == DownloadStatus.downloaded);
        Document document = new Document().readAllDocuments().get(1);
        // Counts can only be checked after the status turns downloaded, because that status is
        // saved only after the link step.
        assertEquals(4, document.getPages().size());
        for (Page page : document.getPages()) {
            assertTrue(new File(page.getThumbImagePath()).exists());
            assertTrue(new File(page.getFullImagePath()).exists());
        }
        assertFalse(new Link().readLinksForPage(document.getPages().get(0).getID()).isEmpty());
        // With 4 pages and all three counts at 4, updateProgress gives 100 * 12 / 12 = 100.
        TestSupport.waitUntil("progress", () -> "100".equals(String.valueOf(
                ((android.widget.ProgressBar) rows().getChildAt(1).findViewById(R.id.id_my_edition_download_slider)).getProgress())));

        // The name starts with the document's ID followed by "0", like another document's files,
        // so deleting must leave it in place.
        File otherDocument = new File(AppContext.mFolderPath + document.getDocID() + "0_thumb_1.jpg");
        otherDocument.createNewFile();
        press(1, R.id.id_my_edition_delete);
        assertTrue(otherDocument.exists());
        document = new Document().readDocumentForID(document.getID());
        assertNotNull(document);
        assertEquals(DownloadStatus.not_downloaded, document.getDownloadStatus());
        // The document row stays while its page and link rows are all gone.
        assertEquals(0, count("page", document.getID()) + count("link", document.getID()));
        for (String name : new File(AppContext.mFolderPath).list()) {
            // No file named with this document's ID and an underscore may remain after the delete.
            assertFalse(name, name.startsWith(document.getDocID() + "_"));
        }
    }
}
