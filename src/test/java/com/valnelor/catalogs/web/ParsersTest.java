package com.valnelor.catalogs.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valnelor.catalogs.TestSupport;
import com.valnelor.catalogs.core.AppContext;
import com.valnelor.catalogs.ds.Document;
import com.valnelor.catalogs.ds.Link;
import com.valnelor.catalogs.ds.Page;
import com.valnelor.catalogs.ds.SearchItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.valnelor.catalogs.AppTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The service's parsers on stubs/data document 1001: 5 pages, jumps (type 2) on page 1, a URL (type 0) on page 2. */
@RunWith(AppTestRunner.class)
public class ParsersTest {
    private final AtomicReference<Object> mReply = new AtomicReference<>();

    @SuppressWarnings("unchecked")
    private <T> T reply() {
        TestSupport.waitUntil("a reply", () -> mReply.get() != null);
        assertFalse("failed: " + mReply.get(), mReply.get() instanceof String);
        return (T) mReply.getAndSet(null);
    }

    /** Document 1001 stored, with its first pages stored too when pages > 0. */
    private static Document document(int pages) {
        TestSupport.service();
        Document document = new Document();
        document.setDocID("1001");
        document.setID(document.insertDocument());
        for (int n = 1; n <= pages; n++) {
            Page page = new Page();
            page.setPageID("10010" + n);
            page.setPageIndex(n);
            page.setID(page.insertPageForDocumentID(document.getID()));
            document.getPages().add(page);
        }
        return document;
    }

    @Test
    public void documentDetailsFillAndStorePages() {
        Document document = document(0);
        APIDocumentDetails api = new APIDocumentDetails();
        api.executeAPI(document, api.new DocumentDetailsListener() {
            protected void onSuccess(ArrayList<Page> pages) { mReply.set(pages); }
            protected void onFailure(String error) { mReply.set(error); }
        });
        List<Page> pages = reply();
        List<Page> stored = new Page().readPagesForDocumentID(document.getID());
        assertEquals(5, pages.size());
        assertEquals(5, stored.size());
        for (int n = 1; n <= 5; n++) {
            Page page = pages.get(n - 1);
            String prefix = AppContext.mFolderPath + "1001_10010" + n + "_";
            assertEquals("10010" + n + " " + n + " thumb_" + n + ".jpg page_" + n + ".jpg hires_" + n + ".jpg "
                    + prefix + "thumb_" + n + ".jpg " + prefix + "page_" + n + ".jpg",
                    page.getPageID() + " " + page.getPageIndex() + " " + page.getThumbImageName() + " "
                    + page.getNormalImageName() + " " + page.getHiResImageName() + " "
                    + page.getThumbImagePath() + " " + page.getFullImagePath());
            assertTrue(page.getID() > 0);
            assertEquals(page.getID() + page.getPageID(), stored.get(n - 1).getID() + stored.get(n - 1).getPageID());
        }
    }

    @Test
    public void errorStatusIsAFailure() {
        TestSupport.service();
        WebService service = new WebService("http://apiv1.dcatalog.com/?method=no_such_method");
        service.getRequest(service.new WebResultsHandler() {
            protected void onWebSuccess(String result) { mReply.set(true); }
            protected void onWebFailure(String error) { mReply.set(error); }
        });
        TestSupport.waitUntil("a reply", () -> mReply.get() != null);
        assertEquals("HTTP/1.1 404 Not Found", mReply.get());
    }

    @Test
    public void pageDetailsFillAndStoreLinks() {
        Document document = document(2);
        for (int n = 1; n <= 2; n++) {
            APIGetPageDetails api = new APIGetPageDetails();
            api.executeAPI(document, n, api.new PageDetailsListener() {
                protected void onSuccess() { mReply.set(true); }
                protected void onFailure(String error) { mReply.set(error); }
            });
            reply();
        }
        List<Link> jumps = new Link().readLinksForPage(document.getPages().get(0).getID());
        assertEquals(4, jumps.size());
        Link first = jumps.get(0);
        assertEquals("2 2 64 600 640 80 #3366CC 128.0", first.getLinkType() + " " + first.getURL() + " "
                + first.getStartX() + " " + first.getStartY() + " " + first.getWidth() + " " + first.getHeight()
                + " " + first.getColor() + " " + first.getOpacity());
        assertEquals("5", jumps.get(3).getURL());
        List<Link> urls = new Link().readLinksForPage(document.getPages().get(1).getID());
        assertEquals(1, urls.size());
        assertEquals("0 http://apiv1.service.example/products/rotameters.html",
                urls.get(0).getLinkType() + " " + urls.get(0).getURL());
        assertTrue(new Page().readPagesForDocumentID(document.getID()).get(0).getHasLinks());
    }

    @Test
    public void searchReturnsPagesHoldingTheQuery() {
        Document document = document(5);
        APISearchDocument api = new APISearchDocument();
        APISearchDocument.SearchResultListener listener = api.new SearchResultListener() {
            protected void onSuccess(ArrayList<SearchItem> items) { mReply.set(items); }
            protected void onFailure(String error) { mReply.set(error); }
        };
        api.executeAPI(document, listener, "flow meters");
        List<SearchItem> items = reply();
        assertEquals(3, items.size());
        int[] pages = {1, 2, 4};
        for (int i = 0; i < 3; i++) {
            assertEquals(pages[i], items.get(i).getPageNumber());
            assertTrue(items.get(i).getResultText().toLowerCase().contains("<b>flow meters</b>"));
        }
        assertEquals(AppContext.mFolderPath + "1001_100104_thumb_4.jpg", items.get(2).getThumbFullPath());
        api.executeAPI(document, listener, "no such words");
        assertTrue(((List<?>) reply()).isEmpty());
    }
}
