/*
 * Part of the stand-in for the image picker library (com.esafirm.imagepicker): lets the camera
 * app write its picture into a file of this app, through a content:// address (file:// addresses
 * may not be handed to other apps). Serves the files of the folder DIRECTORY in the app's files
 * folder, by file name. Declared in the manifest, not exported, with grantUriPermissions; the
 * camera module grants the camera app access to the one address it hands out.
 */
package com.esafirm.imagepicker.helper;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public class ImagePickerFileProvider extends ContentProvider {

    public static final String DIRECTORY = "imagepicker";

    /**
     * The authority the manifest must declare for this provider: the app's package name and
     * ".imagepicker.provider".
     */
    public static String getAuthority(Context context) {
        return context.getPackageName() + ".imagepicker.provider";
    }

    public static File getDirectory(Context context) {
        return new File(context.getFilesDir(), DIRECTORY);
    }

    public static Uri getUriForFile(Context context, File file) {
        return new Uri.Builder().scheme("content").authority(getAuthority(context))
                .appendPath(file.getName()).build();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * A mode with "w" opens the file for writing, making it or emptying it first ("rw" also
     * reads); any other mode opens it for reading.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = new File(getDirectory(getContext()), uri.getLastPathSegment());
        int fileMode;
        if (mode.contains("w")) {
            fileMode = (mode.contains("r") ? ParcelFileDescriptor.MODE_READ_WRITE : ParcelFileDescriptor.MODE_WRITE_ONLY)
                    | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE;
        } else {
            fileMode = ParcelFileDescriptor.MODE_READ_ONLY;
        }
        return ParcelFileDescriptor.open(file, fileMode);
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
