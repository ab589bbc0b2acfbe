/*
 * Saves and loads the liked base positions as one comma-joined string in the shared app
 * preferences, so the two methods are inverses. For example, [3, 7, 3] is stored as "3,7,3" and is
 * read back in the same order, with the repeat kept.
 */
package com.cydafen.birdsongsringtones;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

/**
 * Keeps the base positions of liked sounds across runs, as one comma-joined string under
 * "likeList" in the app's preferences.
 */
public class LikeList {
    private static final String LIKE_LIST_KEY = "likeList";

    /**
     * Reads the preferences named BaseActivity.PREFERENCES_NAME through the application context,
     * which is the same file that Utilities and TermsAndPolicyAcceptance use.
     */
    private static SharedPreferences getPreferences(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences(BaseActivity.PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Stores the list in its order, repeats included. An empty list stores an empty string.
     */
    public static void storeLikeList(Context context, ArrayList<Integer> likeList) {
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < likeList.size(); i++) {
            if (i > 0)
                joined.append(',');
            joined.append(likeList.get(i));
        }
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a restore right after this already sees the new string.
        getPreferences(context).edit().putString(LIKE_LIST_KEY, joined.toString()).apply();
    }

    /**
     * Returns the stored positions, or an empty list when nothing was stored. Entries that are not
     * numbers are skipped.
     */
    public static ArrayList<Integer> restoreLikeList(Context context) {
        ArrayList<Integer> likeList = new ArrayList<>();
        String joined = getPreferences(context).getString(LIKE_LIST_KEY, "");
        // An empty stored string splits into one empty entry, which the isEmpty check skips, so
        // nothing stored gives an empty list.
        for (String entry : joined.split(",")) {
            String trimmed = entry.trim();
            if (trimmed.isEmpty())
                continue;
            try {
                // A value like "12x", or one beyond int range, throws and is only printed, so one
                // bad entry does not lose the others.
                likeList.add(Integer.parseInt(trimmed));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return likeList;
    }
}
