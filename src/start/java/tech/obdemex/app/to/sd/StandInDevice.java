// The stand-in device that the start and the tests run filestosdcard on, inside Robolectric:
// internal storage and a removable card in plain folders, with their sizes, the card's document
// provider, the storage permission and the system folder picker's answers.
package tech.obdemex.app.to.sd;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.android.externalstorage.ExternalStorageProvider;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.StorageVolumeBuilder;

/**
 * One per test or start: it points the environment and the storage shadows at two plain folders
 * and registers the card's document provider.
 */
public class StandInDevice {
    public static final long GIB = 1024L * 1024L * 1024L;

    public final File storage;
    public final File card;
    public ActivityController<filestosdcard> controller;
    public filestosdcard activity;

    /** With card null the device has no card. Sizes are in bytes. */
    public StandInDevice(File storage, File card, long cardTotal, long cardFree, boolean permission) {
        this.storage = storage;
        this.card = card;
        storage.mkdirs();
        Application app = RuntimeEnvironment.getApplication();
        StorageManager storageManager = app.getSystemService(StorageManager.class);
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        // The public folders (DCIM, Download, ...) are those of the storage, made when the app asks for them.
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath());
        // Emulated, as its volume below: the app's own files folder in it is then not taken for a card.
        ShadowEnvironment.setIsExternalStorageEmulated(true);
        UserHandle user = Process.myUserHandle();
        shadowOf(storageManager).addStorageVolume(new StorageVolumeBuilder("primary", storage, "Internal storage",
                user, "mounted").setIsPrimary(true).setIsEmulated(true).setIsRemovable(false).build());
        // Internal storage is always 32 GiB with 8 GiB free; only the card's sizes come from the
        // caller.
        registerStats(storage, 32 * GIB, 8 * GIB);
        if (card != null) {
            card.mkdirs();
            shadowOf(storageManager).addStorageVolume(new StorageVolumeBuilder("card", card, "SD card",
                    user, "mounted").setIsRemovable(true).setFsUuid("CARD-0001").build());
            registerStats(card, cardTotal, cardFree);
        }
        // The card tree from cardTree names this authority, so the provider has to be created
        // under it for the app's document calls to reach these folders.
        ProviderInfo info = new ProviderInfo();
        info.authority = ExternalStorageProvider.AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(ExternalStorageProvider.class).create(info);
        // Without it the app runs as if the storage permission was refused.
        if (permission) {
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // Background work runs in line, so each step is finished when it returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** A device on new folders under root, its card 16 GiB with half of it free. */
    public static StandInDevice under(File root, boolean card, boolean permission) {
        // The card is 16 GiB with 8 GiB free, so small test files always fit unless a test
        // registers other stats.
        return new StandInDevice(new File(root, "storage"), card ? new File(root, "card") : null,
                16 * GIB, 8 * GIB, permission);
    }

    /** Writes a file of so many zero bytes, with the folders it needs. */
    public static File write(File root, String path, int bytes) throws java.io.IOException {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        java.nio.file.Files.write(file.toPath(), new byte[bytes]);
        return file;
    }

    /**
     * Byte sizes become whole blocks, rounded down, and each block count must fit in an int.
     */
    private static void registerStats(File folder, long total, long free) {
        int block = ShadowStatFs.BLOCK_SIZE;
        // Free and available blocks are the same, so no space is reserved.
        ShadowStatFs.registerStats(folder, (int) (total / block), (int) (free / block), (int) (free / block));
    }

    /** Starts the app, closing the one started before; infoUrl, when given, is set before onCreate. */
    public filestosdcard start(String infoUrl) {
        // The earlier activity goes through pause, stop and destroy in that order, as on the
        // system, before a new one is built on the same folders.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        controller = Robolectric.buildActivity(filestosdcard.class);
        activity = controller.get();
        // get() gives the instance before any lifecycle call, so the field is in place when setup
        // runs onCreate.
        if (infoUrl != null) {
            activity.infoUrl = infoUrl;
        }
        controller.setup();
        // Runs what create, start and resume posted, so the first listing is on screen when this
        // returns.
        settle();
        return activity;
    }

    /** Runs what the main thread has waiting, delayed posts included. */
    public void settle() {
        // Moves the clock one second, so posts delayed by more than that stay waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    public static Uri cardTree() {
        return DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY, ExternalStorageProvider.ROOT_ID);
    }

    /** Answers the system folder picker (request 42) with a tree, or cancels it with null. */
    public void answerPicker(Uri tree) {
        // Takes the request off the started list, so each request is answered once; with none
        // started this fails.
        Intent picked = shadowOf(activity).getNextStartedActivityForResult().intent;
        if (tree == null) {
            shadowOf(activity).receiveResult(picked, Activity.RESULT_CANCELED, null);
        } else {
            shadowOf(activity).receiveResult(picked, Activity.RESULT_OK, new Intent().setData(tree));
        }
        settle();
    }

    /** The row on screen (or bound anew when scrolled off) of the entry whose name is shown as given. */
    public View row(String name) {
        for (int i = 0; i < activity.directoryAdapter.getCount(); i++) {
            if (activity.directoryAdapter.getItem(i).getDisplayName().equals(name)) {
                // Only rows on screen are children, counted from the first visible one; off screen
                // this gives null.
                View shown = activity.directoryList.getChildAt(i - activity.directoryList.getFirstVisiblePosition());
                // A row bound anew is not attached to the list, so clicks on it reach only its own
                // listeners.
                return shown != null ? shown : activity.directoryAdapter.getView(i, null, activity.directoryList);
            }
        }
        // With two entries of the same shown name the first one is returned.
        throw new IllegalArgumentException("no row " + name);
    }

    public void click(View row, int id) {
        row.findViewById(id).performClick();
        settle();
    }

    public void back() {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        settle();
    }

    /** The dialog shown last that is still showing, or null. */
    public static AlertDialog dialog() {
        Dialog last = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                last = dialog;
            }
        }
        // Fails with a cast error if the last dialog still showing is no AlertDialog.
        return (AlertDialog) last;
    }

    public void press(int button) {
        // Fails when no dialog is showing or it has no such button.
        dialog().getButton(button).performClick();
        settle();
    }

    /** The dialog's title and texts, one line. */
    public static String text(AlertDialog dialog) {
        List<String> texts = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), texts);
        return String.join(" | ", texts);
    }

    private static void collect(View view, List<String> texts) {
        // Button labels, hidden views and empty texts are left out; texts come in view tree order,
        // depth first.
        if (view instanceof TextView && !(view instanceof android.widget.Button) && view.getVisibility() == View.VISIBLE
                && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collect(((android.view.ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The listed rows: name, line and tick. */
    public List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < activity.directoryAdapter.getCount(); i++) {
            filestosdcard.DirectoryItem item = activity.directoryAdapter.getItem(i);
            // For example "[x] DCIM | 0" for a ticked empty folder.
            rows.add((item.isSelected() ? "[x] " : "[ ] ") + item.getDisplayName() + " | " + item.getDisplayPath());
        }
        return rows;
    }
}
