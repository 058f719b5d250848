// Stand-in for the support library's tree document file: a document of a tree Uri, reached
// through DocumentsContract and the ContentResolver.
package android.support.v4.provider;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

public class DocumentFile {
    private final Context context;
    private Uri uri;

    private DocumentFile(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    public static DocumentFile fromTreeUri(Context context, Uri treeUri) {
        return new DocumentFile(context, DocumentsContract.buildDocumentUriUsingTree(treeUri,
                DocumentsContract.getTreeDocumentId(treeUri)));
    }

    public Uri getUri() {
        return uri;
    }

    public DocumentFile createFile(String mimeType, String name) {
        try {
            Uri created = DocumentsContract.createDocument(context.getContentResolver(), uri, mimeType, name);
            return created == null ? null : new DocumentFile(context, created);
        } catch (Exception e) {
            return null;
        }
    }

    public DocumentFile createDirectory(String name) {
        return createFile(Document.MIME_TYPE_DIR, name);
    }

    public String getName() {
        return query(Document.COLUMN_DISPLAY_NAME);
    }

    /** The child with this display name, or null. */
    public DocumentFile findFile(String name) {
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(uri, DocumentsContract.getDocumentId(uri));
        try (Cursor c = context.getContentResolver().query(children,
                new String[] {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME}, null, null)) {
            while (c != null && c.moveToNext()) {
                if (name.equals(c.getString(1))) {
                    return new DocumentFile(context, DocumentsContract.buildDocumentUriUsingTree(uri, c.getString(0)));
                }
            }
        } catch (Exception e) {
            // an unreadable folder has no such child
        }
        return null;
    }

    public boolean isDirectory() {
        return Document.MIME_TYPE_DIR.equals(query(Document.COLUMN_MIME_TYPE));
    }

    /** Renames the document; on success this object points at the renamed one. */
    public boolean renameTo(String name) {
        try {
            Uri renamed = DocumentsContract.renameDocument(context.getContentResolver(), uri, name);
            if (renamed != null) {
                uri = renamed;
                return true;
            }
        } catch (Exception e) {
            // the name is taken or the document is gone
        }
        return false;
    }

    public boolean isFile() {
        String mime = query(Document.COLUMN_MIME_TYPE);
        return mime != null && !mime.isEmpty() && !Document.MIME_TYPE_DIR.equals(mime);
    }

    /**
     * The support library's DocumentFile first returns false unless the caller holds write
     * permission on the Uri, and it also treats FLAG_SUPPORTS_DELETE as writable. This stub checks
     * only the MIME type and the create or write flag.
     */
    public boolean canWrite() {
        String mime = query(Document.COLUMN_MIME_TYPE);
        String flagText = query(Document.COLUMN_FLAGS);
        if (mime == null || mime.isEmpty() || flagText == null) {
            return false;
        }
        int flags = Integer.parseInt(flagText);
        if (Document.MIME_TYPE_DIR.equals(mime)) {
            return (flags & Document.FLAG_DIR_SUPPORTS_CREATE) != 0;
        }
        return (flags & Document.FLAG_SUPPORTS_WRITE) != 0;
    }

    public boolean delete() {
        try {
            return DocumentsContract.deleteDocument(context.getContentResolver(), uri);
        } catch (Exception e) {
            return false;
        }
    }

    public boolean exists() {
        return query(Document.COLUMN_DOCUMENT_ID) != null;
    }

    private String query(String column) {
        try (Cursor c = context.getContentResolver().query(uri, new String[] {column}, null, null)) {
            if (c != null && c.moveToFirst() && !c.isNull(0)) {
                return c.getString(0);
            }
        } catch (Exception e) {
            // a document that is gone has no values
        }
        return null;
    }
}
