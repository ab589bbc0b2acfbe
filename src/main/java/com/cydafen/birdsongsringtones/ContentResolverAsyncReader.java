/*
 * Completed AsyncQueryHandler queries arrive in onQueryComplete, which passes the token, cookie
 * and cursor to the listener if it still exists; that listener then owns the cursor.
 */
package com.cydafen.birdsongsringtones;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;

import java.lang.ref.WeakReference;

// Runs ContentResolver queries off the main thread and passes the results
// to a weakly referenced listener.
public class ContentResolverAsyncReader extends AsyncQueryHandler
{
private WeakReference<AsyncQueryListener> listenerRef;

/**
 * With this constructor, setQueryListener must be called before any query completes, because
 * onQueryComplete reads listenerRef.
 */
public ContentResolverAsyncReader(ContentResolver cr)
{
super(cr);
}

public ContentResolverAsyncReader(ContentResolver cr, AsyncQueryListener listener)
{
super(cr);
listenerRef = new WeakReference<>(listener);
}

@Override
protected void onQueryComplete(int token, Object cookie, Cursor cursor)
{
AsyncQueryListener listener;
// If the listener has been collected, the cursor is closed here, since nothing else will receive
// it.
if ((listener = listenerRef.get()) != null) {
listener.onQueryComplete(token, cookie, cursor);
} else {
if (cursor != null) cursor.close();
}
}

public void setQueryListener(AsyncQueryListener listener)
{
listenerRef = new WeakReference<>(listener);
}

public interface AsyncQueryListener
{
public void onQueryComplete(int token, Object cookie, Cursor c);
}
}
