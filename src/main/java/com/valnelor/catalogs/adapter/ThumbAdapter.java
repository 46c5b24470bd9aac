/*
 * Binds Document entries into thumbnail columns of a horizontal list, each with a title and an
 * image. When a document's thumbnail file exists, getView sizes the image container from
 * AppContext's thumbnail size for the current orientation and decodes the file directly. Otherwise
 * it marks the document downloading and leaves the download itself to the ThumbAdapterListener set
 * through setListener. That listener must be set before any row whose file is missing is bound.
 */
package com.valnelor.catalogs.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valnelor.catalogs.R;
import com.valnelor.catalogs.core.AppContext;
import com.valnelor.catalogs.core.Enum.DownloadStatus;
import com.valnelor.catalogs.ds.Document;
import com.valnelor.catalogs.utils.BitmapUtils;

import it.sephiroth.android.library.widget.AbsHListView;

import java.io.File;

public class ThumbAdapter extends ArrayAdapter<Document> {
    LayoutInflater mInflater;

    public ThumbAdapter(Context context, int resource) {
        super(context, resource);
        mInflater = LayoutInflater.from(context);
    }

    ThumbAdapterListener mListener;

    public void setListener(ThumbAdapterListener mListener) {
        this.mListener = mListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.thumb_list_column_layout, parent, false);
            holder = new ViewHolder();
            holder.mThumbImageView = (ImageView) convertView.findViewById(R.id.id_thumb_imageview);
            holder.mThumbProgressBar = (ProgressBar) convertView.findViewById(R.id.thumb_progress_bar);
            holder.mImageContainer = (LinearLayout) convertView.findViewById(R.id.id_image_container);
            holder.tv_title = convertView.findViewById(R.id.tv_title);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Document document = getItem(position);

        // Clearing the image keeps a recycled column from showing the previous document's
        // thumbnail while this one loads.
        holder.mThumbImageView.setImageBitmap(null);
        holder.mThumbProgressBar.setVisibility(View.VISIBLE);
        holder.tv_title.setText(document.getTitle());

        if (new File(document.getThumbImagePath()).exists()) {
            AbsHListView.LayoutParams layoutParams = (AbsHListView.LayoutParams) holder.mImageContainer.getLayoutParams();
            // Thumbnail dimensions are swapped in landscape
            int pixelWidth = AppContext.mIsPortrait ? AppContext.mThumbSize.getWidth() : AppContext.mThumbSize.getHeight();
            int pixelHeight = AppContext.mIsPortrait ? AppContext.mThumbSize.getHeight() : AppContext.mThumbSize.getWidth();
            // Example: with mThumbSize 270x384, a portrait column is 270 wide and 384 high, and a
            // landscape one is 384 wide and 270 high. New params are set only when the container
            // has none; otherwise the existing ones are changed in place.
            if (layoutParams == null) {
                AbsHListView.LayoutParams params = new AbsHListView.LayoutParams(pixelWidth, pixelHeight);
                holder.mImageContainer.setLayoutParams(params);
            } else {
                layoutParams.width = pixelWidth;
                layoutParams.height = pixelHeight;
            }

            // The file is decoded synchronously while binding, against mThumbSize. The spinner is
            // hidden only on this path, so a column whose status is downloading keeps it visible.
            holder.mThumbImageView.setImageBitmap(BitmapUtils.decodeFile(document.getThumbImagePath(), AppContext.mThumbSize, true));
            holder.mThumbProgressBar.setVisibility(View.GONE);
        } else if (document.getThumbStatus().equals(DownloadStatus.not_downloaded)) {
            downloadThumb(document);
        }
        return convertView;
    }

    private void downloadThumb(Document document) {
        // The downloading status stops later binds of the same document from calling the listener
        // again until something resets the status.
        document.setThumbStatus(DownloadStatus.downloading);
        mListener.onImageDownload(document);
    }

    /**
     * This is a non-static inner class, so an implementation is created through an adapter
     * instance, as adapter.new ThumbAdapterListener().
     */
    public abstract class ThumbAdapterListener {
        abstract protected void onImageDownload(Document document);
    }

    public class ViewHolder {
        ImageView mThumbImageView;
        ProgressBar mThumbProgressBar;
        LinearLayout mImageContainer;
        TextView tv_title;
    }
}
