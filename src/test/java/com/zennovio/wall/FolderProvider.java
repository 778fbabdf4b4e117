/*
 * Lets Robolectric tests serve real files through DocumentsContract uris. Each document id is an
 * absolute path, so every call turns its uri straight back into a File. query answers both a
 * folder's children listing and a single-document lookup, getType and openFile serve one file, and
 * every write call is refused. install must run before any resolver call on this authority.
 */
package com.zennovio.wall;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;
import java.util.Arrays;

/**
 * Stands in for the system's documents provider: serves one folder of this machine through the
 * document and tree uris of DocumentsContract, its document ids being the files' paths.
 */
public class FolderProvider extends ContentProvider {
    public static final String AUTHORITY = "com.zennovio.wall.documents";

    /** Installs the provider and returns the tree uri that a folder picker would give. */
    public static Uri install(File folder) {
        Robolectric.setupContentProvider(FolderProvider.class, AUTHORITY);
        // The folder's absolute path becomes the tree's document id, which readMedia later passes
        // back through getTreeDocumentId.
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, folder.getAbsolutePath());
    }

    /** The uri that a file picker would give for this file. */
    public static Uri document(File file) {
        return DocumentsContract.buildDocumentUri(AUTHORITY, file.getAbsolutePath());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        File file = new File(DocumentsContract.getDocumentId(uri));
        // A children uri ends in "children" and lists the folder's entries; any other uri
        // describes just the one file.
        File[] files = "children".equals(uri.getLastPathSegment()) ? file.listFiles() : new File[]{file};
        // Sorting by path gives a deterministic row order, so lists built from it compare equal
        // across reads.
        Arrays.sort(files);
        for (File each : files) {
            // A MatrixCursor keeps only the columns in the projection, so a caller that asks for
            // the id alone gets only ids.
            cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, each.getAbsolutePath())
                    .add(Document.COLUMN_MIME_TYPE, type(each));
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return type(new File(DocumentsContract.getDocumentId(uri)));
    }

    private static String type(File file) {
        // mp4 is named explicitly; any other name is guessed by URLConnection, which can give
        // null.
        return file.isDirectory() ? Document.MIME_TYPE_DIR
                : file.getName().endsWith(".mp4") ? "video/mp4" : URLConnection.guessContentTypeFromName(file.getName());
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // parseMode turns "r", "w" or "rw" into flags. "w" also creates the file, which the save
        // test relies on, since its target does not exist yet.
        return ParcelFileDescriptor.open(new File(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
