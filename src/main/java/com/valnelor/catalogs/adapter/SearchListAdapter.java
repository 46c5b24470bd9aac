/*
 * Binds SearchItem results into list rows, each showing a thumbnail, the result text rendered from
 * HTML and a page number. getView reuses row views through a ViewHolder stored as the view's tag.
 * It then either loads a thumbnail file already on disk, scaled to the row's image container, or
 * starts a download through downloadThumb. Download state lives on each SearchItem, so a thumbnail
 * is requested only while its status is not_downloaded, and a finished download refreshes the list
 * so the next bind finds the file.
 */
package com.valnelor.catalogs.adapter;

import android.content.Context;
import android.text.Html;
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
import com.valnelor.catalogs.ds.SearchItem;
import com.valnelor.catalogs.ds.Size;
import com.valnelor.catalogs.utils.BitmapGetUtils;
import com.valnelor.catalogs.web.ImageDownloader;

import java.io.File;

public class SearchListAdapter extends ArrayAdapter<SearchItem>
{
	private LayoutInflater mInflater;

	public SearchListAdapter(Context context, int resource)
	{
		super(context, resource);
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		final ViewHolder holder;

		if (convertView == null)
		{
			convertView = mInflater.inflate(R.layout.search_list_layout, parent, false);
			holder = new ViewHolder();
			holder.mThumbImageView = (ImageView) convertView.findViewById(R.id.id_search_thumb_imageview);
			holder.mThumbProgressBar = (ProgressBar) convertView.findViewById(R.id.id_search_thumb_progress);
			holder.mResultTextView = (TextView) convertView.findViewById(R.id.id_search_content_textview);
			holder.mImageContainer = (LinearLayout) convertView.findViewById(R.id.id_search_image_container);
			holder.mPageNoTextView = (TextView) convertView.findViewById(R.id.id_search_page_no_textview);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}

		final SearchItem item = getItem(position);

		// A recycled row may still show the previous item's thumbnail, so it is cleared and the
		// spinner shown until this item's image arrives.
		holder.mThumbImageView.setImageBitmap(null);
		holder.mThumbProgressBar.setVisibility(View.VISIBLE);

		if (holder.mImageContainer.getWidth() == 0)
		{
			// Container not measured yet: wait for layout before sizing the thumbnail
			final ViewHolder fHolder = holder;

			ViewTreeObserver vto = holder.mImageContainer.getViewTreeObserver();

			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
			{
				@Override
				public void onGlobalLayout()
				{
					// Width and height are read inside the callback, after layout, so the Size
					// passed to loadBitmap is the measured container rather than zero.
					if (new File(item.getThumbFullPath()).exists())
					{
						new BitmapGetUtils().loadBitmap(item.getThumbFullPath(),
								fHolder.mThumbImageView, new Size(
										fHolder.mImageContainer.getWidth(),
										fHolder.mImageContainer.getHeight()),
								fHolder.mThumbProgressBar, true);
					}
					else if (item.getThumbStatus().equals(DownloadStatus.not_downloaded))
					{
						downloadThumb(item);
					}

					ViewTreeObserver obs = fHolder.mImageContainer.getViewTreeObserver();
					// The listener is removed after its first callback, so the load or download
					// runs once per bind rather than on every later layout pass.
					obs.removeOnGlobalLayoutListener(this);
				}
			});
		}
		else
		{
			if (new File(item.getThumbFullPath()).exists())
			{
				new BitmapGetUtils().loadBitmap(item.getThumbFullPath(), holder.mThumbImageView,
						new Size(holder.mImageContainer.getWidth(), holder.mImageContainer
								.getHeight()), holder.mThumbProgressBar, true);
			}
			else if (item.getThumbStatus().equals(DownloadStatus.not_downloaded))
			{
				downloadThumb(item);
			}
		}

		holder.mResultTextView.setText(Html.fromHtml(item.getResultText()));
		// The number is made into a String first, because setText with a bare int would be looked
		// up as a string resource id.
		holder.mPageNoTextView.setText("" + item.getPageNumber());

		return convertView;
	}

	private void downloadThumb(final SearchItem item)
	{
		// The item is marked downloading before the request starts, so rebinding the same row
		// while the download is in flight does not start a second one.
		item.setThumbStatus(DownloadStatus.downloading);
		new ImageDownloader().downloadImage(item.getThumbFullPath(), item.getThumbURL(),
				new ImageDownloader().new ImageListener()
				{
					@Override
					protected void onSuccess()
					{
						item.setThumbStatus(DownloadStatus.downloaded);
						// This rebinds the visible rows; on the next getView the file exists and
						// is loaded from disk.
						SearchListAdapter.this.notifyDataSetChanged();
					}

					@Override
					protected void onFailure(String error)
					{
						// The status is reset so the download is tried again the next time this
						// row is bound.
						item.setThumbStatus(DownloadStatus.not_downloaded);
					}
				});
	}

	public class ViewHolder
	{
		ImageView mThumbImageView;
		ProgressBar mThumbProgressBar;
		TextView mPageNoTextView;
		TextView mResultTextView;
		LinearLayout mImageContainer;
	}
}
