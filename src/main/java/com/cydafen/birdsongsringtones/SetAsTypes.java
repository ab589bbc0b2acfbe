/*
 * Builds the four set-as choices once, pairing each type number with its text resolved in the
 * given context's language.
 */
package com.cydafen.birdsongsringtones;

import android.content.Context;

/**
 * The set-as choices in the order of the row's ringtone panel: 0 ringtone, 1 contact, 2 SMS or
 * notification, 3 alarm. listItemType is ImagesActivity's setAsType: RingtoneManager numbering
 * (1 ringtone, 2 notification, 4 alarm) plus 3 for a contact ringtone.
 */
public class SetAsTypes {

    public static class Item {
        public int listItemType;
        public String listItemText;

        Item(int listItemType, String listItemText) {
            this.listItemType = listItemType;
            this.listItemText = listItemText;
        }
    }

    public Item[] setAsTypesArray;

    public SetAsTypes(Context context) {
        // The panel order is not numeric: index 1 holds type 3 and index 2 holds type 2, so
        // entries must be looked up by index, not by type number.
        setAsTypesArray = new Item[] {
                new Item(1, context.getString(R.string.typeRingtone)),
                new Item(3, context.getString(R.string.typeContact)),
                new Item(2, context.getString(R.string.typeNotification)),
                new Item(4, context.getString(R.string.typeAlarm))
        };
    }
}
