// The start: runs filestosdcard in Robolectric on the stand-in device and prints what it shows.
//   -Dstorage=DIR -Dcard=DIR   internal storage and card folders (default: empty ones in target/)
//   -DcardSize=GIB             the card's size (default 16), half of it free
//   -Dmessages=FILE            key:value pairs that the message server stand-in answers with
//                              (default: none, an empty answer)
//   -Dsteps=a,b,...            what the user does, in order: open:NAME, up, back, tick:NAME,
//                              menu:sd, menu:about, ok, no, pick, pick:other, pick:cancel, move,
//                              restart
//   -Dscreen=FILE              the screen as PNG (default target/screen.png)
package tech.obdemex.app.to.sd;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.DocumentsContract;
import android.view.View;

import infoserver.InfoServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartDevice {

    @Test
    public void start() throws Exception {
        // Robolectric's log output goes to standard output, so the app's log lines mix with the
        // step printouts from show.
        ShadowLog.stream = System.out;
        File storage = new File(System.getProperty("storage", "target/storage")).getAbsoluteFile();
        File card = new File(System.getProperty("card", "target/card")).getAbsoluteFile();
        // cardSize is given in GiB and turned into bytes. With the default 16 the card has 16 GiB
        // in all and 8 GiB free, since half is passed as the free space.
        long cardSize = Long.parseLong(System.getProperty("cardSize", "16")) * StandInDevice.GIB;
        // The permission is always granted and a card folder is always given, so this run always
        // has a card and never meets a refused permission.
        StandInDevice device = new StandInDevice(storage, card, cardSize, cardSize / 2, true);
        // The message server stand-in always runs, so that no start calls the address in the code.
        String messages = System.getProperty("messages", "");
        // Without a messages file, an empty temporary file is handed to the server.
        File pairs = messages.isEmpty() ? File.createTempFile("messages", ".txt") : new File(messages);
        InfoServer server = InfoServer.start(pairs);
        try {
            // The server's address is set on the activity as infoUrl before onCreate runs.
            filestosdcard activity = device.start(server.url());
            show(device, "start");
            for (String step : System.getProperty("steps", "").split(",")) {
                step = step.trim();
                // Once the app has finished, every step but restart is skipped. So a back press
                // that closes the app ends the run, unless a restart follows and builds a new
                // activity.
                if (step.isEmpty() || (activity.isFinishing() && !step.equals("restart"))) {
                    continue;
                }
                // For "tick:Music" the key is "tick" and the name is "Music". A step without a
                // colon uses the whole step as its key and an empty name.
                String name = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
                switch (step.contains(":") ? step.substring(0, step.indexOf(':')) : step) {
                    case "open": device.click(device.row(name), R.id.vyber_adresare); break;
                    case "tick": device.click(device.row(name), R.id.checkBox); break;
                    // The parent entry is labelled ".. (" plus the current folder's last name,
                    // such as ".. (DCIM)" inside storage/DCIM. Clicking its name goes up one
                    // level.
                    case "up": device.click(device.row(".. (" + new File(activity.selectedDirectory).getName() + ")"),
                            R.id.dir_jmeno); break;
                    case "back": device.back(); break;
                    case "restart": activity = device.start(server.url()); break;
                    case "menu": org.robolectric.Shadows.shadowOf(activity).clickMenuItem(
                            name.equals("sd") ? R.id.action_select_sd_card : R.id.action_about);
                            device.settle(); break;
                    case "ok": device.press(AlertDialog.BUTTON_POSITIVE); break;
                    case "no": device.press(AlertDialog.BUTTON_NEGATIVE); break;
                    // pick:cancel answers the picker with null and pick:other with a tree of
                    // another document provider. Plain pick, or any other name, answers with the
                    // card's root tree.
                    case "pick": device.answerPicker(name.equals("cancel") ? null : name.equals("other")
                            ? DocumentsContract.buildTreeDocumentUri("com.android.providers.downloads.documents", "downloads")
                            : StandInDevice.cardTree()); break;
                    // move clicks the start button directly. Settling afterwards runs the results
                    // that the in-line background work posted.
                    case "move": activity.startButton.performClick(); device.settle(); break;
                    default: throw new IllegalArgumentException("unknown step " + step);
                }
                show(device, step);
            }
            // The picture is of the last dialog still showing if there is one, and otherwise of
            // the activity window.
            AlertDialog dialog = StandInDevice.dialog();
            View screen = (dialog != null ? dialog.getWindow() : activity.getWindow()).getDecorView();
            // The bitmap takes the decor view's laid-out size. The class's native graphics mode is
            // what lets draw fill it with real pixels.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File png = new File(System.getProperty("screen", "target/screen.png"));
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen: " + png.getAbsolutePath());
        } finally {
            // The server is stopped even when a step throws, as an unknown step does.
            server.stop();
        }
    }

    /**
     * After each step, prints the step name, a note if the app has closed, the current folder,
     * each row from device.rows(), and the text of any dialog still showing.
     */
    private static void show(StandInDevice device, String step) {
        System.out.println("== " + step + (device.activity.isFinishing() ? " (the app has closed)" : ""));
        System.out.println("folder: " + device.activity.selectedDirectory);
        for (String row : device.rows()) {
            System.out.println("  " + row);
        }
        AlertDialog dialog = StandInDevice.dialog();
        if (dialog != null) {
            System.out.println("dialog: " + StandInDevice.text(dialog));
        }
    }
}
