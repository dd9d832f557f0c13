package com.iflytek.hydra.framework.utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.List;

public class UriUtil {
    /** A cross URL names a local file for the page: hydra-file:///sdcard/a.png. */
    private static final String CROSS_PREFIX = "hydra-file://";
    private static final String FILE_PREFIX = "file://";
    private static final String ASSET_PREFIX = "file:///android_asset/";
    private static final String EXTERNAL_DOCUMENTS = "com.android.externalstorage.documents";
    private static final String DOWNLOAD_DOCUMENTS = "com.android.providers.downloads.documents";
    private static final String MEDIA_DOCUMENTS = "com.android.providers.media.documents";

    /**
     * Holds the opened stream together with the MIME type guessed from the URL, and the caller
     * owns and closes the stream.
     */
    public static class OpenForReadResult {
        public String mimeType;
        public InputStream inputStream;
    }

    /** The file URL of a cross URL; any other URL as it is. */
    public static String fromCrossURL(String url) {
        if (url != null && url.startsWith(CROSS_PREFIX)) {
            return FILE_PREFIX + url.substring(CROSS_PREFIX.length());
        }
        return url;
    }

    /** The file path of a cross URL or file URL; any other text as it is. */
    public static String toNativeString(String url) {
        String file = fromCrossURL(url);
        if (file != null && file.startsWith(FILE_PREFIX)) {
            return Uri.parse(file).getPath();
        }
        return file;
    }

    /** Opens a file URL, or an asset by its file:///android_asset/ URL. */
    public static OpenForReadResult openForRead(Context context, String url) throws IOException {
        OpenForReadResult result = new OpenForReadResult();
        // The MIME type comes from the name's extension alone and is null when the extension is
        // unknown, because the content is never inspected.
        result.mimeType = URLConnection.guessContentTypeFromName(url);
        if (url.startsWith(ASSET_PREFIX)) {
            result.inputStream = context.getAssets().open(url.substring(ASSET_PREFIX.length()));
        } else if (url.startsWith(FILE_PREFIX)) {
            // The prefix is cut off without decoding, so a percent-escaped name is opened
            // literally.
            result.inputStream = new FileInputStream(url.substring(FILE_PREFIX.length()));
        } else {
            throw new IOException("Cannot open " + url);
        }
        return result;
    }

    /**
     * The file path behind a URI that a picker gave: a file URI; a document of the external
     * storage, downloads or media providers; any other content URI whose provider has a _data
     * column. null when there is none.
     */
    public static String getImageAbsolutePath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        String authority = uri.getAuthority();
        List<String> segments = uri.getPathSegments();
        // A document URI has exactly two segments, document and the id, and the id is split once
        // at its first colon: primary:DCIM/a.jpg gives primary and DCIM/a.jpg.
        if (segments.size() == 2 && "document".equals(segments.get(0))) {
            String id = DocumentsContract.getDocumentId(uri);
            String[] split = id.split(":", 2);
            if (EXTERNAL_DOCUMENTS.equals(authority)) {
                // Only the primary volume is resolved, and any other volume id returns null
                // without trying the content query.
                return "primary".equalsIgnoreCase(split[0]) && split.length == 2
                        ? Environment.getExternalStorageDirectory() + "/" + split[1] : null;
            } else if (DOWNLOAD_DOCUMENTS.equals(authority)) {
                // A raw: id already carries the path, e.g. raw:/storage/emulated/0/Download/a.pdf,
                // and an all-digit id is a row of the public downloads table. Any other id falls
                // through to the generic query at the end.
                if (id.startsWith("raw:")) {
                    return id.substring(4);
                } else if (TextUtils.isDigitsOnly(id)) {
                    return getDataColumn(context, ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(id)), null, null);
                }
            } else if (MEDIA_DOCUMENTS.equals(authority) && split.length == 2) {
                // The type before the colon picks the MediaStore table, with the files table for
                // any other type, and the part after the colon is the row _ID: image:42 queries
                // the images table for _id 42.
                Uri contentUri = "image".equals(split[0]) ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        : "video".equals(split[0]) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        : "audio".equals(split[0]) ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                        : MediaStore.Files.getContentUri("external");
                return getDataColumn(context, contentUri, MediaStore.MediaColumns._ID + "=?", new String[]{split[1]});
            }
        }
        // Non-document content URIs, and document ids no branch above resolved, are asked for
        // _data directly, while any other scheme gives null.
        return "content".equalsIgnoreCase(uri.getScheme()) ? getDataColumn(context, uri, null, null) : null;
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            // Only the _data column is projected and only the first row is read, so a null cursor,
            // an empty result or a runtime exception during the query all give null.
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, selection, selectionArgs, null);
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Closing in finally releases the cursor after the return value is computed and also
            // after a caught exception.
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
