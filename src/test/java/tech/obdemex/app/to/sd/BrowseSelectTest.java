/*
 * Tests the folder browser of filestosdcard on a StandInDevice that has a card and the storage
 * permission, built anew in a temporary folder before each test. Each test writes files into the
 * device's storage and starts the app. It then drives the app by clicking parts of row views and
 * pressing back, settling after each action. Checks go through device.rows(), fields of the
 * activity, and the resource ids that drawables were made from. The thumbnail test switches to
 * native graphics so that it can read real pixels.
 */
package tech.obdemex.app.to.sd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class BrowseSelectTest {
    /**
     * Every test gets a new root folder, so files written by one test never show up in another.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    StandInDevice device;

    @Before
    public void device() throws Exception {
        device = StandInDevice.under(folder.getRoot(), true, true);
    }

    /**
     * The path is relative to the device's internal storage, and the file holds only zero bytes.
     */
    File write(String path, int bytes) throws Exception {
        return StandInDevice.write(device.storage, path, bytes);
    }

    /**
     * Gives the resource id that Robolectric records for a drawable. This lets a test tell a stock
     * mipmap icon from one built in code.
     */
    static int resId(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    @Test
    public void browsingOpensByTheArrowAndGoesUpByTheParentEntryAndBack() throws Exception {
        write("DCIM/Camera/a.jpg", 10);
        filestosdcard activity = device.start(null);
        device.click(device.row("DCIM"), R.id.vyber_adresare);
        // Inside a folder, the parent entry comes first, labelled with the folder it leaves and
        // "Internal memory". Camera shows 10 B and one file, counted from a.jpg.
        assertEquals(Arrays.asList("[ ] .. (DCIM) | Internal memory", "[ ] Camera | 10 B - 1 file"), device.rows());
        device.click(device.row("Camera"), R.id.vyber_adresare);
        device.click(device.row(".. (Camera)"), R.id.dir_jmeno);
        assertEquals(new File(device.storage, "DCIM").getPath(), activity.selectedDirectory);
        device.back();
        assertEquals(device.storage.getPath(), activity.selectedDirectory);
        assertFalse(activity.isFinishing());
        device.back();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void listingPutsFoldersFirstHiddenLastWithSizeAndCountWording() throws Exception {
        write("b.txt", 10);
        write(".c.txt", 1);
        write("One/x", 1024);
        write("Few/1", 1);
        write("Few/2", 1);
        for (int i = 0; i < 5; i++) write("Many/" + i, 1);
        new File(device.storage, "Empty").mkdir();
        new File(device.storage, ".hidden").mkdir();
        filestosdcard activity = device.start(null);
        // The word after the count comes from resources, chosen by number. file is used for 1
        // (One), files_a for 2 (Few) and files_b for 5 (Many).
        String file = activity.getString(R.string.file), few = activity.getString(R.string.files_a),
                many = activity.getString(R.string.files_b);
        // Folders come first in name order, with .hidden after the visible ones. Files follow,
        // with .c.txt after b.txt. An empty folder reads 0, a folder shows its size and file
        // count, and a file shows only its size. The 1024 bytes in One read 1 kB.
        assertEquals(Arrays.asList("[x] DCIM | 0", "[x] Documents | 0", "[x] Download | 0", "[ ] Empty | 0",
                "[ ] Few | 2 B - 2 " + few, "[ ] Many | 5 B - 5 " + many, "[x] Movies | 0", "[ ] One | 1 kB - 1 " + file, "[ ] .hidden | 0", "[ ] b.txt | 10 B", "[ ] .c.txt | 1 B"), device.rows());
        // An empty folder gets the directory icon and the vyber_adresare_off arrow. A folder with
        // content, such as One, gets full_directory.
        assertEquals(R.mipmap.directory, resId(((ImageView) device.row("Empty").findViewById(R.id.icon_directory)).getDrawable()));
        assertEquals(R.mipmap.vyber_adresare_off, resId(((ImageView) device.row("Empty").findViewById(R.id.vyber_adresare)).getDrawable()));
        assertEquals(R.mipmap.full_directory, resId(((ImageView) device.row("One").findViewById(R.id.icon_directory)).getDrawable()));
        // A hidden entry's name is drawn gray and italic.
        TextView hidden = device.row(".hidden").findViewById(R.id.dir_jmeno);
        assertEquals(Color.GRAY, hidden.getCurrentTextColor());
        assertEquals(Typeface.ITALIC, hidden.getTypeface().getStyle());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aWidePictureThumbnailIsCutToFourThirdsFromTheCentre() throws Exception {
        // 160x90, green with a blue band at 120..140: the centred 4:3 cut is 20..140.
        Bitmap picture = Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        canvas.drawColor(Color.GREEN);
        // The clip limits the second fill to columns 120 to 139, so only the band turns blue.
        canvas.clipRect(120, 0, 140, 90);
        canvas.drawColor(Color.BLUE);
        File file = new File(device.storage, "wide.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        write("clip.mp4", 1);
        filestosdcard activity = device.start(null);
        // Items 0 to 3 are the four public folders, so the files follow in name order: clip.mp4 at
        // 4, with the video icon, and wide.png at 5.
        assertEquals(R.mipmap.video, resId(activity.directoryAdapter.getItem(4).getIcon()));
        Bitmap thumb = ((BitmapDrawable) activity.directoryAdapter.getItem(5).getIcon()).getBitmap();
        int middle = thumb.getHeight() / 2;
        // The cut 20..140 puts the band 120..140 in its last sixth, so the pixel two from the
        // right edge is blue and the centre is green. A cut from the left edge (0..120) would hold
        // no blue at all.
        assertEquals(Color.BLUE, thumb.getPixel(thumb.getWidth() - 2, middle));
        assertEquals(Color.GREEN, thumb.getPixel(thumb.getWidth() / 2, middle));
    }

    @Test
    public void anApkWhoseIconIsNoBitmapShowsThatIconDrawn() throws Exception {
        // The archive is registered with an adaptive icon, a red layer over a blank bitmap, which
        // is no BitmapDrawable. The row must still show a bitmap, not the stock apk_icon.
        File apk = write("tool.apk", 10);
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.tool";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.setPackageArchiveInfo(apk.getPath(), info);
        packages.setUnbadgedApplicationIcon(info.packageName, new AdaptiveIconDrawable(new ColorDrawable(Color.RED),
                new BitmapDrawable(null, Bitmap.createBitmap(108, 108, Bitmap.Config.ARGB_8888))));
        filestosdcard activity = device.start(null);
        // Index 4 is the first entry after the four public folders.
        assertEquals("tool.apk", activity.directoryAdapter.getItem(4).getDisplayName());
        Drawable icon = activity.directoryAdapter.getItem(4).getIcon();
        assertTrue(icon instanceof BitmapDrawable);
        assertNotEquals(R.mipmap.apk_icon, resId(icon));
    }

    @Test
    public void aFirstStartTicksThePublicFoldersThatExistAndKeepsThemAfterARestart() throws Exception {
        write("DCIM/a.jpg", 10);
        write("Music/b.mp3", 20);
        device.start(null);
        List<String> rows = Arrays.asList("[x] DCIM | 10 B - 1 file", "[x] Documents | 0", "[x] Download | 0",
                "[x] Movies | 0", "[ ] Music | 20 B - 1 file");
        assertEquals(rows, device.rows());
        device.start(null);
        assertEquals(rows, device.rows());
    }

    @Test
    public void selectingSumsSwitchesTheButtonAndIsRestoredOnTheNextStart() throws Exception {
        write("Music/a.mp3", 1000);
        write("Music/b.mp3", 24);
        write("song.mp3", 100);
        filestosdcard activity = device.start(null);
        assertEquals(R.mipmap.def_cudlik, resId(activity.startButton.getDrawable()));
        device.click(device.row("Music"), R.id.checkBox);
        device.click(device.row("song.mp3"), R.id.dir_jmeno);
        assertEquals(1124, activity.selectedSize);
        assertEquals(3, activity.selectedCount);
        assertEquals(R.mipmap.cudlik, resId(activity.startButton.getDrawable()));
        assertEquals(Typeface.BOLD, ((TextView) device.row("Music").findViewById(R.id.dir_jmeno)).getTypeface().getStyle());
        device.click(device.row("song.mp3"), R.id.checkBox);
        assertEquals(1024, activity.selectedSize);

        device.start(null);
        // After a restart Music is still ticked, shown as 1 kB with 2 files, and song.mp3 is no
        // longer ticked.
        assertEquals(Arrays.asList("[x] DCIM | 0", "[x] Documents | 0", "[x] Download | 0", "[x] Movies | 0", "[x] Music | 1 kB - 2 files", "[ ] song.mp3 | 100 B"), device.rows());
        assertTrue(((CheckBox) device.row("Music").findViewById(R.id.checkBox)).isChecked());
    }
}
