package com.valmedor.docrworks;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Stand-in for the system's path from ContentResolver.query to a provider: as on a phone, the
 * query reaches the provider in its Bundle form, the only one a DocumentsProvider answers.
 * (Robolectric hands the provider the older form.)
 */
@Implements(ContentResolver.class)
public class ShadowSystemContentResolver extends ShadowContentResolver {
    @Implementation
    protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        ContentProvider provider = getProvider(uri);
        return provider == null ? super.query(uri, projection, selection, selectionArgs, sortOrder)
            : provider.query(uri, projection, ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), null);
    }
}
