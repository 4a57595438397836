/*
 * Shows ChooseItem entries, each an image and a text, as the rows of a chooser dialog built by
 * UIUtil.showChooseDialog. getView inflates the item_choose layout only when there is no row to
 * recycle. It keeps that row's two views in a ViewHolder stored as the view's tag, so reused rows
 * skip the findViewById lookups.
 */
package com.obrovio.pbike.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrovio.pbike.R;

/**
 * Adapter para seleccionar items de un diálogo.
 */
class ChooseAdapter extends BaseAdapter {

    Context mContext;
    ChooseItem[] mItems;

    public ChooseAdapter(Context context, ChooseItem[] items) {
        mContext = context;
        mItems = items;
    }

    @Override
    public int getCount() {
        return (mItems != null) ? mItems.length : 0;
    }

    @Override
    public Object getItem(int position) {
        return (mItems != null) ? mItems[position] : null;
    }

    /**
     * Every row reports id 0, so rows are told apart only by position.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * A null convertView means there is no row to recycle, so a new one is inflated and tagged.
     * Otherwise the tag set here earlier already holds the views to fill.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChooseItem item = mItems[position];

        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_choose, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.image.setImageDrawable(item.getImage());
        holder.text.setText(item.getText());

        return convertView;
    }


    class ViewHolder {

        ImageView image;
        TextView text;

        public ViewHolder(View view) {
            image = (ImageView) view.findViewById(R.id.image_image);
            text = (TextView) view.findViewById(R.id.text_text);
        }
    }
}
