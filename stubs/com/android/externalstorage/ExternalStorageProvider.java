// Stand-in for the device's storage document provider (authority
// com.android.externalstorage.documents): it serves the removable volume's folder as a document
// tree whose ids are "card:" plus the path below the card.
package com.android.externalstorage;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ExternalStorageProvider extends DocumentsProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";
    public static final String ROOT_ID = "card:";
    private static final String[] DOCUMENT_COLUMNS = {Document.COLUMN_DOCUMENT_ID,
            Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS,
            Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED};

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * The device's provider serves primary storage and every mounted volume as separate roots.
     * This stub serves only the first removable volume that has a directory, and without one every
     * call fails with FileNotFoundException.
     */
    private File card() throws FileNotFoundException {
        for (StorageVolume volume : getContext().getSystemService(StorageManager.class).getStorageVolumes()) {
            if (volume.isRemovable() && volume.getDirectory() != null) {
                return volume.getDirectory();
            }
        }
        throw new FileNotFoundException("no card");
    }

    private File fileOf(String documentId) throws FileNotFoundException {
        if (!documentId.startsWith(ROOT_ID)) {
            throw new FileNotFoundException(documentId);
        }
        File file = new File(card(), documentId.substring(ROOT_ID.length()));
        if (!file.exists()) {
            throw new FileNotFoundException(documentId);
        }
        return file;
    }

    private String idOf(File file) throws FileNotFoundException {
        String path = file.getAbsolutePath().substring(card().getAbsolutePath().length());
        return ROOT_ID + (path.startsWith("/") ? path.substring(1) : path);
    }

    private void addRow(MatrixCursor cursor, File file) throws FileNotFoundException {
        String mime = Document.MIME_TYPE_DIR;
        int flags = 0;
        if (file.isDirectory()) {
            if (file.canWrite()) flags = Document.FLAG_DIR_SUPPORTS_CREATE | Document.FLAG_SUPPORTS_DELETE | Document.FLAG_SUPPORTS_RENAME;
        } else {
            String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
            mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
            if (mime == null) mime = "application/octet-stream";
            if (file.canWrite()) flags = Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE | Document.FLAG_SUPPORTS_RENAME;
        }
        cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, idOf(file))
                .add(Document.COLUMN_DISPLAY_NAME, file.getName())
                .add(Document.COLUMN_MIME_TYPE, mime)
                .add(Document.COLUMN_FLAGS, flags)
                .add(Document.COLUMN_SIZE, file.length())
                .add(Document.COLUMN_LAST_MODIFIED, file.lastModified());
    }

    @Override
    public Cursor queryRoots(String[] projection) throws FileNotFoundException {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection
                : new String[] {Root.COLUMN_ROOT_ID, Root.COLUMN_DOCUMENT_ID, Root.COLUMN_TITLE, Root.COLUMN_FLAGS});
        // The device's provider gives roots more flags, such as FLAG_LOCAL_ONLY, and more columns,
        // such as available bytes. This stub gives one root with only FLAG_SUPPORTS_CREATE.
        cursor.newRow().add(Root.COLUMN_ROOT_ID, "card").add(Root.COLUMN_DOCUMENT_ID, ROOT_ID)
                .add(Root.COLUMN_TITLE, card().getName()).add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_CREATE);
        return cursor;
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
        addRow(cursor, fileOf(documentId));
        return cursor;
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder)
            throws FileNotFoundException {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
        File[] children = fileOf(parentDocumentId).listFiles();
        if (children != null) {
            for (File child : children) {
                addRow(cursor, child);
            }
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileOf(documentId), ParcelFileDescriptor.parseMode(mode));
    }

    /** A name that is taken gets " (1)", " (2)", ... before its extension. */
    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName)
            throws FileNotFoundException {
        File parent = fileOf(parentDocumentId);
        int dot = displayName.lastIndexOf('.');
        boolean directory = Document.MIME_TYPE_DIR.equals(mimeType);
        String base = dot > 0 && !directory ? displayName.substring(0, dot) : displayName;
        String extension = dot > 0 && !directory ? displayName.substring(dot) : "";
        File file = new File(parent, displayName);
        for (int i = 1; file.exists(); i++) {
            file = new File(parent, base + " (" + i + ")" + extension);
        }
        try {
            if (!(directory ? file.mkdir() : file.createNewFile())) {
                throw new IllegalStateException("cannot create " + file);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return idOf(file);
    }

    @Override
    public String renameDocument(String documentId, String displayName) throws FileNotFoundException {
        File file = fileOf(documentId);
        File renamed = new File(file.getParentFile(), displayName);
        if (renamed.exists() || !file.renameTo(renamed)) {
            throw new IllegalStateException("cannot rename to " + displayName);
        }
        return idOf(renamed);
    }

    @Override
    public void deleteDocument(String documentId) throws FileNotFoundException {
        if (!delete(fileOf(documentId))) {
            throw new IllegalStateException("cannot delete " + documentId);
        }
    }

    private static boolean delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return file.delete();
    }

    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId) {
        return documentId.startsWith(parentDocumentId.endsWith(":") || parentDocumentId.endsWith("/")
                ? parentDocumentId : parentDocumentId + "/");
    }
}
