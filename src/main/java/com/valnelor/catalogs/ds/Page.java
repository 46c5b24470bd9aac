/*
 * Maps one catalog page to a row of the SQLite table page, reached through the shared handle
 * AppContext.mSharedDB. A Page is both a data holder and the way to read and write those rows.
 * Insertion writes the image names, paths, size and link flag under a document ID. The read
 * methods build new Page objects from cursor columns by position, and deletion removes a
 * document's pages only after their links. The three download statuses and the thumbnail-shown
 * flag are not part of any query here, so they live only in memory.
 */
package com.valnelor.catalogs.ds;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;

import com.valnelor.catalogs.core.AppContext;
import com.valnelor.catalogs.core.Enum.DownloadStatus;

import java.util.ArrayList;

import static com.valnelor.catalogs.core.Enum.DownloadStatus.not_downloaded;

public class Page {
    /**
     * Row _id, set by the read methods and used as the key in updateLinkState;
     * insertPageForDocumentID returns the new row ID but does not store it here.
     */
    private long mID;
    private String mPageID;
    private int mPageIndex;
    private String mThumbImageName;
    private String mNormalImageName;
    private String mHiResImageName;
    private String mThumbImagePath;
    private String mFullImagePath;
    /**
     * Download states start as not_downloaded on every object, including ones built by the read
     * methods, because no column feeds them.
     */
    private DownloadStatus mThumbStatus = not_downloaded;
    private DownloadStatus mFullStatus = not_downloaded;
    private boolean mIsThumbShown;
    private int mWidth;
    private int mHeight;
    private DownloadStatus mLinkStatus = not_downloaded;
    /**
     * Stored in the table as the integer 1 or 0.
     */
    private boolean hasLinks;

