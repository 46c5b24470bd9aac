/*
 * Adapts a list of ContextMenuItem entries into rows that each show the item's drawable and text,
 * inflated from context_menu_item_layout. Rows are recycled through a ViewHolder kept in each
 * view's tag, so only newly inflated rows pay for findViewById.
 */
package com.valnelor.catalogs.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valnelor.catalogs.R;
import com.valnelor.catalogs.customviews.ContextMenuItem;

import java.util.List;

public class ContextMenuAdapter extends BaseAdapter {

    Context context;
    LayoutInflater inflater;
    /**
     * Held by reference, not copied. The count and rows follow this list, and changes to it need
     * notifyDataSetChanged before they show.
     */
    List<ContextMenuItem> listContextMenuItems;

    public ContextMenuAdapter(Context context, List<ContextMenuItem> listContextMenuItems) {

        this.context = context;
        this.listContextMenuItems = listContextMenuItems;
    }

    @Override
    public int getCount() {

        return listContextMenuItems.size();
    }

    /**
     * Returns no item, so callers that need one index the item list by position themselves.
     */
    @Override
    public Object getItem(int position) {

        return null;
    }

    @Override
    public long getItemId(int position) {

        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view;
        ViewHolder holder;
        if (convertView == null) {
            // Fetched when the first row has to be inflated, then kept in the field for later
            // ones.
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            holder = new ViewHolder();
            view = inflater.inflate(R.layout.context_menu_item_layout, parent, false);

            holder.imageView = (ImageView) view.findViewById(R.id.id_item_imageview);
            holder.textView = (TextView) view.findViewById(R.id.id_item_textview);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        holder.imageView.setImageDrawable(listContextMenuItems.get(position).getDrawable());
        holder.textView.setText(listContextMenuItems.get(position).getText());
        return view;
    }

    static class ViewHolder {
        protected ImageView imageView;
        protected TextView textView;
    }
}
