/*
 * Tests choosing a folder on the card and moving files to it, each on a new StandInDevice with a
 * card and the storage permission. choose() opens the SD card menu item, confirms the dialog that
 * follows, checks that the system folder picker was asked for, and answers it with the card's root
 * tree. move() presses the start button and settles. Because the device runs background work in
 * line, the move has ended by then and its result dialog is showing, which title() reads. grants()
 * counts persisted URI permissions, the lasting trace of an accepted tree. One test puts the copy
 * on its own thread so that it can be stopped partway.
 */
package tech.obdemex.app.to.sd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.net.Uri;
import android.provider.DocumentsContract;

import com.android.externalstorage.ExternalStorageProvider;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class CardMoveTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    StandInDevice device;
    filestosdcard activity;

    @Before
    public void device() throws Exception {
        device = StandInDevice.under(folder.getRoot(), true, true);
    }

    void choose() {
        shadowOf(activity).clickMenuItem(R.id.action_select_sd_card);
        device.press(AlertDialog.BUTTON_POSITIVE);
        // peekNextStartedActivityForResult leaves the request queued, so answerPicker can still
        // take it on the next line.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(activity).peekNextStartedActivityForResult().intent.getAction());
        device.answerPicker(StandInDevice.cardTree());
    }

    /**
     * A tree the app accepts should leave exactly one entry here. A refused tree should leave
     * none.
     */
    int grants() {
        return RuntimeEnvironment.getApplication().getContentResolver().getPersistedUriPermissions().size();
    }

    /**
     * Reads the title of the last dialog that is still showing, so callers rely on one being open.
     */
    String title() {
        return String.valueOf(shadowOf(StandInDevice.dialog()).getTitle());
    }

    void move() {
        activity.startButton.performClick();
        device.settle();
    }

    @Test
    public void aCardTreeIsKeptAfterARestartAndWhenChosenAgain() throws Exception {
        activity = device.start(null);
        choose();
        assertNull(StandInDevice.dialog());
        assertEquals(1, grants());
        assertEquals(device.card.getPath(), activity.selectedSdDir);
        assertEquals(0, device.card.list().length);
        choose();
        assertEquals(1, grants());

        StandInDevice.write(device.storage, "a.txt", 5);
        activity = device.start(null);
        assertEquals(device.card.getPath(), activity.selectedSdDir);
        device.click(device.row("a.txt"), R.id.checkBox);
        move();
        assertEquals(activity.getString(R.string.finished_title), title());
        assertTrue(new File(device.card, "a.txt").exists());
    }

    @Test
    public void anotherProviderOrAFolderThatTakesNoFileIsRefusedAndACancelHintShowsOnce() throws Exception {
        activity = device.start(null);
        // a folder of the card that is gone when the test file is written takes no file
        for (Uri tree : new Uri[] {DocumentsContract.buildTreeDocumentUri("com.android.providers.downloads.documents", "downloads"),
                DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY, ExternalStorageProvider.ROOT_ID + "gone")}) {
            // Each refused tree brings the no_select_sd_card_title dialog and no grant. Pressing
            // its positive button closes that dialog before the next attempt.
            shadowOf(activity).clickMenuItem(R.id.action_select_sd_card);
            device.press(AlertDialog.BUTTON_POSITIVE);
            device.answerPicker(tree);
            assertEquals(activity.getString(R.string.no_select_sd_card_title), title());
            assertEquals(0, grants());
            device.press(AlertDialog.BUTTON_POSITIVE);
        }

        // Cancelling the picker twice tests the hint. The first cancel shows a dialog with the
        // SD_CARD_NO_LABEL text. The second cancel shows none, as the check after the loop
        // confirms.
        for (int i = 0; i < 2; i++) {
            shadowOf(activity).clickMenuItem(R.id.action_select_sd_card);
            device.press(AlertDialog.BUTTON_POSITIVE);
            device.answerPicker(null);
            if (i == 0) {
                assertTrue(StandInDevice.text(StandInDevice.dialog()).contains(activity.getString(R.string.SD_CARD_NO_LABEL)));
                device.press(AlertDialog.BUTTON_POSITIVE);
            }
        }
        assertNull(StandInDevice.dialog());
    }

    @Test
    public void aFolderWithASubfolderAndARootFileLandAtTheSamePathsAndLeaveTheStorage() throws Exception {
        // The layout is a folder with a subfolder and a file, next to a file at the root. The move
        // must rebuild the same relative paths on the card.
        StandInDevice.write(device.storage, "DCIM/Camera/b.jpg", 300);
        StandInDevice.write(device.storage, "DCIM/a.txt", 200);
        StandInDevice.write(device.storage, "notes.txt", 100);
        activity = device.start(null);
        device.click(device.row("notes.txt"), R.id.checkBox);
        move();
        // No card folder is chosen yet, so the move first asks for one. After the positive press
        // and the picker's answer, the move runs on by itself and ends in the finished dialog.
        assertEquals(activity.getString(R.string.please_select_sd_title), title());
        device.press(AlertDialog.BUTTON_POSITIVE);
        device.answerPicker(StandInDevice.cardTree());

        assertEquals(activity.getString(R.string.finished_title), title());
        for (String path : new String[] {"DCIM/Camera/b.jpg", "DCIM/a.txt", "notes.txt"}) {
            assertTrue(path, new File(device.card, path).isFile());
            assertFalse(path, new File(device.storage, path).exists());
        }
        assertEquals(300, new File(device.card, "DCIM/Camera/b.jpg").length());
        String[] onCard = device.card.list();
        Arrays.sort(onCard);
        // Besides notes.txt, the card root gets DCIM and the empty Documents, Download and Movies.
        // These are the folders ticked on first start, so they are moved along with the ticked
        // file.
        assertEquals(Arrays.asList("DCIM", "Documents", "Download", "Movies", "notes.txt"), Arrays.asList(onCard));
        assertFalse(device.rows().toString().contains("notes.txt"));
        // The Analytics log tag holds the app's event lines. Both the Start and End events must be
        // labelled "3 files": b.jpg, a.txt and notes.txt, since empty folders add no files.
        List<String> events = ShadowLog.getLogsForTag("Analytics").stream().map(l -> l.msg).collect(Collectors.toList());
        assertTrue(events.toString(), events.stream().anyMatch(e -> e.contains("action=Start") && e.contains("label=3 files")));
        assertTrue(events.stream().anyMatch(e -> e.contains("action=End") && e.contains("label=3 files")));
    }

    @Test
    public void anEmptySelectionAndAFullCardGiveTheirMessages() throws Exception {
        // Before anything is ticked, the move reports that no file is selected. The folders ticked
        // by default are empty here, so they add nothing.
        StandInDevice.write(device.storage, "big.bin", 4096);
        activity = device.start(null);
        move();
        assertEquals(activity.getString(R.string.message_title_No_select_file), title());
        device.press(AlertDialog.BUTTON_POSITIVE);

        choose();
        device.click(device.row("big.bin"), R.id.checkBox);
        // The card now has 4 blocks in all and 0 free. The 4096-byte file, needed as 4 kB,
        // therefore does not fit. The file stays in storage.
        org.robolectric.shadows.ShadowStatFs.registerStats(device.card, 4, 0, 0);
        move();
        assertEquals(activity.getString(R.string.message_title_sd_card_is_full), title());
        assertTrue(StandInDevice.text(StandInDevice.dialog()).contains("Needed: 4 kB, free: 0"));
        assertTrue(new File(device.storage, "big.bin").exists());
    }

    @Test
    public void stopEndsTheMoveAndRemovesTheUnfinishedCopy() throws Exception {
        // 32 MiB is enough that the copy is still running when the test presses stop.
        StandInDevice.write(device.storage, "Video/first.bin", 32 * 1024 * 1024);
        activity = device.start(null);
        choose();
        device.click(device.row("Video"), R.id.checkBox);
        // The copy now runs on its own thread, so this thread stays free to press the dialog's
        // stop button while the copy is under way.
        ShadowPausedAsyncTask.overrideExecutor(task -> new Thread(task).start());
        // No settling here: the main thread would run the whole copy's progress reports.
        activity.startButton.performClick();
        File copy = new File(device.card, "Video/first.bin");
        // Waits for up to about ten seconds, until the first bytes of the copy appear on the card.
        for (int i = 0; i < 10000 && copy.length() == 0; i++) {
            Thread.sleep(1);
        }
        // The copy waits at its next progress report while the main thread holds its queue.
        synchronized (Looper.getMainLooper().getQueue()) {
            device.press(AlertDialog.BUTTON_NEGATIVE);
        }
        // Settling runs what the copy thread has posted to the main thread. Polling stops once a
        // dialog appears, or after about ten seconds. The stopped dialog is expected, the partial
        // copy must be gone from the card, and the source must be kept.
        for (int i = 0; i < 1000 && StandInDevice.dialog() == null; i++) {
            Thread.sleep(10);
            device.settle();
        }
        assertEquals(activity.getString(R.string.stopped_title), title());
        assertFalse(copy.exists());
        assertTrue(new File(device.storage, "Video/first.bin").exists());
    }

    @Test
    public void skipAfterAnErrorLeavesTheFileOutAndMovesTheRest() throws Exception {
        StandInDevice.write(device.storage, "Docs/Sub/s1.txt", 10);
        StandInDevice.write(device.storage, "Music/m1.mp3", 10);
        StandInDevice.write(device.storage, "Music/m2.mp3", 10);
        // A plain file at the card's Docs/Sub takes the path where the move needs a folder.
        // Copying s1.txt therefore fails, which leads to the error dialog and an Analytics Error
        // event.
        StandInDevice.write(device.card, "Docs/Sub", 1);
        activity = device.start(null);
        choose();
        device.click(device.row("Docs"), R.id.checkBox);
        device.click(device.row("Music"), R.id.checkBox);
        move();
        assertEquals(activity.getString(R.string.error), title());
        assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(l -> l.msg.contains("action=Error")));
        // The positive button of the error dialog skips the failed file. The move then finishes
        // the rest: both Music files reach the card, and s1.txt stays in storage.
        device.press(AlertDialog.BUTTON_POSITIVE);

        assertEquals(activity.getString(R.string.finished_title), title());
        assertTrue(StandInDevice.text(StandInDevice.dialog()).contains(activity.getString(R.string.finished_text_one_skip)));
        assertTrue(new File(device.card, "Music/m1.mp3").exists());
        assertTrue(new File(device.card, "Music/m2.mp3").exists());
        assertTrue(new File(device.storage, "Docs/Sub/s1.txt").exists());
    }

    @Test
    public void theSecondFinishedMoveAsksForARating() throws Exception {
        StandInDevice.write(device.storage, "one.txt", 1);
        StandInDevice.write(device.storage, "two.txt", 1);
        activity = device.start(null);
        choose();
        for (String name : new String[] {"one.txt", "two.txt"}) {
            device.click(device.row(name), R.id.checkBox);
            move();
            device.press(AlertDialog.BUTTON_POSITIVE);
        }
        assertEquals(activity.getString(R.string.message_title_please_give_positive_feedback), title());
        device.press(AlertDialog.BUTTON_POSITIVE);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());
    }

    @Test
    public void fromTheThirdFinishedMoveOnALoadedInterstitialShows() throws Exception {
        // Saved settings are set before the start. Three moves are already counted, the feedback
        // question is marked as shown, and the interstitial is on with show_adInterstitial_cetnost
        // 0. The messages time stamp is set to Long.MAX_VALUE.
        RuntimeEnvironment.getApplication().getSharedPreferences("filestosdcard", 0).edit()
                .putLong("number_positive_moves", 3).putBoolean("show_info_Positive_feedback", true)
                .putBoolean("show_adInterstitial", true).putInt("show_adInterstitial_cetnost", 0)
                .putLong("time_stamp_meessages_from_internet", Long.MAX_VALUE).commit();
        StandInDevice.write(device.storage, "one.txt", 1);
        activity = device.start(null);
        choose();
        device.click(device.row("one.txt"), R.id.checkBox);
        move();
        // The finished move leaves a loaded interstitial. Pressing positive on the finished dialog
        // uses it up, and the static positiveMoves counter goes from 3 to 4.
        assertTrue(filestosdcard.interstitialAd.isLoaded());
        device.press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(filestosdcard.interstitialAd.isLoaded());
        assertEquals(4, filestosdcard.positiveMoves);
    }
}
