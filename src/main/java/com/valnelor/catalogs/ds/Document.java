/*
 * Models one catalog document and also acts as the data-access object for the document table in
 * the shared database AppContext.mSharedDB. The read and delete methods take their keys as
 * arguments and ignore the instance's fields, so any instance can run them. The read methods build
 * fresh Document objects from cursor rows and fill their page lists through
 * Page.readPagesForDocumentID. Writes use the instance's own fields: insertDocument keys on the
 * doc ID, while the update methods key on the row ID in mID, which must already be set. Deleting a
 * document removes its pages, optionally its row, and its files in AppContext.mFolderPath.
 */
package com.valnelor.catalogs.ds;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.util.Log;

import com.valnelor.catalogs.core.AppConstants;
import com.valnelor.catalogs.core.AppContext;
import com.valnelor.catalogs.core.Enum.DownloadStatus;
import com.valnelor.catalogs.core.Enum.SizeType;

import java.io.File;
import java.util.ArrayList;

public class Document
{
	/**
	 * Database row ID (_id), set by the read methods and setID but not by insertDocument, and used
	 * as the key by every update method.
	 */
	private long mID;
	private String mDocID					= null;
	private String mTitle					= null;
	private String mBaseURL					= null;
	private String mThumbURL				= null;
	private String mPageURL					= null;
	private String mPageHighResURL			= null;
	private String mThumbImagePath			= null;
	private String mFullImagePath	= null;
	/**
	 * Persisted as its short code in download_status; deleteAllNonDownloadedDocument and
	 * readAllDownloadedDocuments filter on that code.
	 */
	private DownloadStatus mDownloadStatus = DownloadStatus.not_downloaded;
	private int mPageCount					= 0;
	private short mDownloadProgress			= 0;
	/**
	 * These statuses and counts, like mDownloadProgress, live in memory only; no method here
	 * writes them to the database.
	 */
	private DownloadStatus mThumbStatus = DownloadStatus.not_downloaded;
	private DownloadStatus mFullStatus  = DownloadStatus.not_downloaded;
	private short mThumbCount = 0;
	private short mFullCount = 0;
	private short mLinkCount = 0;
	/**
	 * Defaults written when a new document is inserted; updateDefaultLinkColorAndOpacity writes
	 * later changes to the existing row.
	 */
	private String mDefaultLinkColor = "#000000";
	private double mDefaultLinkOpacity = 0.5;
	private long mLinkDuration;
	/**
	 * Filled by the read methods with the document's pages; it is package-private, so other
	 * classes in this package can reach it directly.
	 */
	ArrayList<Page>mPages = new ArrayList<Page>();
	private String mType;


	public String getType() {
		return mType;
	}

	public void setType(String type) {
		mType = type;
	}

	/**
	 * Returns the existing row ID when a row with this doc ID is already present, so repeated
	 * calls add no duplicates. Otherwise it inserts the fields and returns the new row ID. On
	 * SQLException the stack trace is printed and the lookup result is returned, -1 when no row
	 * matched. mID is left unchanged, so call setID with the result before using the update
	 * methods.
	 */
	public long insertDocument()
	{
		long existingID = hasDocumentForDocID(this.getDocID());
		if(existingID > 0) return existingID;
		
		ContentValues values = new ContentValues();
		values.put("doc_id",getDocID());
		values.put("title",getTitle());
		values.put("page_count",getPageCount());
		values.put("base_url",getBaseURL());
		values.put("thump_url",getThumbURL());
		values.put("page_url",getPageURL());
		values.put("page_hires_url",getPageHighResURL());
		values.put("thumb_image_path",getThumbImagePath());
		values.put("full_image_path",getFullImagePath());
		values.put("download_status",getDownloadStatus().toShort());
		values.put("default_link_color",getDefaultLinkColor());
		values.put("default_link_opacity",getDefaultLinkOpacity());
		
		long insertID = existingID;
		try 
		{
			insertID = AppContext.mSharedDB.insertOrThrow("document",null,values);
		} 
		catch (SQLException e) 
		{
			e.printStackTrace();
		}
		
		return insertID;
	}
	
	
	/**
	 * Returns the _id of the matching row, or -1 when none matches. The loop overwrites resultID
	 * on every row, so with duplicate doc IDs the last row read wins. The doc ID is bound as a
	 * query argument rather than concatenated into the SQL.
	 */
	public long hasDocumentForDocID(String docID)
	{
		
		long resultID = -1;
		
		String query = "SELECT _id FROM document WHERE doc_id=?";
		
		Cursor cursor = AppContext.mSharedDB.rawQuery(query, new String[]{String.valueOf(docID)});
		if(cursor.moveToFirst())
		{
			do
			{
				resultID = cursor.getLong(0);
			}while (cursor.moveToNext());
		}
		
		if(cursor != null && !cursor.isClosed()) cursor.close();
			
		return resultID;
	}
	
