/*
 * Binds each ListMenu.Item to a row inflated from the given layout, setting the icon from its
 * drawable id and the text from its string id. The menu's own list is the adapter's data. getView
 * reuses rows through a ViewHolder kept in the row's tag, so the two child lookups happen only
 * once per inflated row.
 */
package com.cydafen.birdsongsringtones;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows the entries of a ListMenu, each row with its icon and text.
 */
public class MenuListAdapter extends ArrayAdapter<ListMenu.Item> {

    private final int layoutId;

    /**
     * @param context The context.
     * @param layoutId The id of the row layout, with menu_item_image and menu_item_text.
     * @param menu The menu whose entries are shown, in their order.
     */
    public MenuListAdapter(Context context, int layoutId, ListMenu menu) {
        super(context, layoutId, menu.menuListArray);
        this.layoutId = layoutId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Inflates and looks up the row views once, then reuses the tagged holder for recycled
        // rows.
        if (convertView == null) {
            // Passing parent with attachToRoot false lets the layout's own size parameters apply
            // without adding the row to the parent here; the list adds it itself.
            convertView = LayoutInflater.from(getContext()).inflate(layoutId, parent, false);
            holder = new ViewHolder();
            holder.imageView = convertView.findViewById(R.id.menu_item_image);
            holder.textView = convertView.findViewById(R.id.menu_item_text);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }
        ListMenu.Item item = getItem(position);
        holder.imageView.setImageResource(item.listItemImage);
        // setText with an int resolves the string id in the view's context, so the text follows
        // the current language.
        holder.textView.setText(item.listItemText);

        return convertView;
    }

    /**
     * Caches the two child views of one inflated row.
     */
    static class ViewHolder {
        ImageView imageView;
        TextView textView;
    }
}