    /**
     * Returns the row ID given by insertOrThrow. If that throws SQLException, the stack trace is
     * printed and 0 is returned, so a 0 result means no row was added.
     */
    public long insertPageForDocumentID(long pDocumentID) {
        long result = 0;

        ContentValues values = new ContentValues();
        values.put("page_id", getPageID());
        values.put("page_index", getPageIndex());
        values.put("thumb_image_name", getThumbImageName());
        values.put("normal_image_name", getNormalImageName());
        values.put("hires_image_name", getHiResImageName());
        values.put("thumb_image_path", getThumbImagePath());
        values.put("full_image_path", getFullImagePath());
        values.put("width", getWidth());
        values.put("height", getHeight());
        // true is written as 1 and false as 0; the readers turn only the exact value 1 back into
        // true, so a stored 2 would read as false.
        values.put("has_links", getHasLinks()?1:0);
        values.put("document_id", pDocumentID);

        try {
            result = AppContext.mSharedDB.insertOrThrow("page", null, values);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns an empty list when the document has no pages; no ORDER BY is given, so the list
     * follows whatever order the query yields.
     */
    public ArrayList<Page> readPagesForDocumentID(long pDocumentID) {
        ArrayList<Page> results = new ArrayList<>();

        String queryString = "SELECT * FROM page where document_id=";
        queryString += pDocumentID;
        Cursor cursor = AppContext.mSharedDB.rawQuery(queryString, null);
        if (cursor.moveToFirst()) {
            do {
                Page page = new Page();
                // Columns are read by position, so this mapping must match the table's column
                // order: 0 to 2 for the IDs and index, 4 to 8 for names and paths, 9 and 10 for
                // size, 11 for has_links, with position 3 left unread.
                page.setID(cursor.getLong(0));
                page.setPageID(cursor.getString(1));
                page.setPageIndex(cursor.getShort(2));
                page.setThumbImageName(cursor.getString(4));
                page.setNormalImageName(cursor.getString(5));
                page.setHiResImageName(cursor.getString(6));
                page.setThumbImagePath(cursor.getString(7));
                page.setFullImagePath(cursor.getString(8));
                page.setWidth(cursor.getInt(9));
                page.setHeight(cursor.getInt(10));
                page.setHasLinks(cursor.getShort(11)==1);
                results.add(page);

            } while (cursor.moveToNext());
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        return results;
    }

    /**
     * Matches page_index across all documents. Each row overwrites page, so the last row read wins
     * and null comes back when none match. For example, if two documents both have index 3, the
     * result is the second of those rows the cursor yields.
     */
    public Page readPageForPageIndex(int pPageIndex) {
        Page page = null;

        String queryString = "SELECT * FROM page where page_index=";
        queryString += pPageIndex;
        Cursor cursor = AppContext.mSharedDB.rawQuery(queryString, null);
        if (cursor.moveToFirst()) {
            do {
                page = new Page();
                page.setID(cursor.getLong(0));
                page.setPageID(cursor.getString(1));
                page.setPageIndex(cursor.getShort(2));
                page.setThumbImageName(cursor.getString(4));
                page.setNormalImageName(cursor.getString(5));
                page.setHiResImageName(cursor.getString(6));
                page.setThumbImagePath(cursor.getString(7));
                page.setFullImagePath(cursor.getString(8));
                page.setWidth(cursor.getInt(9));
                page.setHeight(cursor.getInt(10));
                page.setHasLinks(cursor.getShort(11)==1);
            } while (cursor.moveToNext());
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        return page;
    }

    /**
     * Changes only has_links, on the row whose _id equals getID(), so the ID must already be set,
     * as it is on objects from the read methods; SQLException is printed, not passed on.
     */
    public void updateLinkState() {
        ContentValues values = new ContentValues();
        values.put("has_links", getHasLinks()?1:0);

        try {
            AppContext.mSharedDB.update("page", values, "_id=" + getID(), null);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void deletePagesForDocument(long pDocumentID) {
        // first delete links
        String queryString = "SELECT _id FROM page WHERE document_id=";
        queryString += pDocumentID;

        // Page IDs are collected while the page rows still exist, since after the DELETE below
        // they could no longer be found by document ID.
        Cursor cursor = AppContext.mSharedDB.rawQuery(queryString, null);
        if (cursor.moveToFirst()) {
            do {
                long pageID = cursor.getLong(0);
                Link link = new Link();
                link.deleteLinksForPage(pageID);
            } while (cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        // Runs after the cursor is closed; any SQLException from execSQL is not caught here and
        // reaches the caller.
        queryString = "DELETE FROM page WHERE document_id=" + pDocumentID;
        AppContext.mSharedDB.execSQL(queryString);
    }

    public long getID() {
        return mID;
    }

    public void setID(long pID) {
        mID = pID;
    }

    public String getPageID() {
        return mPageID;
    }

    public void setPageID(String pPageID) {
        mPageID = pPageID;
    }

    public int getPageIndex() {
        return mPageIndex;
    }

    public void setPageIndex(int pPageIndex) {
        mPageIndex = pPageIndex;
    }

    public String getThumbImageName() {
        return mThumbImageName;
    }

    public void setThumbImageName(String pThumbImageName) {
        mThumbImageName = pThumbImageName;
    }

    public String getNormalImageName() {
        return mNormalImageName;
    }

    public void setNormalImageName(String pNormalImageName) {
        mNormalImageName = pNormalImageName;
    }

    public String getHiResImageName() {
        return mHiResImageName;
    }

    public void setHiResImageName(String pHiResImageName) {
        mHiResImageName = pHiResImageName;
    }

    public String getThumbImagePath() {
        return mThumbImagePath;
    }

    public void setThumbImagePath(String pThumbImagePath) {
        mThumbImagePath = pThumbImagePath;
    }

    public String getFullImagePath() {
        return mFullImagePath;
    }

    public void setFullImagePath(String pFullImagePath) {
        mFullImagePath = pFullImagePath;
    }

    public DownloadStatus getThumbStatus() {
        return mThumbStatus;
    }

    public void setThumbStatus(DownloadStatus pThumbStatus) {
        mThumbStatus = pThumbStatus;
    }

    public DownloadStatus getFullStatus() {
        return mFullStatus;
    }

    public void setFullStatus(DownloadStatus pFullStatus) {
        mFullStatus = pFullStatus;
    }

    public int getWidth() {
        return mWidth;
    }

    public void setWidth(int pWidth) {
        mWidth = pWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public void setHeight(int pHeight) {
        mHeight = pHeight;
    }

    public DownloadStatus getLinkStatus() {
        return mLinkStatus;
    }

    public void setLinkStatus(DownloadStatus pLinkStatus) {
        mLinkStatus = pLinkStatus;
    }

    public boolean getHasLinks() {
        return hasLinks;
    }

    public void setHasLinks(boolean pHasLinks) {
        this.hasLinks = pHasLinks;
    }

    /**
     * In-memory flag only; none of the queries above read or write it.
     */
    public boolean getThumbShown() {
        return mIsThumbShown;
    }

    public void setThumbShown(boolean pIsThumbShown) {
        mIsThumbShown = pIsThumbShown;
    }
}
