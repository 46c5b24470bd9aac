/*
 * Defines the on-device SQLite schema for documents, their pages and the links on each page,
 * through SQLiteOpenHelper. The helper opens the database file under the fixed name and version.
 * When that file does not exist yet, onCreate builds all three tables in one pass.
 */
package com.valnelor.catalogs.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * <b>Description:</b>
 * </br>SQLHelper managing all database related stuff for Document, Page and Link
 */
public class SQLHelper extends SQLiteOpenHelper{
	private static final String DATABASE_NAME = "dwyer.db";
	/**
	 * SQLiteOpenHelper compares this with the version stored in the file, and only a higher value
	 * here leads it to call onUpgrade.
	 */
	private static final int DATABASE_VERSION = 1;

	/**
	 * <b>Description:</b>
	 * </br>SQLHelper Constructor
	 * @param context {@link Context} instance
	 */
	public SQLHelper(Context context){
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * <b>Description:</b>
	 * </br>Initialize all tables if they are not available
	 */
	public void onCreate(SQLiteDatabase db){	
		// Runs only when the database file is first created, so these CREATE TABLE statements
		// never meet tables that already exist.
		createTables(db);
	}

	/**
	 * <b>Description:</b>
	 * </br>Actual work of creating database tables
	 * @param db {@link SQLiteDatabase} instance
	 */
	private void createTables(SQLiteDatabase db){
		// SQLite gives VARCHAR(n) text affinity and does not enforce the length, so values longer
		// than 45 characters are still stored in full.
		db.execSQL("CREATE TABLE document (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
				"doc_id VARCHAR(45)," +
				"title VARCHAR(45)," +
				"page_count INTEGER," +
				"base_url VARCHAR(45)," +
				"thump_url VARCHAR(45)," +
				"page_url VARCHAR(45)," +
				"page_hires_url VARCHAR(45)," +
				"full_image_path VARCHAR(45)," +
				"thumb_image_path VARCHAR(45)," +
				"download_status SMALLINT," +
				"default_link_color VARCHAR(10)," +
				"default_link_opacity DECIMAL(10,2)" +
				")"
				);

		// page_id holds the text id from the page feed, while document_id is an INTEGER column,
		// unlike the text doc_id of the document table.
		db.execSQL("CREATE TABLE page (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
				"page_id VARCHAR(45)," +
				"page_index INTEGER," +
				"document_id INTEGER," +
				"thumb_image_name VARCHAR(45)," +
				"normal_image_name VARCHAR(45)," +
				"hires_image_name VARCHAR(45)," +
				"thumb_image_path VARCHAR(45)," + 
				"full_image_path VARCHAR(45)," +
				"width INTEGER," +
				"height INTEGER," +
				"has_links SMALLINT" +
				")"
				);

		db.execSQL("CREATE  TABLE link (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
				"page_id INTEGER," +
				"start_x INTEGER ," +
				"start_y INTEGER ," +
				"width INTEGER ," +
				"height INTEGER ," +
				"opacity DECIMAL(10,2) ," + 	
				"color VARCHAR(10)," +
				"link_type SMALLINT," +
				"url VARCHAR(45)" +
				")"
				);
	}

	/**
	 * <b>Description:</b>
	 * </br>Implementation of onUpgrade function
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
}
