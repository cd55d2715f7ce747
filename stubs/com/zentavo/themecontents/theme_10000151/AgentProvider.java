package com.zentavo.themecontents.theme_10000151;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Stand-in for the theme agent app's theme provider, the authority of Theme's
 * THEME_PROVIDER_URI. insert on .../themes makes a new empty entry and returns .../themes/N;
 * openFile opens that entry's file in the mode asked. Like the agent's, it refuses a caller
 * without the permission Manifest.permission.THEME.
 */
public class AgentProvider extends ContentProvider {
    private int mEntries = 0;

    @Override
    public boolean onCreate() {
        return true;
    }

    private File entry(String name) {
        getContext().enforceCallingOrSelfPermission(Manifest.permission.THEME, "theme provider");
        return new File(getContext().getDir("themes", Context.MODE_PRIVATE), name);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String name = String.valueOf(++mEntries);
        try {
            entry(name).createNewFile();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Uri.withAppendedPath(uri, name);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(entry(uri.getLastPathSegment()), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
