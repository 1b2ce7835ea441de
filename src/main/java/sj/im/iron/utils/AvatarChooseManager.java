/*
 * Holds the avatar steps the screens share. getPath turns whatever Uri the gallery returns into a
 * readable file path. cropRawPhoto and cropRawGroupPhoto wrap a picture Uri in a crop request
 * whose square result goes to a fixed file name. getPath first asks resolvePath, which chooses a
 * lookup by document authority or Uri scheme and usually ends in getDataColumn's _data query. For
 * content Uris it then falls back to copyToCache. No state is kept between calls.
 */
package sj.im.iron.utils;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import sj.im.iron.config.AppConfig;

/**
 * 头像选择: the callers start the camera (request code 0xa1) and the album themselves; this class
 * turns an album Uri into a file path and builds the crop Intent they start with 0xa2. The crop
 * writes into the external cache dir, where the callers read the result.
 */
public class AvatarChooseManager {

    /**
     * Fixed name, so each new group crop overwrites the previous result.
     */
    private static final String GROUP_PHOTO = "create_group.jpg";
    /**
     * Edge length in pixels of the square crop output, passed as both outputX and outputY.
     */
    private static final int OUTPUT_SIZE = 300;

    /**
     * 裁剪用户头像, result in getExternalCacheDir()/user_photo.jpg
     */
    public static Intent cropRawPhoto(Uri uri, Activity activity) {
        return crop(uri, activity, AppConfig.USER_PHOTO);
    }

    /**
     * 裁剪群头像, result in getExternalCacheDir()/create_group.jpg
     */
    public static Intent cropRawGroupPhoto(Uri uri, Activity activity) {
        return crop(uri, activity, GROUP_PHOTO);
    }

    private static Intent crop(Uri uri, Activity activity, String fileName) {
        // The result path is fixed per file name, so callers can find it without data coming back
        // in the result Intent.
        File out = new File(activity.getExternalCacheDir(), fileName);
        Intent intent = new Intent("com.android.camera.action.CROP");
        // The input may be a FileProvider content Uri, so the crop app needs the grants.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.setDataAndType(uri, "image/*");
        // These extras are read by the receiving crop app. aspectX and aspectY of 1 keep the
        // selection square.
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", OUTPUT_SIZE);
        intent.putExtra("outputY", OUTPUT_SIZE);
        intent.putExtra("scale", true);
        // With return-data false, no bitmap comes back in the result; the picture is only written
        // to EXTRA_OUTPUT.
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(out));
        intent.putExtra("outputFormat", "JPEG");
        intent.putExtra("noFaceDetection", true);
        return intent;
    }

    /**
     * 由相册返回的 Uri 取得文件路径 (document, content and file Uris); a content Uri with no file
     * behind it is copied to a cache file first. null only when nothing can be read.
     */
    public static String getPath(Context context, Uri uri) {
        // Null input returns null at once; resolvePath and copyToCache never see a null Uri.
        if (uri == null) {
            return null;
        }
        // resolvePath returns null when it finds no path, which allows the copy fallback below.
        String path = resolvePath(context, uri);
        if (path == null && "content".equalsIgnoreCase(uri.getScheme())) {
            // No file behind the Uri (or no _data column): copy the picture into the external
            // cache dir, which the callers' FileProvider can share with the crop app.
            path = copyToCache(context, uri);
        }
        return path;
    }

    private static String resolvePath(Context context, Uri uri) {
        // Document Uris from the system picker are handled by authority. An unknown authority
        // falls through to the final return null, not to the content branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            String authority = uri.getAuthority();
            if ("com.android.externalstorage.documents".equals(authority)) {
                String[] split = docId.split(":");
                // Example: docId "primary:DCIM/a.jpg" becomes the external storage directory plus
                // "/DCIM/a.jpg". Other volumes, or an id without a colon, return null.
                if ("primary".equalsIgnoreCase(split[0]) && split.length > 1) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            } else if ("com.android.providers.downloads.documents".equals(authority)) {
                if (docId.startsWith("raw:")) {
                    // A "raw:" id already holds the file path after its four-character prefix.
                    return docId.substring(4);
                }
                try {
                    // Numeric download ids are looked up in the public downloads table.
                    Uri contentUri = ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId));
                    return getDataColumn(context, contentUri, null, null);
                } catch (NumberFormatException e) {
                    // A non-numeric id ends here with null; getPath then copies the file, since
                    // the Uri's scheme is content.
                    return null;
                }
            } else if ("com.android.providers.media.documents".equals(authority)) {
                String[] split = docId.split(":");
                Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                if ("video".equals(split[0])) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(split[0])) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                // Example: "image:42" queries the images table for _id 42. Without a colon, the
                // whole id is used as the _id.
                return getDataColumn(context, contentUri, "_id=?", new String[]{split.length > 1 ? split[1] : split[0]});
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            // A plain content Uri may still expose a _data column; if not, getDataColumn returns
            // null.
            return getDataColumn(context, uri, null, null);
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            // A file Uri already carries the path.
            return uri.getPath();
        }
        return null;
    }

    private static String copyToCache(Context context, Uri uri) {
        // The timestamp keeps names distinct, so earlier copies are not overwritten.
        File out = new File(context.getExternalCacheDir(), "pick_" + System.currentTimeMillis() + ".jpg");
        InputStream in = null;
        OutputStream os = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            // openInputStream can return null, and then no file is written.
            if (in == null) {
                return null;
            }
            os = new FileOutputStream(out);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                os.write(buf, 0, n);
            }
            // Returned only after every byte has been copied.
            return out.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including a missing external cache dir, yields null. The finally block
            // still closes both streams.
            return null;
        } finally {
            closeQuietly(in);
            closeQuietly(os);
        }
    }

    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Returns the first row's _data value, or null when the query yields no cursor, no rows or
     * throws.
     */
    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        String column = MediaStore.MediaColumns.DATA;
        Cursor cursor = null;
        try {
            // The projection asks only for _data, and selection and selectionArgs are passed
            // through unchanged.
            cursor = context.getContentResolver().query(uri, new String[]{column}, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                // getColumnIndexOrThrow throws if the provider lacks the column; the catch below
                // turns that into null.
                return cursor.getString(cursor.getColumnIndexOrThrow(column));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
