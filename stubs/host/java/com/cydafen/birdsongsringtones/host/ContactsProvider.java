/*
 * Stand-in for the Android system's contacts provider (authority "com.android.contacts"), which
 * serves ContactsContract on a device and which Robolectric does not have. The start and the tests
 * register it with Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts")
 * and add contacts through insert. It keeps only what the app touches: each contact's id, lookup
 * key, display name and custom ringtone.
 */
package com.cydafen.birdsongsringtones.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;

import java.util.UUID;

/**
 * The device's provider refuses inserts on the contacts URI because it builds contacts from raw
 * contacts; here the tests add contacts directly through insert.
 */
public class ContactsProvider extends ContentProvider {
    private static final String TABLE = "contacts";
    private static final int CONTACTS = 1;
    private static final int CONTACTS_ID = 2;
    private static final int CONTACTS_LOOKUP = 3;
    private static final int CONTACTS_LOOKUP_ID = 4;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/#", CONTACTS_ID);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/lookup/*", CONTACTS_LOOKUP);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/lookup/*/#", CONTACTS_LOOKUP_ID);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "contacts2.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Only these four columns exist, so a projection or selection that names another
                // ContactsContract column, such as HAS_PHONE_NUMBER or PHOTO_URI, fails with an
                // SQLite error instead of returning a value as it would on a device.
                db.execSQL("CREATE TABLE " + TABLE + " (" + Contacts._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + Contacts.LOOKUP_KEY + " TEXT UNIQUE, " + Contacts.DISPLAY_NAME + " TEXT, "
                        + Contacts.CUSTOM_RINGTONE + " TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                db.execSQL("DROP TABLE IF EXISTS " + TABLE);
                onCreate(db);
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] args = whereArgs(uri, selectionArgs);
        return helper.getReadableDatabase().query(TABLE, projection, where(uri, selection), args, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return match(uri) == CONTACTS ? Contacts.CONTENT_TYPE : Contacts.CONTENT_ITEM_TYPE;
    }

    /** Adds a contact; one without a lookup key gets a new one, as the real provider makes its own. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (match(uri) != CONTACTS) throw new IllegalArgumentException("Unknown URI " + uri);
        ContentValues row = new ContentValues(values);
        if (row.getAsString(Contacts.LOOKUP_KEY) == null)
            row.put(Contacts.LOOKUP_KEY, UUID.randomUUID().toString());
        long id = helper.getWritableDatabase().insert(TABLE, null, row);
        return id == -1 ? null : ContentUris.withAppendedId(Contacts.CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update(TABLE, values, where(uri, selection), whereArgs(uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().delete(TABLE, where(uri, selection), whereArgs(uri, selectionArgs));
    }

    private static int match(Uri uri) {
        int code = MATCHER.match(uri);
        if (code == UriMatcher.NO_MATCH) throw new IllegalArgumentException("Unknown URI " + uri);
        return code;
    }

    /**
     * The caller's selection, limited to the contact the URI names. A lookup URI finds its contact
     * by the key alone: the key stays valid when the id it carries is out of date.
     */
    private static String where(Uri uri, String selection) {
        String key;
        switch (match(uri)) {
            case CONTACTS_ID: key = Contacts._ID; break;
            case CONTACTS_LOOKUP:
            case CONTACTS_LOOKUP_ID: key = Contacts.LOOKUP_KEY; break;
            default: return selection;
        }
        return key + "=?" + (selection == null || selection.isEmpty() ? "" : " AND (" + selection + ")");
    }

    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        String value;
        switch (match(uri)) {
            case CONTACTS_ID: value = uri.getLastPathSegment(); break;
            case CONTACTS_LOOKUP:
            // The key is compared exactly as stored, whereas the device's provider decodes a
            // lookup key and can match a merged contact through any of its parts.
            case CONTACTS_LOOKUP_ID: value = uri.getPathSegments().get(2); break;
            default: return selectionArgs;
        }
        int extra = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[1 + extra];
        args[0] = value;
        if (extra > 0) System.arraycopy(selectionArgs, 0, args, 1, extra);
        return args;
    }
}
