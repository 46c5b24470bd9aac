/*
 * Thin wrapper around the writable database from SQLHelper. open must be called before
 * insertQuery, deleteQuery, getSQLiteDatabase or close, since mSQLiteDatabase is null until then.
 */
package com.valnelor.catalogs.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class DBDataSource {
	
	private SQLiteDatabase mSQLiteDatabase;
	private SQLHelper mSQLiteHelper;
	
	public DBDataSource(Context context) {
		mSQLiteHelper = new SQLHelper(context);
	}
	
	public void open() throws SQLException {
		mSQLiteDatabase = mSQLiteHelper.getWritableDatabase();
	}
	
	public void close() {
		mSQLiteDatabase.close();
	}
	
	public long insertQuery(ContentValues values, String tableName) {
		// Returns the new row ID, or -1 when the insert fails.
		return mSQLiteDatabase.insert(tableName, null, values);
	}
	
	public void deleteQuery(String tableName, String whereClause, String[] whereArgs) {
		mSQLiteDatabase.delete(tableName, whereClause, whereArgs);
	}
	
	public SQLiteDatabase getSQLiteDatabase() {
		return mSQLiteDatabase;
	}

}
