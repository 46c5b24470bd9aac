/*
 * A self-contained thumbnail column for one Document, built without an adapter. The constructor
 * inflates the column layout into the view itself and forwards image clicks to a ThumbListener.
 * updateView shows the document's full image with Glide once the file is on disk. Otherwise it
 * downloads the page's high-resolution image to that path, then tells the listener and runs
 * updateView again to display the image.
 */
package com.valnelor.catalogs.customviews;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.valnelor.catalogs.R;
import com.valnelor.catalogs.core.Enum.DownloadStatus;
import com.valnelor.catalogs.ds.Document;
import com.valnelor.catalogs.web.ImageDownloader;

import java.io.File;

public class ThumbItem extends LinearLayout {

    LinearLayout mImageContainer;
    ImageView mImageView;
    ProgressBar mProgressBar;
    Document mDocument;

    String mPath;
    ThumbListener mListener;
    TextView tv_title;

    public void setListener(ThumbListener mListener) {
        this.mListener = mListener;
    }

    public ThumbItem(Context context, Document document) {
        super(context);
        mDocument = document;
        mPath = document.getFullImagePath();

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.MATCH_PARENT);
        setLayoutParams(layoutParams);
        // The layout is inflated with this view as root and attached, so its views become children
        // of this LinearLayout and the findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.thumb_list_column_layout, this, true);
        mImageView = (ImageView) findViewById(R.id.id_thumb_imageview);
        mProgressBar = (ProgressBar) findViewById(R.id.thumb_progress_bar);
        mImageContainer = (LinearLayout) findViewById(R.id.id_image_container);
        tv_title = (TextView) findViewById(R.id.tv_title);
        mImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onDocumentSelect(mDocument);
            }
        });
    }

    public void updateView() {
        // Any exception raised here is caught and ignored, which leaves the view as it was.
        try {
            if (new File(mDocument.getFullImagePath()).exists()) {
                Glide.with(getContext()).load(mDocument.getFullImagePath()).into(mImageView);
                // The title is set only here, so it stays empty until the image file exists.
                mProgressBar.setVisibility(INVISIBLE);
                tv_title.setText(mDocument.getTitle());
            } else if (mDocument.getThumbStatus().equals(DownloadStatus.not_downloaded)) {
                downloadThumb(mDocument);
            }
        } catch (Exception e) {

        }

    }

    private void downloadThumb(final Document document) {
        document.setThumbStatus(DownloadStatus.downloading);
        // The image is saved under the full image path, the same path updateView checks, so the
        // next call finds the finished download.
        new ImageDownloader().downloadImage(document.getFullImagePath(), document.getPageHighResURL(), new ImageDownloader().new ImageListener() {
            @Override
            protected void onSuccess() {
                try {
                    document.setThumbStatus(DownloadStatus.downloaded);
                    if (mListener != null) mListener.onImageDownload();
                    // Running updateView again now finds the file and loads it.
                    updateView();
                } catch (Exception e) {

                }
            }

            @Override
            protected void onFailure(String error) {
                try {
                    // The status is reset so a later updateView starts the download again.
                    document.setThumbStatus(DownloadStatus.not_downloaded);
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * This is a non-static inner class, so an implementation is created through a ThumbItem
     * instance.
     */
    public abstract class ThumbListener {

        protected abstract void onImageDownload();

        protected abstract void onDocumentSelect(Document document);
    }
}
