/*
 * Abstract handle for a document: subclasses supply its URI and directory test.
 */
package app.documents;

import android.net.Uri;

abstract public class DocumentFile {
    public DocumentFile(DocumentFile parent) {
    }

    public abstract boolean isDirectory();

    public abstract Uri getUri();
}
