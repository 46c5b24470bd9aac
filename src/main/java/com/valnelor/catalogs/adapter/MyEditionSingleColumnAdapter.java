/*
 * Binds documents into list rows that show a title, a thumbnail and buttons chosen by download
 * status. Read and download are offered while downloading, together with a progress bar, and also
 * when nothing is downloaded. A downloaded document adds re-download, delete and a "View Offline"
 * label. The thumbnail is read from its local path and scaled to the container's measured size. If
 * the file is missing and its status is not_downloaded, downloadThumb fetches it, and a successful
 * fetch rebinds the list so the new file is shown. Button presses go to the MyEditionListener
 * given through setListener, along with the document or position.
 */
package com.valnelor.catalogs.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valnelor.catalogs.R;
import com.valnelor.catalogs.core.Enum.DownloadStatus;
import com.valnelor.catalogs.ds.Document;
import com.valnelor.catalogs.ds.Size;
import com.valnelor.catalogs.utils.BitmapGetUtils;
import com.valnelor.catalogs.web.ImageDownloader;

import java.io.File;

public class MyEditionSingleColumnAdapter extends ArrayAdapter<Document> {

    LayoutInflater mInflater;
    MyEditionListener mListener;

    public MyEditionSingleColumnAdapter(Context context, int resourceId) {
        super(context, resourceId);
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Must be set before any row button is pressed, since every click handler calls the listener
     * without checking it.
     */
    public void setListener(MyEditionListener mListener) {
        this.mListener = mListener;
    }

    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder holder;
        if (view == null) {
            view = mInflater.inflate(R.layout.activity_home, parent, false);
            holder = new ViewHolder();
            holder.mImageContainer = (LinearLayout) view.findViewById(R.id.id_my_edition_image_container);
            holder.mDocNameTextView = (TextView) view.findViewById(R.id.id_my_edition_doc_name_textview);
            holder.mThumbImageView = (ImageView) view.findViewById(R.id.id_my_editionthumb_imageview);
            holder.mThumbProgressBar = (ProgressBar) view.findViewById(R.id.id_my_edition_thumb_progress);
            holder.mReadNowTextView = (TextView) view.findViewById(R.id.id_my_edition_read_now_button);
            holder.mDownloadAgainImageView = (ImageView) view.findViewById(R.id.id_my_edition_download_again);
            holder.mDownloadTextView = (TextView) view.findViewById(R.id.id_my_edition_download_button);
            holder.mDeleteImageView = (ImageView) view.findViewById(R.id.id_my_edition_delete);
            holder.mSeekBar = (ProgressBar) view.findViewById(R.id.id_my_edition_download_slider);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        final Document document = getItem(pos);
        // Rows are recycled, so every control is first hidden, deselected or collapsed, and the
        // status branches below turn on only what they need. Otherwise a row could keep buttons
        // from the document it showed before.
        holder.mReadNowTextView.setVisibility(View.INVISIBLE);
        holder.mReadNowTextView.setSelected(false);
        holder.mDownloadTextView.setVisibility(View.INVISIBLE);
        holder.mDownloadTextView.setSelected(false);
        holder.mDownloadAgainImageView.setVisibility(View.INVISIBLE);
        holder.mDeleteImageView.setVisibility(View.INVISIBLE);
        holder.mSeekBar.setVisibility(View.GONE);
        // The progress bar's drawable is tinted again on each bind.
        holder.mSeekBar.getProgressDrawable().setColorFilter(Color.parseColor("#FF81CBC4"), PorterDuff.Mode.SRC_IN);

        Log.e("Download status", "====" + document.getDownloadStatus() + "====" + DownloadStatus.downloading);
        // Downloading shows the read and download buttons plus the progress bar, filled from the
        // document's stored progress, with no re-download or delete.
        if (document.getDownloadStatus().equals(DownloadStatus.downloading)) {
            holder.mReadNowTextView.setVisibility(View.VISIBLE);
            holder.mDownloadTextView.setVisibility(View.VISIBLE);
            holder.mSeekBar.setVisibility(View.VISIBLE);
            holder.mDownloadTextView.setText("Download");
            Log.e("setProgress", "====" + document.getDownloadProgress());
            holder.mSeekBar.setProgress(document.getDownloadProgress());

        } else if (document.getDownloadStatus().equals(DownloadStatus.downloaded)) {
            // Downloaded selects the download button, relabels it View Offline, and shows
            // re-download and delete.
            holder.mReadNowTextView.setVisibility(View.VISIBLE);
            holder.mDownloadTextView.setVisibility(View.VISIBLE);
            holder.mDownloadAgainImageView.setVisibility(View.VISIBLE);
            holder.mDeleteImageView.setVisibility(View.VISIBLE);
            holder.mDownloadTextView.setSelected(true);
            holder.mDownloadTextView.setText("View Offline");

        } else if (document.getDownloadStatus().equals(DownloadStatus.not_downloaded)) {
            // Not downloaded shows read and an unselected Download button. A status matching none
            // of the three branches leaves every button hidden.
            holder.mReadNowTextView.setVisibility(View.VISIBLE);
            holder.mDownloadTextView.setVisibility(View.VISIBLE);
            holder.mDownloadTextView.setSelected(false);
            holder.mDownloadTextView.setText("Download");

        }
        holder.mDocNameTextView.setText(document.getTitle());
        // Final copy so the layout listener below can reach this row's views.
        final ViewHolder fHolder = holder;
        if (holder.mImageContainer.getWidth() == 0) {
            // Container not measured yet: wait for layout before loading the thumbnail
            ViewTreeObserver vto = holder.mImageContainer.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Runs once the container has a size, so the bitmap is decoded for real
                    // dimensions. A missing file whose thumbnail is already downloading is left
                    // alone here.
                    if (new File(document.getThumbImagePath()).exists()) {
                        BitmapGetUtils bitmapGetUtils = new BitmapGetUtils();
                        bitmapGetUtils.loadBitmap(document.getThumbImagePath(), fHolder.mThumbImageView,
                                new Size(fHolder.mImageContainer.getWidth(), fHolder.mImageContainer.getHeight()), fHolder.mThumbProgressBar, true);
                    } else if (document.getThumbStatus().equals(DownloadStatus.not_downloaded)) {
                        fHolder.mThumbImageView.setImageBitmap(null);
                        fHolder.mThumbProgressBar.setVisibility(View.VISIBLE);
                        downloadThumb(document);
                    }
                    // Removed after the first pass. Left attached, every later layout of the row
                    // would load the bitmap again and could start further downloads.
                    fHolder.mImageContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });

        } else {
            if (new File(document.getThumbImagePath()).exists()) {
                BitmapGetUtils bitmapGetUtils = new BitmapGetUtils();
                bitmapGetUtils.loadBitmap(document.getThumbImagePath(), holder.mThumbImageView,
                        new Size(holder.mImageContainer.getWidth(), holder.mImageContainer.getHeight()), holder.mThumbProgressBar, true);
            } else {
                // Clears any bitmap left from the row's previous document, also while the
                // thumbnail is already downloading, and shows the spinner until it arrives.
                holder.mThumbImageView.setImageBitmap(null);
                holder.mThumbProgressBar.setVisibility(View.VISIBLE);
                // Only not_downloaded starts a fetch. downloadThumb marks the document downloading
                // first, so rebinds while a fetch is in flight only show the spinner.
                if (document.getThumbStatus().equals(DownloadStatus.not_downloaded)) {
                    downloadThumb(document);
                }
            }
        }
        // Listeners are replaced on every bind, so the captured pos and document belong to the
        // row's current item.
        holder.mReadNowTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onReadNowPressed(pos);
            }
        });
        holder.mDownloadTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onDownloadPressed(document, v, pos);
                // Rebinds the rows so a status change made by the listener shows at once.
                notifyDataSetChanged();
            }
        });
        holder.mDownloadAgainImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onReDownloadPressed(document);
            }
        });
        holder.mDeleteImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onDeletePressed(document);
            }
        });
        return view;
    }

    /**
     * Marks the thumbnail downloading before the request, so repeated binds do not start a second
     * one, then passes the document's thumbnail path and URL to ImageDownloader.
     */
    public void downloadThumb(final Document document) {

        document.setThumbStatus(DownloadStatus.downloading);
        new ImageDownloader().downloadImage(document.getThumbImagePath(), document.getThumbURL(), new ImageDownloader().new ImageListener() {
            @Override
            protected void onSuccess() {
                Log.e("On Success", "=====");
                // The rebind makes getView find the new file and load it.
                document.setThumbStatus(DownloadStatus.downloaded);
                notifyDataSetChanged();
            }

            @Override
            protected void onFailure(String message) {
                Log.e("onFailure", "=====");
                // Resetting to not_downloaded lets the next bind of this row try again. The list
                // is not refreshed here, so the retry waits for some other rebind.
                document.setThumbStatus(DownloadStatus.not_downloaded);
            }
        });
    }

    /**
     * Non-static inner class, so an implementation is created through an adapter instance.
     */
    public abstract class MyEditionListener {
        public abstract void onReadNowPressed(int pos);

        public abstract void onDownloadPressed(Document document, View view, int pos);

        public abstract void onReDownloadPressed(Document document);

        public abstract void onDeletePressed(Document document);
    }

    public class ViewHolder {
        LinearLayout mImageContainer;
        TextView mDocNameTextView;
        ImageView mThumbImageView;
        ProgressBar mThumbProgressBar;
        TextView mReadNowTextView;
        ImageView mDownloadAgainImageView;
        TextView mDownloadTextView;
        ImageView mDeleteImageView;
        ProgressBar mSeekBar;
    }

}
