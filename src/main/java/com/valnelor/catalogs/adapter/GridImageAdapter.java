/*
 * Shows documents as grid cells. A cell whose high-resolution URL is present loads that image
 * through Glide, with the thumbnail URL shown while it arrives. A cell without one stays invisible
 * and disabled, and isEnabled applies the same test, so such positions cannot be clicked. Items
 * are the documents themselves, and ids are their positions.
 */
package com.valnelor.catalogs.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.valnelor.catalogs.R;
import com.valnelor.catalogs.ds.Document;

import java.util.ArrayList;

public class GridImageAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<Integer> mList = new ArrayList<>();
    private ArrayList<Document> docArrayList;


    public GridImageAdapter(Context context, ArrayList<Document> docArrayList) {

        this.context = context;
        this.docArrayList = docArrayList;
    }

    @Override
    public boolean isEnabled(int position) {
        // As in getView, a URL that is null or blank after trimming leaves the cell disabled.
        if (docArrayList.get(position).getPageHighResURL()!=null && !docArrayList.get(position).getPageHighResURL().trim().isEmpty())
        return true;

        else
            return false;

    }

    @Override
    public int getCount() {
        return docArrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return docArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = LayoutInflater.from(context);
        // A new cell is inflated on every call and convertView is not reused, so no view state
        // from another position carries over.
        View view = inflater.inflate(R.layout.my_shelf_item, null);
        ImageView imgView = (ImageView) view.findViewById(R.id.imgView);

        if (docArrayList.get(position).getPageHighResURL() != null && !docArrayList.get(position).getPageHighResURL().trim().isEmpty()) {
            // Built as a separate request and passed to thumbnail(), so Glide shows the small
            // image until the full one is ready.
            DrawableTypeRequest<String> thumbnailRequest = Glide
                    .with(context)
                    .load(docArrayList.get(position).getThumbURL());
            // DiskCacheStrategy.ALL keeps both the downloaded source and the resized result on
            // disk, so showing the cell again can skip the network.
            Glide
                    .with(context)
                    .load(docArrayList.get(position).getPageHighResURL())
                   .thumbnail(thumbnailRequest)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(imgView);
            imgView.setVisibility(View.VISIBLE);
            imgView.setEnabled(true);
        } else {
            imgView.setVisibility(View.INVISIBLE);
            imgView.setEnabled(false);
        }

        return view;
    }
}
