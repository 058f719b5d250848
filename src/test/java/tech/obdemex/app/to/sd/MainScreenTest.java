/*
 * Robolectric tests of the main screen activity, filestosdcard, each run on a StandInDevice built
 * under a fresh temporary folder with or without a card and with or without the storage permission
 * granted up front. A test starts the activity through the device and then reads the listed rows,
 * the dialog on screen, the Analytics log or the effect of the shared preferences it wrote first.
 * Permission prompts are answered by calling onRequestPermissionsResult directly with the recorded
 * request, and dialog buttons are pressed through the device.
 */
package tech.obdemex.app.to.sd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * A new root per test, so files written by one test never show up in another test's listing.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * card chooses whether a card is present and permission whether storage access is already
     * granted: (false, true) leads to the no-card dialog, and (true, false) leads to a permission
     * request.
     */
    StandInDevice device(boolean card, boolean permission) throws Exception {
        return StandInDevice.under(folder.getRoot(), card, permission);
    }

    @Test
    public void startListsFoldersFirstWithSizesAndTracksTheScreen() throws Exception {
        StandInDevice device = device(true, true);
        // 1536 bytes must show as "1.5 kB" (1536 / 1024 = 1.5), and the 2048 bytes under Pictures
        // as "2 kB - 1 file" on the folder's row.
        StandInDevice.write(device.storage, "a.txt", 1536);
        StandInDevice.write(device.storage, "Pictures/p.jpg", 2048);
        // MessagesTest passes the message server's URL here; null starts the activity with no URL.
        device.start(null);
        // The test creates none of DCIM, Documents, Download or Movies, yet all four are expected,
        // and only they carry "[x]". Every folder is listed before the file a.txt.
        assertEquals(Arrays.asList("[x] DCIM | 0", "[x] Documents | 0", "[x] Download | 0", "[x] Movies | 0", "[ ] Pictures | 2 kB - 1 file", "[ ] a.txt | 1.5 kB"), device.rows());
        assertNull(StandInDevice.dialog());
        // The analytics tracker logs each hit as a map under the tag "Analytics", including the
        // screen name set before sending, so this proves a hit was sent for "Start APP".
        assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(l -> l.msg.contains("screen=Start APP")));
    }

    @Test
    public void deniedPermissionShowsTheDialogWhoseOkCloses() throws Exception {
        // A card but no permission, so the start asks for the permission instead of listing
        // anything.
        StandInDevice device = device(true, false);
        filestosdcard activity = device.start(null);
        // Robolectric records the request instead of prompting, so the test must answer it itself
        // with the same request code.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        assertTrue(device.rows().isEmpty());
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.No_permission_storage_title), shadowOf(StandInDevice.dialog()).getTitle());
        device.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void grantedPermissionListsTheFolder() throws Exception {
        StandInDevice device = device(true, false);
        // An empty folder is expected as "[ ] Music | 0", with no file count.
        new File(device.storage, "Music").mkdir();
        filestosdcard activity = device.start(null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // Rows are read only after settle(), which the test that grants at start does not call.
        device.settle();
        assertEquals(Arrays.asList("[x] DCIM | 0", "[x] Documents | 0", "[x] Download | 0", "[x] Movies | 0", "[ ] Music | 0"), device.rows());
    }

    @Test
    public void noCardShowsTheDialogWhoseOkCloses() throws Exception {
        StandInDevice device = device(false, true);
        filestosdcard activity = device.start(null);
        assertEquals(activity.getString(R.string.No_SD_Card_title), shadowOf(StandInDevice.dialog()).getTitle());
        device.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aboutShowsTheVersionName() throws Exception {
        StandInDevice device = device(true, true);
        filestosdcard activity = device.start(null);
        // Opens the About entry as if chosen from the options menu.
        shadowOf(activity).clickMenuItem(R.id.action_about);
        // The dialog text must end with a space and the version name the package manager reports.
        String version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        assertTrue(StandInDevice.text(StandInDevice.dialog()).endsWith(" " + version));
    }

    @Test
    public void copyCheckWarnsOnlyAfterSixtyDaysFromTheFirstStart() throws Exception {
        StandInDevice device = device(true, true);
        // One day in milliseconds, 86,400,000. Because it is long, 59 * day = 5,097,600,000 does
        // not overflow, although it exceeds int's 2,147,483,647.
        long day = 24L * 3600 * 1000;
        // The same preferences file the activity uses. commit() writes synchronously, so the value
        // is there before the start reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("filestosdcard", 0).edit()
                .putLong("time_start", System.currentTimeMillis() - 59 * day).commit();
        device.start(null);
        // At 59 days no warning appears, and at 61 days one does, so the limit lies between them.
        assertNull(StandInDevice.dialog());

        RuntimeEnvironment.getApplication().getSharedPreferences("filestosdcard", 0).edit()
                .putLong("time_start", System.currentTimeMillis() - 61 * day).commit();
        // A second start in the same test, now with the earlier first start.
        device.start(null);
        assertNotNull(StandInDevice.dialog());
        assertTrue(filestosdcard.versionName.contains("\n"));
    }
}
