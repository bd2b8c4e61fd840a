/*
 * Exposes bundled assets to other apps through a content uri whose path, minus its leading slash,
 * is the asset path. openAssetFile returns a descriptor from AssetManager.openFd, and getType maps
 * the file extension to a MIME type. The table operations return null or 0 and change nothing, so
 * the provider can only be read.
 */
package com.ixvelia.ringtonewallpaperfreefire;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Serves the app's assets read-only to other apps: the uri's path is the asset path, as in
 * content://com.ixvelia.ringtonewallpaperfreefire.provider.FileAssetProvider/Gallery192750/.../photo1.jpg
 */
public class FileAssetProvider extends ContentProvider
{
    @Override
    public boolean onCreate()
    {
        return true;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException
    {
        try
        {
            // openFd works only for assets stored uncompressed; any IOException is rethrown as
            // FileNotFoundException carrying the uri.
            return getContext().getAssets().openFd(assetPath(uri));
        }
        catch (IOException e)
        {
            throw new FileNotFoundException(uri.toString());
        }
    }

    @Override
    public String getType(Uri uri)
    {
        String path = assetPath(uri);
        // Takes the lowercased text after the last dot: ".../photo1.JPG" gives "jpg" and so
        // "image/jpeg". A path without a dot passes the whole path, and an unknown extension gives
        // null.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                path.substring(path.lastIndexOf('.') + 1).toLowerCase());
    }

    private static String assetPath(Uri uri)
    {
        return uri.getPath().substring(1);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        return 0;
    }
}