	/**
	 * Writes only download_status for the row whose _id equals mID; if mID was never set, the
	 * selection becomes _id=0.
	 */
	public void updateDownloadStatus()
	{
		ContentValues values = new ContentValues();
		values.put("download_status",getDownloadStatus().toShort());
		
		String selection = "_id=" + getID();
		AppContext.mSharedDB.update("document", values, selection, null);
	}
	
	/**
	 * Same pattern as updateDownloadStatus, writing only the two link-default columns for the row
	 * keyed by mID.
	 */
	public void updateDefaultLinkColorAndOpacity()
	{
		ContentValues values = new ContentValues();
		values.put("default_link_color",getDefaultLinkColor());
		values.put("default_link_opacity",getDefaultLinkOpacity());
		
		String selection = "_id=" + getID();
		AppContext.mSharedDB.update("document", values, selection, null);
	}
	
	/**
	 * Reads is_downloaded for rows with the given doc ID and returns true only when the last row
	 * read holds 1; when no row matches, the result is false.
	 */
	public boolean isDownloaded(String docID)
	{
		
		boolean isDownloaded = false;
		
		String query = "SELECT is_downloaded FROM document WHERE doc_id=?";
		Log.e("--download id is--","isDownloaded: "+this.getDocID());
		Cursor cursor = AppContext.mSharedDB.rawQuery(query, new String[]{String.valueOf(docID)});
		if(cursor.moveToFirst())
		{
			do
			{
				if(cursor.getShort(0) == 1)
				{
					 isDownloaded = true;
				}else{
					isDownloaded = false;
				}
				
			}while (cursor.moveToNext());
		}
		
		if(cursor != null && !cursor.isClosed()) cursor.close();
			
		return isDownloaded;
	}
	
	/**
	 * Selects every row whose download_status differs from the downloaded code and passes each to
	 * deleteDocument with row removal, so its pages, row and files all go.
	 */
	public void deleteAllNonDownloadedDocument()
	{		
		String query = "SELECT _id,doc_id FROM document WHERE download_status !=" + DownloadStatus.downloaded.toShort();
		
		Cursor cursor = AppContext.mSharedDB.rawQuery(query, null);
		if(cursor.moveToFirst())
		{
			do
			{
				deleteDocument(cursor.getLong(0), cursor.getString(1), true);
			}while (cursor.moveToNext());
		}
		
		if(cursor != null && !cursor.isClosed()) cursor.close(); 
	}
	
	/**
	 * Deletes in this order: the document's pages via Page.deletePagesForDocument, then the
	 * document row when isDeleteRow is true, then the files named after docID. With isDeleteRow
	 * false the row survives, but its pages and files are gone.
	 */
	public void deleteDocument(long ID, String docID, boolean isDeleteRow)
	{
		Page page = new Page();
		page.deletePagesForDocument(ID);
		
		if(isDeleteRow)
		{
			String query = "DELETE FROM document where _id=" + ID;
			AppContext.mSharedDB.execSQL(query);
		}
		
		deleteFiles(docID);
	}
	
	/**
	 * Deletes every file in AppContext.mFolderPath whose name starts with docID and "_", as the
	 * document's file names do. Delete results are ignored.
	 */
	public void deleteFiles(String docID)
	{
		 // delete files from folder
	     File folderPath = new File(AppContext.mFolderPath); 
	     if(folderPath.exists())
	     {
	    	 for(File file:folderPath.listFiles())
		     {
	    		 // Example: for docID 42, the file 42_thumb.jpg matches, but 421_thumb.jpg does
	    		 // not, because the prefix includes the underscore.
	    		 if(file.getName().startsWith(docID + "_"))
	    		 {
	    			file.delete();
	    		 }	    		 
		     }
	     }
	}
	
