/*
 * Holds one rectangular area on a page (start point, width, height) with its color, opacity, type
 * and URL, and provides the data-access methods for the link table in AppContext.mSharedDB. Rows
 * are tied to a page through page_id: readLinksForPage builds Link objects for one page,
 * insertLinkForPage writes this instance's fields under a given page, and deleteLinksForPage
 * removes all of a page's rows.
 */
package com.valnelor.catalogs.ds;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;

import com.valnelor.catalogs.core.AppContext;

import java.util.ArrayList;

public class Link 
{
	
	private long mID;
	private int mStartX;
	private int mStartY;
	private int mWidth;
	private int mHeight;
	private double mOpacity;
	private String mColor;
	private short mLinkType;
	private String mURL;
	
	/**
	 * Maps columns by position: 0 is the row ID, column 1 is not read, and columns 2 to 9 fill the
	 * geometry, style, type and URL, so the table's column order must match. Returns an empty list
	 * when the page has no links.
	 */
	public ArrayList<Link> readLinksForPage(long pageID)
	{
		String query = "SELECT * FROM link where page_id=" + pageID;
		
		Cursor cursor = AppContext.mSharedDB.rawQuery(query,null);
		ArrayList<Link> links = new ArrayList<Link>();
		if(cursor.moveToFirst())
		{
			do
			{
				Link link = new Link();
				link.setID(cursor.getLong(0));
				link.setStartX(cursor.getInt(2));
				link.setStartY(cursor.getInt(3));
				link.setWidth(cursor.getInt(4));
				link.setHeight(cursor.getInt(5));
				link.setOpacity(cursor.getDouble(6));
				link.setColor(cursor.getString(7));
				link.setLinkType(cursor.getShort(8));
				link.setURL(cursor.getString(9));
				
				links.add(link);	
			}
			while (cursor.moveToNext());
		}
		
		if(cursor != null && !cursor.isClosed()) cursor.close(); 
		
		return links;
	}
	
	/**
	 * Inserts this link's fields with page_id taken from page.getID(), so the page's ID must
	 * already be set. Returns the new row ID, or 0 when insertOrThrow raises SQLException; mID is
	 * not updated.
	 */
	public long insertLinkForPage(Page page)
	{
		
		ContentValues values = new ContentValues();
		values.put("page_id",page.getID());
		values.put("start_x",getStartX());
		values.put("start_y",getStartY());
		values.put("width",getWidth());
		values.put("height",getHeight());
		values.put("opacity",getOpacity());
		values.put("color",getColor());
		values.put("link_type",getLinkType());
		values.put("url",getURL());
		
		long insertID = 0;
		try 
		{
			insertID = AppContext.mSharedDB.insertOrThrow("link",null,values);
		} 
		catch (SQLException e) 
		{
			e.printStackTrace();
		}
		
		return insertID;
	}
	
	/**
	 * Removes every link row of the page in one statement; the page ID is a long concatenated into
	 * the SQL.
	 */
	public void deleteLinksForPage(long pageID)
	{
		String query = "DELETE FROM link WHERE page_id=" + pageID;
		AppContext.mSharedDB.execSQL(query);
	}
	
	//Getters N Setters
	
	public long getID() {
		return mID;
	}
	
	public void setID(long ID) {
		this.mID = ID;
	}
	
	public int getStartX() {
		return mStartX;
	}
	
	public void setStartX(int startX) {
		this.mStartX = startX;
	}
	
	public int getStartY() {
		return mStartY;
	}
	
	public void setStartY(int startY) {
		this.mStartY = startY;
	}
	
	public int getWidth() {
		return mWidth;
	}
	
	public void setWidth(int width) {
		this.mWidth = width;
	}
	
	public int getHeight() {
		return mHeight;
	}
	
	public void setHeight(int height) {
		this.mHeight = height;
	}
	
	public double getOpacity() {
		return mOpacity;
	}
	
	public void setOpacity(double opacity) {
		this.mOpacity = opacity;
	}
	
	public String getColor() {
		return mColor;
	}
	
	public void setColor(String color) {
		this.mColor = color;
	}
	
	public short getLinkType() {
		return mLinkType;
	}
	
	public void setLinkType(short linkType) {
		this.mLinkType = linkType;
	}
	
	public String getURL() {
		return mURL;
	}
	
	public void setURL(String url) {
		this.mURL = url;
	}
}
