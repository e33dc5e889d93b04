package com.evbevia.etmusicplayer.tagging;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * The file behind an image the user picked: a file uri, a document of the storage or media
 * providers, or any uri whose provider gives a _data column.
 */
public class UriPathResolver {

    public static String getPath(Context context, Uri uri) {
        // A file uri already holds the path.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (DocumentsContract.isDocumentUri(context, uri)) {
            // Document ids have the form type:rest; for example, primary:Music/a.jpg splits into
            // primary and Music/a.jpg.
            String[] split = DocumentsContract.getDocumentId(uri).split(":");
            if ("com.android.externalstorage.documents".equals(uri.getAuthority()) && "primary".equals(split[0])) {
                // Only the primary volume is mapped, onto the external storage directory.
                // Documents on other volumes fall through to null.
                return Environment.getExternalStorageDirectory() + "/" + split[1];
            }
            if ("com.android.providers.media.documents".equals(uri.getAuthority()) && "image".equals(split[0])) {
                // For an image from the media provider, the part after the colon is its id in the
                // images table, whose _data column holds the path.
                return dataColumn(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_id = ?", new String[]{split[1]});
            }
            return null;
        }
        // Any other uri is queried directly and yields a path only if its provider answers with a
        // _data column.
        return dataColumn(context, uri, null, null);
    }

    private static String dataColumn(Context context, Uri uri, String selection, String[] args) {
        Cursor cursor = context.getContentResolver().query(uri, new String[]{"_data"}, selection, args, null);
        if (cursor == null) {
            return null;
        }
        // An empty result gives null.
        String path = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return path;
    }
}
