/*
 * Holds one search result in memory: the page number it points to, the thumbnail's URL and local
 * file path, the result text, and the thumbnail's download state, with no database access or other
 * logic.
 */
package com.valnelor.catalogs.ds;

import com.valnelor.catalogs.core.Enum.DownloadStatus;

import static com.valnelor.catalogs.core.Enum.DownloadStatus.not_downloaded;

public class SearchItem {
    private int mPageNumber;
    private String mThumbURL;
    private String mThumbFullPath;
    private String mResultText;
    /**
     * Starts as not_downloaded for each new item until a caller sets another status.
     */
    private DownloadStatus mThumbStatus = not_downloaded;

    public int getPageNumber() { return mPageNumber; }
    public void setPageNumber(int pPageNumber) { mPageNumber = pPageNumber; }
    public String getThumbURL() { return mThumbURL; }
    public void setThumbURL(String pThumbURL) { mThumbURL = pThumbURL; }
    public String getThumbFullPath() { return mThumbFullPath; }
    public void setThumbFullPath(String pThumbFullPath) { mThumbFullPath = pThumbFullPath; }
    public String getResultText() { return mResultText; }
    public void setResultText(String pResultText) { mResultText = pResultText; }
    public DownloadStatus getThumbStatus() { return mThumbStatus; }
    public void setThumbStatus(DownloadStatus pThumbStatus) { mThumbStatus= pThumbStatus; }
}
