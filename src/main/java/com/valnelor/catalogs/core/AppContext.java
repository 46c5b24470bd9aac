/*
 * Application subclass that, at process start, opens the database, prepares the app's private
 * storage folder and computes screen and thumbnail sizes. It publishes these in static fields for
 * the rest of the app. Those fields are assigned only in onCreate, so they hold values only once
 * the Application has been created.
 */
package com.valnelor.catalogs.core;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.util.DisplayMetrics;

import com.valnelor.catalogs.R;
import com.valnelor.catalogs.ds.Size;
import com.valnelor.catalogs.utils.DBDataSource;
import com.valnelor.catalogs.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class AppContext extends Application {
    private static AppContext mAppContext;

    public static String mFolderPath;

    public static FileUtils mFileUtils;

    public static boolean mIsTablet;
    public static boolean mIsPortrait;

    public static Size mScreenSize;
    public static Size mThumbSize;

    public static SQLiteDatabase mSharedDB;

    private HashMap<String, Long> mLinkDurationMap;

    @Override
    public void onCreate() {
        super.onCreate();

        DBDataSource dataSource = new DBDataSource(this);
        dataSource.open();

        mAppContext = (AppContext) getApplicationContext();
        mFolderPath = getFilesDir() + "/.dwyer/";

        mFileUtils = new FileUtils();

        if (mFileUtils.createDirectoryIfNotExists(mFolderPath)) {
            // A .nomedia file tells Android's media scanner to skip this folder, so the stored
            // images stay out of galleries. It is created only when createDirectoryIfNotExists
            // returns true.
            File file = new File(mFolderPath + ".nomedia");

            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        mSharedDB = dataSource.getSQLiteDatabase();
        mIsTablet = getResources().getBoolean(R.bool.isTablet);

        // Kept portrait-oriented whatever the start orientation: the shorter side is the width.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        mScreenSize = new Size(Math.min(metrics.widthPixels, metrics.heightPixels),
                Math.max(metrics.widthPixels, metrics.heightPixels));
        // Integer division truncates: a 1080x1920 screen, held in either orientation, gives a
        // 270x384 thumbnail.
        mThumbSize = new Size(mScreenSize.getWidth() / 4, mScreenSize.getHeight() / 5);

        mLinkDurationMap = new HashMap<String, Long>();
    }

    public static AppContext get() {
        return mAppContext;
    }

    /**
     * The map belongs to the instance, so it is reached through AppContext.get().
     */
    public HashMap<String, Long> getLinkDurationMap() {
        return mLinkDurationMap;
    }
}
