/*
 * Answers whether a content URI is a directory by reading its mime_type column through the content
 * resolver and comparing it with the document directory type; closeQuietly closes the cursor on
 * every exit.
 */
package app.documents;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

public class DocumentUtils {
    /**
     * Checked exceptions from close are dropped; unchecked ones are rethrown.
     */
    public static void closeQuietly(AutoCloseable cursor) {
        if (cursor != null) {
            try {
                cursor.close();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception unused) {
            }
        }
    }

    public static boolean isDirectory(Context context, Uri u) {
        String type = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(u, new String[] {"mime_type"}, null, null, null);
            // A null cursor throws here and, like any query error, is only logged, so the answer
            // is false.
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                type = cursor.getString(0);
            }
        } catch (Exception e) {
            Log.w("DocumentFile", "Failed query: " + e);
        } catch (Throwable th) {
            closeQuietly(cursor);
            throw th;
        }
        closeQuietly(cursor);
        return "vnd.android.document/directory".equals(type);
    }
}
