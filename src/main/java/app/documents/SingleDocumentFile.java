/*
 * Document handle for one content URI that forwards its parent to the base constructor and answers
 * the directory test through DocumentUtils's MIME-type query.
 */
package app.documents;

import android.content.Context;
import android.net.Uri;

public class SingleDocumentFile extends DocumentFile {
    public Context context;
    public Uri uri;

    public SingleDocumentFile(DocumentFile parent, Context context, Uri uri) {
        super(parent);
        this.context = context;
        this.uri = uri;
    }

    @Override
    public boolean isDirectory() {
        return DocumentUtils.isDirectory(this.context, this.uri);
    }

    /**
     * Same behaviour as DocumentUtils.closeQuietly: unchecked exceptions from close propagate,
     * checked ones are dropped.
     */
    public static void closeQuietly(AutoCloseable cursor) {
        if (cursor != null) {
            try {
                cursor.close();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public Uri getUri() {
        return this.uri;
    }
}
