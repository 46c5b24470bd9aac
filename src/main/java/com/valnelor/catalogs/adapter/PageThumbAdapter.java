/*
 * Lists a document's pages as thumbnails numbered from 1. Each row's image container is sized from
 * AppContext.mThumbSize, with width and height swapped in landscape. The thumbnail is loaded from
 * its local file once the view's message queue reaches the posted task. When the file is absent
 * the row keeps its spinner and asks the PageThumbAdapterListener to fetch the image.
 */
package com.valnelor.catalogs.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valnelor.catalogs.R;
import com.valnelor.catalogs.core.AppContext;
import com.valnelor.catalogs.ds.Page;
import com.valnelor.catalogs.ds.Size;
import com.valnelor.catalogs.utils.BitmapGetUtils;

import java.io.File;

public class PageThumbAdapter extends ArrayAdapter<Page> {

    LayoutInflater mInflater;
    PageThumbAdapterListener mListener;

    /**
     * The listener is required: getView calls it for every row whose thumbnail file is missing.
     */
    public PageThumbAdapter(Context context, int resourceId, PageThumbAdapterListener listener) {
        super(context, resourceId);
        mInflater = LayoutInflater.from(context);
        mListener = listener;
    }

    @Override
    public Page getItem(int position) {
        return super.getItem(position);
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder holder;
        if (view == null) {
            view = mInflater.inflate(R.layout.page_thumb_list_layout, parent, false);
            holder = new ViewHolder();
            holder.mThumbImageView = (ImageView) view.findViewById(R.id.id_thumb_page_imageview);
            holder.mThumbProgressBar = (ProgressBar) view.findViewById(R.id.id_page_thumb_progress);
            holder.mAllContainer = (LinearLayout) view.findViewById(R.id.id_all_container);
            holder.mPageNoTextView = (TextView) view.findViewById(R.id.id_thumb_page_no_textview);
            holder.mImageContainer = (RelativeLayout) view.findViewById(R.id.image_container);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        final Page page = getItem(pos);

        // Odd positions anchor the image to the start. Even positions right-align the row's
        // content. Each sets both, since a recycled row keeps the other parity's.
        if (pos % 2 == 1) {
            holder.mThumbImageView.setScaleType(ImageView.ScaleType.FIT_START);
            holder.mAllContainer.setGravity(Gravity.NO_GRAVITY);
        } else {
            holder.mThumbImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            holder.mAllContainer.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        }
        // Cleared on every bind so a recycled row never shows the previous page while the new one
        // loads.
        holder.mThumbImageView.setImageBitmap(null);
        holder.mThumbProgressBar.setVisibility(View.VISIBLE);

        // The cast assumes the image container sits in a LinearLayout.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.mImageContainer.getLayoutParams();
        int parentWidth;
        int parentHeight;
        // A thumb size of 120x160 gives a container 120 wide and 160 high in portrait, and 160
        // wide and 120 high in landscape.
        if (AppContext.mIsPortrait) {
            parentWidth = AppContext.mThumbSize.getWidth();
        } else {
            parentWidth = AppContext.mThumbSize.getHeight();
        }
        if (AppContext.mIsPortrait) {
            parentHeight = AppContext.mThumbSize.getHeight();
        } else {
            parentHeight = AppContext.mThumbSize.getWidth();
        }
        if (params == null) {
            params = new LinearLayout.LayoutParams(parentWidth, parentHeight);
            holder.mImageContainer.setLayoutParams(params);
        } else {
            params.width = parentWidth;
            params.height = parentHeight;
        }
        if (new File(page.getThumbImagePath()).exists()) {
            final ViewHolder fHolder = holder;
            // Deferred with post, so the container's size is read when the runnable runs, after
            // this bind returns, rather than from its current bounds.
            holder.mThumbImageView.post(new Runnable() {
                @Override
                public void run() {
                    BitmapGetUtils bitmapGetUtils = new BitmapGetUtils();
                    bitmapGetUtils.loadBitmap(page.getThumbImagePath(), fHolder.mThumbImageView,
                            new Size(fHolder.mImageContainer.getWidth(), fHolder.mImageContainer.getHeight()), fHolder.mThumbProgressBar, true);
                }
            });
        } else {
            // Called on every bind while the file is absent, so the listener can receive the same
            // page more than once and must cope with repeats. The spinner set above stays visible
            // on this bind.
            mListener.onDownloadImage(page);
        }
        // Positions are 0-based, so the label is one more.
        holder.mPageNoTextView.setText("" + (pos + 1));
        return view;
    }

    /**
     * Implemented by the owner to fetch a page's thumbnail when its file is not on disk.
     */
    public static abstract class PageThumbAdapterListener {
        protected abstract void onDownloadImage(Page page);
    }

    public class ViewHolder {
        ImageView mThumbImageView;
        ProgressBar mThumbProgressBar;
        LinearLayout mAllContainer;
        TextView mPageNoTextView;
        RelativeLayout mImageContainer;
    }

}
