package uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Turns a picked image Uri into a file path: a file Uri gives its path, a content Uri the media
 * store's data column. Returns null when no path is known.
 */
public class UriToUrl {

    /**
     * A null Uri or a null scheme returns null, because equalsIgnoreCase(null) is false.
     */
    public static String get(Context context, Uri uri) {
        if (uri == null)
            return null;

        if ("file".equalsIgnoreCase(uri.getScheme()))
            return uri.getPath();

        if ("content".equalsIgnoreCase(uri.getScheme())) {
            Cursor cursor = null;
            try {
                String[] proj = new String[]{MediaStore.Images.Media.DATA};
                // Any failure, such as a denied permission, ends in null.
                cursor = context.getContentResolver().query(uri, proj, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    // A provider without the data column gives -1 here, and the result is null.
                    if (index >= 0)
                        return cursor.getString(index);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }

        return null;
    }
}