	/**
	 * Builds one Document for each row whose download_status is the downloaded code. Columns are
	 * mapped by position (0 to 12), so the table's column order must match these indexes. Each
	 * document then gets its pages from a separate query, one per row.
	 */
	public ArrayList<Document> readAllDownloadedDocuments()
	{
		String query = "SELECT * FROM document where download_status="+DownloadStatus.downloaded.toShort();
		ArrayList<Document> documents = new ArrayList<Document>();
		Cursor cursor = AppContext.mSharedDB.rawQuery(query,null);
		if(cursor.moveToFirst())
		{
			do
			{
				Document document = new Document();
				document.setID(cursor.getLong(0));
				document.setDocID(cursor.getString(1));
				document.setTitle(cursor.getString(2));
				document.setPageCount(cursor.getInt(3));
				document.setBaseURL(cursor.getString(4));
				document.setThumbURL(cursor.getString(5));
				document.setPageURL(cursor.getString(6));
				document.setPageHighResURL(cursor.getString(7));
				document.setFullImagePath(cursor.getString(8));
				document.setThumbImagePath(cursor.getString(9));
				document.setDownloadStatus(DownloadStatus.fromShort(cursor.getShort(10)));
				document.setDefaultLinkColor(cursor.getString(11));
				document.setDefaultLinkOpacity(cursor.getDouble(12));
				
				// read pages
				Page page = new Page();
				ArrayList<Page> pages = page.readPagesForDocumentID(document.getID());
				document.getPages().addAll(pages);
				
				documents.add(document);
			}
			while (cursor.moveToNext());
		}
		
		if(cursor != null && !cursor.isClosed()) cursor.close(); 
		
		return documents;
	}
	
/**
 * Uses the same positional mapping and page loading as readAllDownloadedDocuments, without a
 * status filter; an empty table yields an empty list.
 */
public ArrayList<Document> readAllDocuments()
	{
		
		ArrayList<Document> documents = new ArrayList<Document>();
		String query = "SELECT * FROM document";
		Cursor cursor = AppContext.mSharedDB.rawQuery(query,null);
		if(cursor.moveToFirst())
		{
			do
			{
				Document document = new Document();
				document.setID(cursor.getLong(0));
				document.setDocID(cursor.getString(1));
				document.setTitle(cursor.getString(2));
				document.setPageCount(cursor.getInt(3));
				document.setBaseURL(cursor.getString(4));
				document.setThumbURL(cursor.getString(5));
				document.setPageURL(cursor.getString(6));
				document.setPageHighResURL(cursor.getString(7));
				document.setFullImagePath(cursor.getString(8));
				document.setThumbImagePath(cursor.getString(9));
				document.setDownloadStatus(DownloadStatus.fromShort(cursor.getShort(10)));
				document.setDefaultLinkColor(cursor.getString(11));
				document.setDefaultLinkOpacity(cursor.getDouble(12));

				// read pages
				Page page = new Page();
				ArrayList<Page> pages = page.readPagesForDocumentID(document.getID());
				document.getPages().addAll(pages);
				
				documents.add(document);
			}
			while (cursor.moveToNext());
		}
		
		if(cursor != null && !cursor.isClosed()) cursor.close(); 
		
		return documents;
	}
	/**
	 * Returns the document whose _id equals ID, with its pages loaded, or null when no row
	 * matches.
	 */
	public Document readDocumentForID(long ID)
	{	
		String query = "SELECT * FROM document where _id=" + ID;
		Document document = null;
		Cursor cursor = AppContext.mSharedDB.rawQuery(query,null);
		if(cursor.moveToFirst())
		{
			do
			{
				document = new Document();
				document.setID(cursor.getLong(0));
				document.setDocID(cursor.getString(1));
				document.setTitle(cursor.getString(2));
				document.setPageCount(cursor.getInt(3));
				document.setBaseURL(cursor.getString(4));
				document.setThumbURL(cursor.getString(5));
				document.setPageURL(cursor.getString(6));
				document.setPageHighResURL(cursor.getString(7));
				document.setFullImagePath(cursor.getString(8));
				document.setThumbImagePath(cursor.getString(9));
				document.setDownloadStatus(DownloadStatus.fromShort(cursor.getShort(10)));
				document.setDefaultLinkColor(cursor.getString(11));
				document.setDefaultLinkOpacity(cursor.getDouble(12));

				// read pages
				Page page = new Page();
				// Pages are looked up by the argument ID, which equals the _id of the row just
				// read.
				ArrayList<Page> pages = page.readPagesForDocumentID(ID);
				document.getPages().addAll(pages);
				
			}
			while (cursor.moveToNext());
		}
		
		if(cursor != null && !cursor.isClosed()) cursor.close(); 
		
		return document;
	}
	
	/**
	 * Converts the bitmap with AppConstants.getBlobFromBitmap and stores the bytes in thumb_image
	 * or full_image, as chosen by sizeType, on the row keyed by mID. Returns the number of rows
	 * updated, or 0 when the update throws SQLException.
	 */
	public long updateImageForDocument(final Bitmap bitmap, SizeType sizeType)
	{
		byte[] imageBytes = AppConstants.getBlobFromBitmap(bitmap);
		ContentValues values = new ContentValues();
		
		if(sizeType.equals(SizeType.thumb))
		{
			
			values.put("thumb_image",imageBytes);
		}
		else if(sizeType.equals(SizeType.full))
		{
			values.put("full_image",imageBytes);
		}
		
		
		String selection = "_id=" + getID();
		long impactedRecords = 0;
		try 
		{
			impactedRecords = AppContext.mSharedDB.update("document", values, selection, null);
		} 
		catch (SQLException e) 
		{
			e.printStackTrace();
		}
		
		return impactedRecords;		
	}
	
	
	//Getters N Setters
	public long getID() {
		return mID;
	}


