/*
 * Document handle for one content URI; it passes null rather than its parent to the base and
 * answers the directory test through DocumentUtils's MIME-type query.
 */
package app.documents;

import android.content.Context;
import android.net.Uri;

public class RawDocumentFile extends DocumentFile{
    public Context context;
    public Uri uri;

    public RawDocumentFile(DocumentFile parent, Context context, Uri uri) {
        super(null);
        this.context = context;
        this.uri = uri;
    }

    @Override
    public boolean isDirectory() {
        return DocumentUtils.isDirectory(this.context, this.uri);
    }

    @Override
    public Uri getUri() {
        return this.uri;
    }
}
