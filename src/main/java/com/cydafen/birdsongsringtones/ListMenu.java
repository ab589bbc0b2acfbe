/*
 * Builds the fixed list of main-menu entries, each pairing an icon drawable id with a text string
 * id, in the order they are shown. Entries can then be dropped by icon, so a caller that wants a
 * shorter menu removes them before building the MenuListAdapter from this list.
 */
package com.cydafen.birdsongsringtones;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The entries of the main menu. ImagesActivity dispatches a click by the entry's icon, so each
 * icon is used by one entry only.
 */
public class ListMenu {

    /**
     * One menu row; both fields are resource ids, not resolved images or strings.
     */
    public static class Item {
        public int listItemImage;
        public int listItemText;

        Item(int listItemImage, int listItemText) {
            this.listItemImage = listItemImage;
            this.listItemText = listItemText;
        }
    }

    public ArrayList<Item> menuListArray = new ArrayList<>();

    /**
     * Texts stay resource ids here; the adapter resolves them in the context it inflates with.
     */
    public ListMenu(Context context) {
        menuListArray.add(new Item(R.drawable.menu_buttons_default, R.string.menu_remove_all));
        menuListArray.add(new Item(R.drawable.menu_buttons_flag, R.string.menu_language));
        menuListArray.add(new Item(R.drawable.menu_buttons_hand, R.string.menu_rate));
        menuListArray.add(new Item(R.drawable.menu_buttons_message, R.string.menu_report_error));
        menuListArray.add(new Item(R.drawable.menu_buttons_more, R.string.menu_other_apps));
        menuListArray.add(new Item(R.drawable.menu_buttons_share, R.string.menu_share));
        menuListArray.add(new Item(R.drawable.menu_buttons_termofuse, R.string.menu_terms_of_use));
        menuListArray.add(new Item(R.drawable.menu_buttons_licenses, R.string.menu_licences));
        menuListArray.add(new Item(R.drawable.menu_buttons_sorting, R.string.menu_sorting));
    }

    /**
     * Removes every entry with the given icon; an icon not in the menu changes nothing.
     */
    public void removeItem(int imageResId) {
        // The iterator's own remove is used because removing through the list while looping over
        // it would throw ConcurrentModificationException.
        Iterator<Item> iterator = menuListArray.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().listItemImage == imageResId)
                iterator.remove();
        }
    }
}