	public void setID(long mID) {
		this.mID = mID;
	}


	public String getDocID() {
		return mDocID;
	}


	public void setDocID(String mDocID) {
		this.mDocID = mDocID;
	}


	public String getTitle() {
		return mTitle;
	}


	public void setTitle(String mTitle) {
		this.mTitle = mTitle;
	}


	public int getPageCount() {
		return mPageCount;
	}


	public void setPageCount(int mPageCount) {
		this.mPageCount = mPageCount;
	}


	public String getBaseURL() {
		return mBaseURL;
	}


	public void setBaseURL(String mBaseURL) {
		this.mBaseURL = mBaseURL;
	}


	public String getThumbURL() {
		return mThumbURL;
	}


	public void setThumbURL(String mThumbURL) {
		this.mThumbURL = mThumbURL;
	}


	public String getPageURL() {
		return mPageURL;
	}


	public void setPageURL(String mPageURL) {
		this.mPageURL = mPageURL;
	}


	public String getPageHighResURL() {
		return mPageHighResURL;
	}


	public void setPageHighResURL(String mPageHighResURL) {
		this.mPageHighResURL = mPageHighResURL;
	}


	public String getThumbImagePath() {
		return mThumbImagePath;
	}


	public void setThumbImagePath(String mThumbImagePath) {
		this.mThumbImagePath = mThumbImagePath;
	}


	public String getFullImagePath() {
		return mFullImagePath;
	}


	public void setFullImagePath(String mFullImagePath) {
		this.mFullImagePath = mFullImagePath;
	}


	public DownloadStatus getDownloadStatus() {
		return mDownloadStatus;
	}


	public void setDownloadStatus(DownloadStatus mDownloadStatus) {
		this.mDownloadStatus = mDownloadStatus;
	}


	public ArrayList<Page> getPages() {
		return mPages;
	}


	public void setPages(ArrayList<Page> mPages) {
		this.mPages = mPages;
	}


	public short getDownloadProgress() {
		return mDownloadProgress;
	}


	public void setDownloadProgress(short mDownloadProgress) {
		this.mDownloadProgress = mDownloadProgress;
	}

	public DownloadStatus getThumbStatus() {
		return mThumbStatus;
	}


	public void setThumbStatus(DownloadStatus mThumbStatus) {
		this.mThumbStatus = mThumbStatus;
	}


	public DownloadStatus getFullStatus() {
		return mFullStatus;
	}


	public void setFullStatus(DownloadStatus mFullStatus) {
		this.mFullStatus = mFullStatus;
	}
	

	public short getThumbCount()
	{
		return mThumbCount;
	}
	
	public void setThumbCount(short mCount)
	{
		this.mThumbCount = mCount;
	}
	
	

	public short getFullCount()
	{
		return mFullCount;
	}
	
	public void setFullCount(short mCount)
	{
		this.mFullCount = mCount;
	}
	
	
	public short getLinkCount()
	{
		return mLinkCount;
	}
	
	public void setLinkCount(short mCount)
	{
		this.mLinkCount = mCount;
	}
	
	

	public String getDefaultLinkColor() {
		return mDefaultLinkColor;
	}


	public void setDefaultLinkColor(String color) {
		this.mDefaultLinkColor = color;
	}

	public double getDefaultLinkOpacity() {
		return mDefaultLinkOpacity;
	}

	public void setDefaultLinkOpacity(double opacity) {
		this.mDefaultLinkOpacity = opacity;
	}
	
	/**
	 * Returns the duration stored in the application-wide map under this doc ID, or 4 * 1000 =
	 * 4000 when the map has no entry for it.
	 */
	public long getLinkDuration() {
		if(AppContext.get().getLinkDurationMap().containsKey(getDocID())){
			return AppContext.get().getLinkDurationMap().get(getDocID());
		}
		return 4 * 1000;
	}


	/**
	 * Also stores the value in the shared map under the doc ID, so every Document with the same
	 * doc ID sees it through getLinkDuration. The key is read at call time, so set the doc ID
	 * first.
	 */
	public void setLinkDuration(long linkDuration) {
		this.mLinkDuration = linkDuration;
		AppContext.get().getLinkDurationMap().put(getDocID(),linkDuration);
	}
}
