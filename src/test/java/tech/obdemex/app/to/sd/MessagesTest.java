/*
 * Robolectric tests of the messages the activity fetches at start from a local InfoServer. The
 * server answers with the key:value lines of a file that each test rewrites before starting the
 * activity with the server's URL. The tests then check the dialog that shows, the link its OK
 * button opens, and the values the answer leaves in the shared preferences.
 */
package tech.obdemex.app.to.sd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import infoserver.InfoServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    /**
     * Holds both the device's files and the answer file.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    StandInDevice device;
    File answer;
    InfoServer server;
    /**
     * The activity's own preferences file, read back to check what an answer stored.
     */
    SharedPreferences settings;

    @Before
    public void device() throws Exception {
        device = StandInDevice.under(folder.getRoot(), true, true);
        // The server reads this file again for each request, so rewriting it before a start
        // changes the next answer.
        answer = folder.newFile("answer.txt");
        server = InfoServer.start(answer);
        // One move has finished, so the start fetches the messages.
        settings = RuntimeEnvironment.getApplication().getSharedPreferences("filestosdcard", 0);
        settings.edit().putLong("number_positive_moves", 1).commit();
    }

    @After
    public void stop() {
        // Frees the server's port after each test, whether it passed or not.
        server.stop();
    }

    /**
     * pairs are one key:value per line and must not be null. Each call starts the activity again
     * on the same device.
     */
    filestosdcard start(String pairs) throws Exception {
        Files.write(answer.toPath(), pairs.getBytes());
        return device.start(server.url());
    }

    @Test
    public void aMessageShowsOncePerIdAndItsOkOpensTheStoreLink() throws Exception {
        filestosdcard activity = start("id:7\ntitle:Hello\ndescription:News\nok:Open\nurl_ok_play:org.example.app\nnew_time_stamp:1");
        AlertDialog dialog = StandInDevice.dialog();
        assertEquals("Hello", shadowOf(dialog).getTitle());
        assertTrue(StandInDevice.text(dialog).contains("News"));
        device.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=org.example.app", shadowOf(activity).getNextStartedActivity().getDataString());

        // Same id 7, so no dialog may show a second time, but the new time stamp 2 is still
        // stored.
        start("id:7\ntitle:Hello\ndescription:News\nnew_time_stamp:2");
        assertEquals(2, settings.getLong("time_stamp_meessages_from_internet", 0));
        assertNull(StandInDevice.dialog());
    }

    @Test
    public void aMessageWhoseLinkedAppIsInstalledIsNotShown() throws Exception {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "org.example.installed";
        // Registers the package with Robolectric's package manager, so the activity finds it
        // installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
        // if_is_installed_not_shown:true together with the installed package in url_ok_play
        // suppresses the dialog.
        start("id:8\ntitle:Try it\ndescription:Our app\nurl_ok_play:org.example.installed\nif_is_installed_not_shown:true");
        assertNull(StandInDevice.dialog());
    }

    @Test
    public void theAnswerSetsTheNextTimeAndTheAdSettings() throws Exception {
        // One hour ahead, in seconds rather than milliseconds, and expected back unchanged.
        long next = System.currentTimeMillis() / 1000 + 3600;
        start("new_time_stamp:" + next + "\nshow_adInterstitial:true\nshow_adInterstitial_cetnost:4");
        assertEquals(next, settings.getLong("time_stamp_meessages_from_internet", 0));
        assertTrue(settings.getBoolean("show_adInterstitial", false));
        // The default of 1 differs from 4, so a match proves the answer wrote the value.
        assertEquals(4, settings.getInt("show_adInterstitial_cetnost", 1));
        // The answer has no id or title, so it only updates settings and shows nothing.
        assertNull(StandInDevice.dialog());
    }
}
