package tech.obdemex.app.to.sd;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.tika.Tika;

/**
 * All state lives in fields shared by the UI thread and the AsyncTask inner classes, which read
 * and write them without locks except for the directoryItems block in loadDirectory and
 * IconRefreshTask. The static fields are filled by onCreate and read by the static helpers, so
 * those helpers depend on an instance having been created first.
 */
public class filestosdcard extends AppCompatActivity {

    /**
     * Set to the activity itself in onCreate; formatSize, findRemovableStorageDir,
     * isPackageInstalled and the dialog builders read it, so it must be set before any of them
     * run.
     */
    static Context appContext = null;
    /**
     * Read from the package info in onCreate; versionCode is sent with the remote info request and
     * versionName is shown in the About dialog, where checkIntegrity may append extra lines to it.
     */
    static int versionCode = 0;
    static String versionName = "";

    static AdView adView = null;
    static InterstitialAd interstitialAd = null;
    static AdRequest.Builder adRequest = null;
    /**
     * Together with interstitialFrequency, decides whether an interstitial is loaded: only when
     * this is true, positiveMoves is above 2 and randomInt(0, interstitialFrequency) returns 0.
     * Both come from settings and can be changed by the server reply.
     */
    static boolean showInterstitial = false;
    /**
     * The upper bound handed to randomInt; larger values make a load less likely, and negative
     * values are clamped to 0, which makes the load happen on every check.
     */
    static int interstitialFrequency = 1;

    static boolean isTablet = false;
    static boolean showExFatInfo = false;
    /**
     * These two record that the card hint dialogs shown after a cancelled picker were confirmed,
     * so each hint appears only until its OK button is pressed once.
     */
    static boolean showLabelInfo = false;
    /**
     * Becomes true after the feedback request dialog has been shown once after a successful move;
     * from then on the OK button of later moves goes to the interstitial branch instead.
     */
    static boolean showPositiveFeedback = false;
    /**
     * Counts OK presses on the summary dialog of moves without error; it gates the remote fetch
     * (above 0), the feedback dialog (above 1) and interstitials (above 2), and is also sent to
     * the server.
     */
    static long positiveMoves = 0;
    /**
     * A ";"-joined list of message ids already handled; an empty string splits into one empty id,
     * so a reply without an id is treated as already seen once the list starts empty.
     */
    static String internetMessages = "";
    /**
     * A time in seconds; DirectoryLoadTask only fetches remote info while it is below the current
     * time in seconds, and the server can push it forward with new_time_stamp.
     */
    static long messagesTimestamp = 0;
    /**
     * The file system path of the folder the tree grant points to, found by findFileInTree;
     * MoveFilesTask uses it, when non-blank, as the base of the destination paths it hands to the
     * media scanner.
     */
    static String selectedSdDir = "";
    public static Boolean debugMode = false;

    static PowerManager powerManager = null;
    /**
     * A partial wake lock created and acquired in startMove, acquired again in onResume while a
     * move runs, and released after the move summary dialog is shown.
     */
    static PowerManager.WakeLock wakeLock = null;
    static Tracker tracker = null;

    ImageButton startButton = null;
    ImageView chartView = null;
    /**
     * The same list object backs directoryAdapter, because ArrayAdapter keeps the list it is
     * given, so adapter add and clear calls change it; MoveFilesTask, IconRefreshTask and
     * refreshDirectorySizes all walk it.
     */
    ArrayList<DirectoryItem> directoryItems = null;
    DirectoryAdapter directoryAdapter = null;
    ListView directoryList = null;
    /**
     * Byte and file totals of the checked entries, rebuilt by refreshDirectorySizes; the Start
     * button needs one of them above zero, startMove compares the bytes with the card's free
     * space, and MoveFilesTask uses them for its percentage and summary.
     */
    long selectedSize = 0;
    long selectedCount = 0;
    String packageName = null;

    // Cached storage paths
    String cachedSdPath = null;
    /**
     * Once true, getSdPath returns cachedSdPath without looking again, even when the cached value
     * is null; onCreate resets both so each new activity resolves the path afresh.
     */
    boolean sdPathResolved = false;
    String cachedSecondaryPath = null;
    /**
     * Same caching rule as above for getSecondarySdPath, including a cached null when no card path
     * was found.
     */
    boolean secondaryPathResolved = false;
    /**
     * When true, RemoteInfoTask skips its request and switches both ad units to
     * optimizationAdUnitA and optimizationAdUnitB, and MoveFilesTask copies with a 1024-byte
     * buffer instead of 16384.
     */
    boolean optimizationEnabled = false;
    String optimizationAdUnitA = "";
    String optimizationAdUnitB = "";
    /**
     * Root of the card's document tree; null means no usable grant. It is set from the picker
     * result in onActivityResult or from a persisted permission when Start is tapped, and
     * hasWriteAccess reads it.
     */
    DocumentFile sdDocumentFile = null;

    /**
     * The directory currently listed; persisted by savePreferences, used by onResume and the move
     * summary to reload, and by the back key to walk up toward the primary root.
     */
    String selectedDirectory = "";
    /**
     * Trimmed absolute paths of checked entries; DirectoryLoadTask marks an item selected when its
     * path is in here, and refreshDirectorySizes rebuilds it from the current listing only, so it
     * then holds just that listing's checked entries.
     */
    ArrayList<String> selectedPaths = new ArrayList<String>();

    /**
     * True when the picker was opened from the Start button, so a successful pick goes straight
     * into startMove; the menu entry sets it false so picking only stores the grant.
     */
    Boolean showDialogOnPick = true;
    AlertDialog selectDialog = null;
    AlertDialog.Builder selectDialogBuilder = null;
    /**
     * True from onCreate until the first DirectoryLoadTask ends; while true, checkbox changes are
     * not stored into the items.
     */
    Boolean loading = false;
    /**
     * Set by startMove and checked by every loop in MoveFilesTask, so clearing it from the Stop
     * button ends the move after the current buffer; onResume also reads it to keep the wake lock
     * and skip reloads.
     */
    Boolean isMoving = false;
    /**
     * moveHadError and lastFailedPath describe the file that stopped the move: lastFailedPath
     * starts with a three-letter mark naming the failure, then the absolute path, which the Skip
     * button strips to fill skippedFiles.
     */
    Boolean moveHadError = false;
    /**
     * Absolute paths MoveFilesTask passes over; the Skip button adds to it and restarts, while
     * Stop and OK clear it.
     */
    List<String> skippedFiles = new ArrayList<>();
    String lastFailedPath = "";

    String packageId = null;
    /**
     * False until the first onResume; after that every onResume reloads the listing unless a move
     * runs. onActivityResult sets it false again so the resume that follows the picker does not
     * reload.
     */
    Boolean resumedOnce = false;

    /**
     * Set by onPause and cleared in each DirectoryLoadTask constructor; computeDirSize and
     * DirectoryLoadTask stop adding entries once it is true, so their sizes and lists may be
     * partial.
     */
    Boolean stopScan = false;
    /**
     * Set true when an IconRefreshTask is built and false by loadDirectory and by the task's end;
     * refreshIcon and the task's loop only work while it is true.
     */
    boolean iconLoading = false;

    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult to recognise the
     * storage permission answer.
     */
    private final int permissionRequestCode = 12345;

    String analyticsId = "UA-00000000-00";
    String infoUrl = "https://info.example/app_filestosdcard/get_info.php";

    /**
     * startTime is the first launch time in milliseconds, kept in settings; lastActivityTime is
     * refreshed in onCreate and by each move progress update, and checkIntegrity compares the two.
     */
    long startTime = 0L;
    long lastActivityTime = 0L;

    MediaMetadataRetriever metadataRetriever = null;

    public void onConfigurationChanged( Configuration newConfig ) {
        super.onConfigurationChanged( newConfig );
    }

    /**
     * Reads every setting from the activity's private preferences; the keys must match those in
     * savePreferences exactly, including their spelling. packageName is set here because
     * RemoteInfoTask hashes it later.
     */
    public void loadPreferences() {
        SharedPreferences settings = getPreferences( MODE_PRIVATE );
        packageName = getPackageName();

        showExFatInfo = settings.getBoolean( "show_info_exFAT", false);
        showLabelInfo = settings.getBoolean( "show_info_Label", false);
        showPositiveFeedback = settings.getBoolean( "show_info_Positive_feedback", false);
        positiveMoves = settings.getLong( "number_positive_moves", 0);
        internetMessages = settings.getString( "show_meessages_from_internet", "");
        messagesTimestamp = settings.getLong( "time_stamp_meessages_from_internet", 0);
        showInterstitial = settings.getBoolean( "show_adInterstitial", false);
        interstitialFrequency = settings.getInt( "show_adInterstitial_cetnost", 1);
        selectedDirectory = settings.getString("select_directory", "");
        optimizationEnabled = settings.getBoolean( "iae_optimalizacion", false);
        optimizationAdUnitA = settings.getString( "iae_optimalizacion_a", "");
        optimizationAdUnitB = settings.getString( "iae_optimalizacion_b", "");

        selectedSdDir = settings.getString("sel_SD_dir", "");
        startTime = settings.getLong( "time_start", 0L);
        // A first launch has no stored start time, so the current time is used; it is stored by
        // the next savePreferences call.
        if (startTime == 0L) {
            startTime = System.currentTimeMillis();
        }

        // The checked paths are stored as one ";"-joined string; paths that no longer exist are
        // dropped, e.g. "/a;/b" with /b deleted gives only /a. An empty value loads the default
        // media folders instead.
        String saveDirectories = settings.getString("directories", "");
        saveDirectories = saveDirectories.trim();
        if (saveDirectories.length() > 0) {
            String[] saveDir = saveDirectories.split(";");
            for (int i = 0; i < saveDir.length; i++) {
                if((new File(saveDir[i])).exists()) {
                    selectedPaths.add(saveDir[i]);
                }
            }
        } else {
            loadDefaultDirectories();
        }
    }

    /**
     * Starts a RemoteInfoTask when a network is active or the ad optimisation is on; the task
     * itself decides whether to send a request.
     */
    public void fetchInfoIfNeeded() {

        // A first fetch has no timestamp yet, so the current time in seconds is used, giving the
        // request key and the timestamp argument a value.
        if (messagesTimestamp == 0L) {
            messagesTimestamp = System.currentTimeMillis()/1000;
        }

        if (isNetworkConnected() || optimizationEnabled) {
            new RemoteInfoTask(appContext).execute();
        }
    }

    /**
     * Runs the remote message exchange: doInBackground posts the request and may download a custom
     * icon, and onPostExecute parses the reply on the UI thread, shows a message dialog, stores
     * settings and may load ads.
     */
    class RemoteInfoTask extends AsyncTask<Void, Void, String> {

        private Context context;

        Drawable icon = null;

        /**
         * The dialog icon starts as the app icon; doInBackground replaces it only when the reply
         * names an icon image that downloads and decodes.
         */
        public RemoteInfoTask(Context context) {
            this.context = context;

            icon = getResources().getDrawable( R.mipmap.icon, getTheme());
        }

        @Override
        protected String doInBackground(Void... params) {

            BufferedReader reader = null;
            String returnText = "";

            if (!optimizationEnabled) {

                // The arguments are package name, positiveMoves, messagesTimestamp, versionCode, a
                // key and the language string; the key is the MD5 hex of packageName, a dash and
                // the timestamp, e.g. "<package>-1700".
                Map< String, String > argumentsMap = new HashMap<String, String>();
                argumentsMap.put("pn", getPackageName());
                argumentsMap.put("nm", String.valueOf(positiveMoves));
                argumentsMap.put("timestamp", String.valueOf(messagesTimestamp));
                argumentsMap.put("version", String.valueOf(versionCode));
                argumentsMap.put("k", String.valueOf(computeMd5(packageName + "-" + messagesTimestamp)));
                argumentsMap.put("language", getResources().getString(R.string.language));

                String queryString = buildQueryString(argumentsMap);

                try {
                    URL url = new URL(infoUrl);

                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    // The read timeout is 7000 ms; the request body is the URL-encoded form
                    // written before any reply is read.
                    conn.setReadTimeout(7000);

                    OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                    wr.write(queryString);
                    wr.flush();
                    wr.close();

                    StringBuilder sb = new StringBuilder();
                    reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                    String line = null;
                    // Read Server Response
                    while ((line = reader.readLine()) != null) {
                        // Append server response in string
                        sb.append(line + "\n");
                    }

                    returnText = sb.toString();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                returnText = returnText.trim();

                // The reply is a list of "key:value" pairs separated by ";". Only the id, target
                // package, install rule and icon URL are read here, to decide whether the icon
                // must be downloaded before the dialog is built.
                String[] sSplit = returnText.split(";");
                if (sSplit.length > 0) {
                    List<String> listMessages = new ArrayList<>();

                    String sTempID = "";
                    String sTempUrlOkPlay = "";
                    int i;

                    // Ids of messages already handled, taken from the stored ";"-joined list.
                    String[] sPriv = internetMessages.split(";");
                    for (i = 0; i < sPriv.length; i++) {
                        listMessages.add(sPriv[i]);
                    }

                    String sShowMessage = "";
                    String sTempIfIsInstalledNotShown = "";

                    Bitmap loadedImage = null;
                    String sLoadImage = "";

                    for (i = 0; i < sSplit.length; i++) {
                        String[] sSplitData = sSplit[i].trim().split(":");
                        // A pair counts only when it splits into exactly two parts, so a value
                        // containing ":" is dropped; the icon URL therefore carries "<@>" in place
                        // of ":", e.g. "icon_image:https<@>//host/i.png".
                        if (sSplitData.length == 2) {
                            if (sSplitData[0].equals("id")) {
                                sTempID = sSplitData[1];
                            }
                            if (sSplitData[0].equals("url_ok_play")) {
                                sTempUrlOkPlay = sSplitData[1];
                            }
                            if (sSplitData[0].equals("if_is_installed_not_shown")) {
                                sTempIfIsInstalledNotShown = sSplitData[1];
                            }
                            if (sSplitData[0].equals("icon_image")) {
                                sLoadImage = sSplitData[1].replace("<@>", ":");
                            }
                        }
                    }
                    sShowMessage = "";
                    // A message is shown when it names no package, when its install rule is not
                    // "true", or when the named package is not installed; debugMode forces it on.
                    if ((sTempUrlOkPlay.trim().length() == 0) || (!sTempIfIsInstalledNotShown.toLowerCase().equals("true"))) {
                        sShowMessage = "ok";
                    } else if (!isPackageInstalled(sTempUrlOkPlay)) {
                        sShowMessage = "ok";
                    }

                    if (debugMode) {
                        sShowMessage = "ok";
                    }
                    // The icon is fetched only for a message that will be shown, so an already
                    // seen id costs no download.
                    if ((listMessages.indexOf(sTempID) == -1) || (debugMode)) {
                        if (sShowMessage.equals("ok")) {
                            if (!sLoadImage.equals("")) {

                                try {
                                    // Download or decode failures leave loadedImage null and the
                                    // default icon in place.
                                    InputStream in = new URL(sLoadImage).openConnection().getInputStream();
                                    loadedImage = BitmapFactory.decodeStream(in);
                                    in.close();
                                } catch (IOException e) {

                                }

                                if (loadedImage != null) {
                                    Bitmap defImage = BitmapFactory.decodeResource(getResources(), R.mipmap.icon);

                                    // The downloaded image is stretched to the size of the app
                                    // icon bitmap so the dialog icon matches the usual one.
                                    loadedImage = scaleBitmap(loadedImage, defImage.getWidth(), defImage.getHeight());
                                    icon = new BitmapDrawable(getResources(), loadedImage);
                                }

                            }
                        }
                    }
                }
            }
            return returnText;
        }

        @Override
        protected void onPostExecute(String returnText) {

            String[] sSplit = returnText.split(";");

            if (sSplit.length > 0) {
                if (!optimizationEnabled) {

                    String sSeparator = "";
                    long sNewTimeStamp = 0L;
                    String sTempID = "";
                    String sTempTitle = "";
                    String sTempDescription = "";
                    String sTempUrlOkPlay = "";
                    String sTempUrlOkWww = "";
                    String sTempOk = "";
                    String sTempNo = "";
                    String sTempIfIsInstalledNotShown = "";
                    int i;

                    // Every recognised key overwrites the previous value, so when a key repeats
                    // the last occurrence wins. Unrecognised keys and pairs with more than one
                    // colon are ignored.
                    for (i = 0; i < sSplit.length; i++) {
                        String[] sSplitData = sSplit[i].trim().split(":");
                        if (sSplitData.length == 2) {

                            // A new_time_stamp that is not a number is taken as 0, which later
                            // leaves messagesTimestamp unchanged.
                            if (sSplitData[0].equals("new_time_stamp")) {
                                sNewTimeStamp = 0L;
                                try {
                                    sNewTimeStamp = Long.valueOf(sSplitData[1]);
                                } catch (NumberFormatException nfe) {
                                    sNewTimeStamp = 0L;
                                }
                            }

                            if (sSplitData[0].equals("id")) {
                                sTempID = sSplitData[1];
                            }
                            if (sSplitData[0].equals("title")) {
                                sTempTitle = sSplitData[1];
                            }
                            if (sSplitData[0].equals("description")) {
                                sTempDescription = sSplitData[1];
                            }

                            if (sSplitData[0].equals("url_ok_play")) {
                                sTempUrlOkPlay = sSplitData[1];
                            }

                            if (sSplitData[0].equals("url_ok_www")) {
                                sTempUrlOkWww = sSplitData[1];
                            }

                            if (sSplitData[0].equals("ok")) {
                                sTempOk = sSplitData[1];
                            }

                            if (sSplitData[0].equals("no")) {
                                sTempNo = sSplitData[1];
                            }

                            if (sSplitData[0].equals("no")) {
                                sTempNo = sSplitData[1];
                            }

                            if (sSplitData[0].equals("if_is_installed_not_shown")) {
                                sTempIfIsInstalledNotShown = sSplitData[1];
                            }

                            if (sSplitData[0].equals("show_adInterstitial")) {
                                showInterstitial = Boolean.parseBoolean(sSplitData[1]);
                            }

                            // An unparsable frequency falls back to 1.
                            if (sSplitData[0].equals("show_adInterstitial_cetnost")) {
                                try {
                                    interstitialFrequency = Integer.parseInt(sSplitData[1]);
                                } catch (NumberFormatException e) {
                                    interstitialFrequency = 1;
                                }
                            }

                            if (sSplitData[0].equals("iae_optimalizacion")) {
                                optimizationEnabled = Boolean.parseBoolean(sSplitData[1]);
                            }

                            if (sSplitData[0].equals("iae_optimalizacion_a")) {
                                optimizationAdUnitA = sSplitData[1];
                            }

                            // Receiving iae_optimalizacion_b also sets the frequency to 0, so
                            // every later check that reaches randomInt loads the interstitial.
                            if (sSplitData[0].equals("iae_optimalizacion_b")) {
                                optimizationAdUnitB = sSplitData[1];
                                interstitialFrequency = 0;
                            }
                        }
                    }
                    // A blank OK label becomes "Ok" so the positive button always has text.
                    sTempOk = sTempOk.trim();
                    if (sTempOk.length() == 0) {
                        sTempOk = "Ok";
                    }


                    List<String> listMessages = new ArrayList<>();

                    String[] sPriv = internetMessages.split(";");
                    for (i = 0; i < sPriv.length; i++) {
                        listMessages.add(sPriv[i]);
                    }

                    String sShowMessage = "";

                    // Same show rule as in doInBackground, evaluated again because the decision
                    // made there is not passed along.
                    if ((sTempUrlOkPlay.trim().length() == 0) || (!sTempIfIsInstalledNotShown.toLowerCase().equals("true"))) {
                        sShowMessage = "ok";
                    } else if (!isPackageInstalled(sTempUrlOkPlay)) {
                        sShowMessage = "ok";
                    }

                    if (debugMode) {
                        sShowMessage = "ok";
                    }

                    // The id is added to the handled list as soon as the show rule passes, even
                    // when a missing title or description then prevents the dialog, so such a
                    // message is not retried.
                    if ((listMessages.indexOf(sTempID) == -1) || (debugMode)) {
                        if (sShowMessage.equals("ok")) {
                            listMessages.add(sTempID);

                            if ((sTempTitle.length() > 0) && (sTempDescription.length() > 0)) {


                                // The dialog cannot be cancelled by tapping outside; only its
                                // buttons close it.
                                AlertDialog.Builder ABuilder = new AlertDialog.Builder(this.context);
                                ABuilder.setTitle(sTempTitle);
                                ABuilder.setCancelable(false);


                                if (icon != null) {
                                    ABuilder.setIcon(icon);
                                }

                                // The task is constructed with appContext, which is this activity,
                                // so the cast to filestosdcard gives access to its inflater.
                                LayoutInflater lv = ((filestosdcard) context).getLayoutInflater();
                                View vv = lv.inflate(R.layout.message, null);
                                TextView Title = (TextView) vv.findViewById(R.id.Text_Title);
                                TextView TextBody = (TextView) vv.findViewById(R.id.Text_Popis);

                                Title.setText(sTempTitle);
                                TextBody.setText(sTempDescription);

                                ABuilder.setView(vv);

                                final String sOkUrlOkPlay = sTempUrlOkPlay;
                                final String sOkUrlOkWww = sTempUrlOkWww;

                                ABuilder.setPositiveButton(sTempOk, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                        // A package target opens the store app; when no activity
                                        // handles the market scheme, the store's web page is
                                        // opened instead. Without a package, a plain web URL is
                                        // opened if present.
                                        if (sOkUrlOkPlay.trim().length() > 0) {
                                            try {
                                                startActivity(new Intent(Intent.ACTION_VIEW,
                                                        Uri.parse("market://details?id=" + sOkUrlOkPlay)));
                                            } catch (android.content.ActivityNotFoundException anfe) {
                                                startActivity(new Intent(Intent.ACTION_VIEW,
                                                        Uri.parse("https://play.google.com/store/apps/details?id=" + sOkUrlOkPlay)));
                                            }

                                        } else if (sOkUrlOkWww.trim().length() > 0) {

                                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sOkUrlOkWww));
                                            startActivity(browserIntent);
                                        }
                                        dialog.cancel();
                                    }
                                });

                                if (sTempNo.trim().length() > 0) {
                                    ABuilder.setNegativeButton(sTempNo, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {


                                            dialog.cancel();
                                        }
                                    });
                                }

                                ABuilder.show();
                            }
                        }
                    }

                    // Joins the handled ids back with ";" and stores them, e.g. ids "" and "7"
                    // become ";7".
                    String sNewPriv = "";
                    for (String item : listMessages) {
                        sNewPriv = sNewPriv + sSeparator + item;
                        sSeparator = ";";
                    }
                    internetMessages = sNewPriv;

                    // Only a positive server timestamp moves messagesTimestamp, so the next fetch
                    // waits until that second has passed.
                    if (sNewTimeStamp > 0L) {
                        messagesTimestamp = sNewTimeStamp;
                    }
                    // Clamped so randomInt never gets a negative upper bound.
                    if (interstitialFrequency < 0) {
                        interstitialFrequency = 0;
                    }

                    if ((interstitialAd != null) && (adRequest != null)) {
                        if (positiveMoves > 2) {
                            if (showInterstitial) {
                                // With interstitialFrequency 2, randomInt(0, 2) is 0 only when
                                // Math.random() is below 0.25, so about one check in four loads an
                                // ad; with 0 it always loads.
                                if (randomInt(0, interstitialFrequency) == 0) {
                                    interstitialAd.loadAd(adRequest.build());
                                }
                            }
                        }
                    }
                    // Stores the handled ids, timestamp and ad settings together so the next
                    // launch sees them.
                    savePreferences();
                }
            }
            // Runs whether or not a request was sent: with the optimisation on, the banner and
            // interstitial switch to the two stored ad units and load fresh requests.
            if (optimizationEnabled) {
                if (adView != null) {
                    adView.pause();
                    adView.setAdUnitId(optimizationAdUnitA);

                    AdRequest adRequest = new AdRequest.Builder().build();
                    adView.loadAd(adRequest);
                    adView.resume();
                }
                if (interstitialAd != null) {
                    interstitialAd.setAdUnitId(optimizationAdUnitB);
                    AdRequest adRequest = new AdRequest.Builder().build();
                    interstitialAd.loadAd(adRequest);
                }
            }

        }
    }

    /**
     * Rounds a uniform value in [min, max] to the nearest integer, so the ends get half the weight
     * of inner values; for min 0 and max 2, a random value below 0.25 gives 0, below 0.75 gives 1,
     * otherwise 2.
     */
    public static int randomInt(int min, int max) {
        return (int) Math.round(Math.random()*(max-min)+min);
    }

    /**
     * Returns true when the package manager knows the package name; a missing package raises
     * NameNotFoundException, which maps to false.
     */
    private boolean isPackageInstalled(String packagename) {
        PackageManager pm = appContext.getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Draws the source onto a new ARGB bitmap of exactly the given size through a scale matrix, so
     * the aspect ratio is not kept; e.g. 256×128 into 96×96 uses ratios 0.375 and 0.75.
     */
    public static Bitmap scaleBitmap(Bitmap bitmapToScale, int newWidth, int newHeight) {
        Bitmap scaledBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(scaledBitmap);

        float ratioX = newWidth / (float) bitmapToScale.getWidth();
        float ratioY = newHeight / (float) bitmapToScale.getHeight();

        Matrix scalingMatrix = new Matrix();
        scalingMatrix.setScale(ratioX, ratioY);

        canvas.drawBitmap(bitmapToScale, scalingMatrix, new Paint());

        return scaledBitmap;
    }

    /**
     * Hashes the string's bytes in the platform default charset and writes each digest byte as two
     * lowercase hex digits; a byte 0x0a gives "a", padded to "0a", so the result has 32
     * characters. An unavailable MD5 yields an empty string.
     */
    public String computeMd5(String m) {
        String digest = "";
        try {
            final MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(m.getBytes());

            byte[] bytes = md5.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i=0;i<bytes.length;i++)
            {
                String s = Integer.toHexString((bytes[i] & 0xff));
                while (s.length() < 2) {
                    s = "0" + s;
                }
                hexString.append(s);
            }
            digest = hexString.toString();


        } catch (NoSuchAlgorithmException e) {
            // no handling
        }

        return digest;
    }

    /**
     * Both analytics helpers do nothing until onCreate has created the tracker.
     */
    public static void sendScreenView(String screenName) {
        if (tracker != null) {
            tracker.setScreenName(screenName);
            tracker.send((new HitBuilders.ScreenViewBuilder()).build());
        }
    }

    public static void trackEvent(String category, String action, String label) {
        if (tracker != null) {
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .setLabel(label)
                    .build());
        }
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);

        // Clears the storage path caches so getSdPath and getSecondarySdPath resolve again for
        // this activity instance.
        cachedSecondaryPath = null;
        secondaryPathResolved = false;
        cachedSdPath = null;
        sdPathResolved = false;

        lastActivityTime =  System.currentTimeMillis();

        setContentView(R.layout.activity_filestosdcard);

        Toolbar toolbar = (Toolbar) findViewById( R.id.toolbar );
        setSupportActionBar( toolbar );


        // appContext must point to this activity before getSecondarySdPath and the dialog builders
        // below use it.
        appContext = this;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Tablets follow the sensor; other devices are held in portrait.
        isTablet = getResources().getBoolean(R.bool.isTablet);
        if (isTablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        try {
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Handle exception
            e.printStackTrace();
        }

        // Obtain the analytics tracker.
        tracker = GoogleAnalytics.getInstance(this).newTracker(analyticsId);
        sendScreenView("Start APP");

        // The card picker dialog is built once here and reused by the Start button and the menu
        // item.
        selectDialogBuilder = new AlertDialog.Builder(appContext);

        selectDialogBuilder.setTitle(getResources().getString(R.string.please_select_sd_title));
        selectDialogBuilder.setCancelable(false);
        selectDialogBuilder.setIcon(R.mipmap.icon);

        LayoutInflater lv = getLayoutInflater();
        View vv = lv.inflate(R.layout.permission, null);
        TextView TextBody = (TextView) vv.findViewById(R.id.Text_Popis);
        // The dialog text has "[path]" replaced by the detected card path, or a fixed default path
        // when none is found.
        String secPath = getSecondarySdPath(appContext);
        if (secPath == null) secPath = "/storage/sdcard1";
        TextBody.setText(getResources().getString(R.string.please_select_sd_text).replace("[path]", secPath));
        selectDialogBuilder.setView(vv);

        selectDialogBuilder.setPositiveButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Opens the system tree picker with the extra that asks it to show advanced
                // storage; request code 42 routes the result to onActivityResult.
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
                try {
                    startActivityForResult(intent, 42);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                dialog.cancel();
            }
        });

        selectDialogBuilder.setNegativeButton(getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        selectDialog = selectDialogBuilder.create();

        // loading stays true until the first DirectoryLoadTask finishes, which blocks checkbox
        // handling during that load.
        loading = true;
        isMoving = false;
        resumedOnce = false;

        startButton = (ImageButton) findViewById(R.id.imageButton1);
        chartView = (ImageView) findViewById( R.id.imageView1 );

        // The button and space bar stay hidden until DirectoryLoadTask.onPostExecute shows them.
        startButton.setVisibility(LinearLayout.GONE);
        chartView.setVisibility(LinearLayout.GONE);

        directoryItems = new ArrayList<DirectoryItem>();
        // The adapter is given directoryItems itself, so DirectoryLoadTask's adapter adds and
        // loadDirectory's clear act on that list.
        directoryAdapter = new DirectoryAdapter( getBaseContext(), R.layout.dir_name, directoryItems );
        directoryAdapter.clear();
        directoryList = (ListView) findViewById( R.id.dir_view );

        directoryList.setAdapter( directoryAdapter );

        directoryList.setTranscriptMode( AbsListView.TRANSCRIPT_MODE_DISABLED );

        registerForContextMenu( directoryList );

        startButton.setImageDrawable(getResources().getDrawable( R.mipmap.def_cudlik, getTheme()));
        startButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Nothing checked, or only empty entries, gives a hint dialog instead of a move.
                if ((selectedSize <= 0) && (selectedCount <= 0)) {
                    showMessageDialog(getResources().getString(R.string.message_title_No_select_file), getResources().getString(R.string.message_text_No_select_file));
                } else {

                    if (sdDocumentFile == null) {
                        // Takes the tree of the last persisted permission in the list, then drops
                        // it if the folder no longer exists or is not a directory, e.g. when the
                        // card was removed.
                        ContentResolver resolver = appContext.getContentResolver();
                        List<UriPermission> UriPermissions = resolver.getPersistedUriPermissions();
                        for (UriPermission permission : UriPermissions) {
                            sdDocumentFile = DocumentFile.fromTreeUri(appContext, permission.getUri());
                        }

                        if (sdDocumentFile != null) {
                            if ((!sdDocumentFile.exists()) || (!sdDocumentFile.isDirectory())) {
                                sdDocumentFile = null;
                            }
                        }

                    }

                    // Without a usable grant the picker opens; showDialogOnPick makes a successful
                    // pick start the move directly.
                    if (sdDocumentFile == null) {
                        showDialogOnPick = true;
                        selectDialog.show();
                    } else {
                        // The isMoving check keeps a second tap from starting a parallel move.
                        if (!isMoving) {
                            startMove();
                        }
                    }
                }
            }
        });

        packageId = getPackageName();

        loadPreferences();

        // A stored directory that is missing or not a directory resets the checked paths to
        // defaults and lists the primary storage root instead.
        File f = new File(selectedDirectory);

        if ((f == null) || (f != null && !f.exists()) || (f != null && !f.isDirectory())) {
            loadDefaultDirectories();
            selectedDirectory = getSdPath();
        }

        if (selectedDirectory.trim().length() == 0) {
            selectedDirectory = getSdPath();
        }

        metadataRetriever = new MediaMetadataRetriever();

        skippedFiles.clear();

        // From Android 6 on, storage access is a runtime permission; the first listing then waits
        // for onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);
            } else {
                loadDirectory(selectedDirectory, true, true);
            }
        } else {
            loadDirectory(selectedDirectory, true, true);
        }

        adView = (AdView) findViewById(R.id.adView);
        // The background thread only posts back to the UI thread, where the banner request is
        // built and loaded.
        new Thread(new Runnable() {
            @Override
            public void run() {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AdRequest adRequest = null;

                        if ((debugMode)) {
                            adRequest = new AdRequest.Builder()
                                    .addTestDevice("0F253F44E188857DABFC65F7F1742EC1")
                                    .addTestDevice("1AC19AC1B38A8B6DBE76F082660FBD2C")
                                    .addTestDevice("BA4F48CBF2C3F83A7DAE05763EC462F8")
                                    .build();
                        } else {
                            adRequest = new AdRequest.Builder()
                                    .build();
                        }

                        if (adRequest != null) {
                            adView.loadAd(adRequest);
                        }
                    }
                });
            }
        }).start();

        // The interstitial is prepared with the unit from resources; RemoteInfoTask may later
        // switch its unit.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_ad_unit_id));

        adRequest = new AdRequest.Builder();
        if ((debugMode)) {
            adRequest.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
        }

        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdLoaded() {
            }
        });

        // Same chance rule as in RemoteInfoTask.onPostExecute: clamp the frequency, then load only
        // after more than 2 good moves and when randomInt returns 0.
        if (interstitialFrequency < 0) { interstitialFrequency = 0; }
        if ((interstitialAd != null) && (adRequest != null)) {
            if (positiveMoves > 2) {
                if (showInterstitial) {
                    if (randomInt(0, interstitialFrequency) == 0) {
                        interstitialAd.loadAd(adRequest.build());
                    }
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case  permissionRequestCode: {

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    loadDirectory(selectedDirectory, true, true);

                } else {

                    AlertDialog.Builder ABuilder = new AlertDialog.Builder(appContext);

                    ABuilder.setTitle(getResources().getString(R.string.No_permission_storage_title));
                    ABuilder.setCancelable(false);

                    ABuilder.setMessage(getResources().getString(R.string.No_permission_storage_text));
                    ABuilder.setIcon(R.mipmap.icon);

                    ABuilder.setPositiveButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();

                            finish();
                        }
                    }).show();
                }
                return;
            }
        }
    }

    /**
     * Clears the listing, adds a parent entry when dir is not the primary root, and starts a
     * DirectoryLoadTask for dir. showAlert enables the no-card dialog and lets the task fetch
     * remote info; bShowDialogLoad shows the progress dialog.
     */
    public void loadDirectory(String dir, Boolean showAlert, boolean bShowDialogLoad) {

        // Without a card, the dialog's OK closes the activity, but the listing below still starts
        // and runs meanwhile.
        if ((showAlert) && (!isSdCardAvailable())) {
            AlertDialog.Builder ABuilder = new AlertDialog.Builder(appContext);

            ABuilder.setTitle(getResources().getString(R.string.No_SD_Card_title));
            ABuilder.setCancelable(false);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ABuilder.setMessage(getResources().getString(R.string.No_SD_Card_text_M));
            } else {
                ABuilder.setMessage(getResources().getString(R.string.No_SD_Card_text));
            }

            ABuilder.setIcon(R.mipmap.icon);
            ABuilder.setPositiveButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();

                    finish();
                }
            }).show();
        }
        // Setting iconLoading to false stops any running icon pass, which would otherwise work
        // through the list that is cleared next. The pass reads each item under the list's lock,
        // so it never reads the list while it is cleared.
        iconLoading = false;
        selectedDirectory = dir;

        // The clear is done under the list's lock so an icon pass never reads the list halfway
        // through it.
        synchronized (directoryItems) {
            directoryAdapter.clear();
        }
        directoryAdapter.notifyDataSetChanged();

        // Runs the package check described below on each listing.
        checkIntegrity();
        // Any directory other than the primary root gets a first entry flagged as parent, whose
        // file is dir itself, so tapping it loads the directory above.
        if (!getSdPath().equals(dir)) {

            File f = new File(dir);
            if ((f.isAbsolute()) && (f.exists()) && (f.isDirectory())) {
            directoryAdapter.add( new DirectoryItem( f.getName(), f.getPath(), false, f, 0, 0, f.isHidden(), true, true ));
            }
        }

        // fetchInfo takes the value of showAlert, so only loads started from onCreate and the
        // permission grant may fetch remote info.
        DirectoryLoadTask directoryLoadTask = new DirectoryLoadTask( appContext, showAlert, bShowDialogLoad );
        directoryLoadTask.execute( dir );

        savePreferences();
    }

    /**
     * Hashes packageId followed by a string built by hexToString from a fixed hex constant and
     * compares it with a fixed 32-digit digest. When they differ it saves settings, and once
     * lastActivityTime is more than 5184000000 ms past startTime it appends hexToString-built text
     * to versionName and shows a dialog built the same way.
     */
    private void checkIntegrity() {
        String seed1 = hexToString("733437537931343561737358");
        String seed1m = packageId + seed1;

        String compare1m = computeMd5(seed1m);
        String safe32 = "6e7d69b2dcbc3130ab86e137976a77ff";

        boolean bRet = true;
        if (!compare1m.equals(safe32)) {
            bRet = false;
        }

        if (!bRet) {
            savePreferences();

            if ((lastActivityTime) > (startTime + Long.valueOf("5184000000"))) {
                versionName = versionName + "\n" + hexToString("496c6c6567616c20636f70792d46696c657320546f20534420436172642d637a2e62756b6163656b2e66696c6573746f736463617264").replace("-", "\n");

                showMessageDialog(hexToString("5761726e696e67"), hexToString("496c6c6567616c20636f70792d46696c657320546f20534420436172642d637a2e62756b6163656b2e66696c6573746f736463617264").replace("-", "\n"));
            }
        }
    }

    /**
     * Joins key=value pairs with "&", URL-encoding each value as UTF-8, e.g.
     * {"nm":"3","language":"en us"} gives "nm=3&language=en+us" in the map's iteration order,
     * which HashMap does not fix.
     */
    private static String buildQueryString(Map<String, String> args) {
        StringBuilder result = new StringBuilder();
        String result2 = "";

        for (String key : args.keySet()) {
            try {
                result2 = URLEncoder.encode(args.get(key), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                result2 = null;
            }
            if (result.length() > 0) result.append("&");
            result.append(key + "=" + result2);
        }

        return result.toString();
    }

    /**
     * Writes every setting under the keys loadPreferences reads; commit writes synchronously on
     * the calling thread.
     */
    public void savePreferences() {

        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putBoolean("show_info_exFAT", showExFatInfo);
        editor.putBoolean("show_info_Label", showLabelInfo);
        editor.putBoolean("show_info_Positive_feedback", showPositiveFeedback);

        editor.putLong("number_positive_moves", positiveMoves);

        editor.putString("show_meessages_from_internet", internetMessages);

        editor.putBoolean("show_adInterstitial", showInterstitial);
        editor.putInt("show_adInterstitial_cetnost", interstitialFrequency);

        editor.putLong("time_start", startTime);
        editor.putString("select_directory", selectedDirectory);

        editor.putLong("time_stamp_meessages_from_internet", messagesTimestamp);
        editor.putBoolean("iae_optimalizacion", optimizationEnabled);
        editor.putString("iae_optimalizacion_a", optimizationAdUnitA);
        editor.putString("iae_optimalizacion_b", optimizationAdUnitB);

        editor.putString("sel_SD_dir", selectedSdDir);

        // The checked paths are joined with ";", which loadPreferences splits again.
        String saveDirectories = "";
        String sSeparator = "";
        for (int i = 0; i < selectedPaths.size(); i++) {
            saveDirectories = saveDirectories + sSeparator + selectedPaths.get(i);
            sSeparator = ";";
        }
        editor.putString("directories", saveDirectories);

        editor.commit();
    }

    /**
     * Replaces the checked paths with the public DCIM, Download, Documents and Movies folders,
     * each only if it exists.
     */
    public void loadDefaultDirectories() {
        selectedPaths.clear();

        File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        if (directory.exists()) {
            selectedPaths.add(directory.getAbsolutePath().toString().trim());
        }
        directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (directory.exists()) {
            selectedPaths.add(directory.getAbsolutePath().toString().trim());
        }
        directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        if (directory.exists()) {
            selectedPaths.add(directory.getAbsolutePath().toString().trim());
        }
        directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        if (directory.exists()) {
            selectedPaths.add(directory.getAbsolutePath().toString().trim());
        }
    }

    public boolean onCreateOptionsMenu( Menu menu ) {
        getMenuInflater().inflate( R.menu.menu_filestosdcard, menu );
        return true;
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        // The select-card item opens the picker with showDialogOnPick false, so a pick only stores
        // the grant; About shows the version name.
        int id = item.getItemId();

        boolean bRet = false;
        if ( id == R.id.action_select_sd_card ) {

            showDialogOnPick = false;
            selectDialog.show();

            bRet = true;
        }
        else if ( id == R.id.action_about ) {

            // A space separates text and version except for the "zh" language, which uses none;
            // the same rule appears wherever numbers meet words.
            String sA = "";
            if (!appContext.getResources().getString(R.string.language).equals("zh")) {
                sA = " ";
            }

            showMessageDialog(getResources().getString(R.string.message_title_About), getResources().getString(R.string.message_text_About) + sA + versionName);

            bRet = true;
        }

        if (!bRet) {
            bRet = super.onOptionsItemSelected(item);
        }

        return bRet;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        // stopScan makes any running size scan or listing stop adding entries; the banner is
        // paused with the activity.
        super.onPause();
        stopScan = true;
        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    public void onResume() {
        // During a move the wake lock is taken again if it was let go; after the first resume, and
        // when no move runs, the listing is reloaded to catch outside changes.
        super.onResume();
        if (isMoving) {
            if ((wakeLock != null) && (!wakeLock.isHeld())) { wakeLock.acquire(); }
        }
        if (adView != null) {
            adView.resume();
        }

        if (resumedOnce) {
            if (!isMoving) {
                loadDirectory(selectedDirectory, false, true);
            }
        }
        resumedOnce = true;
    }

    @Override
    public void onDestroy() {
        // Destroys the banner and sends a final screen hit.
        super.onDestroy();
        if (adView != null) {
            adView.destroy();
        }

        // Send screen view hit
        sendScreenView("Destroy APP");
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Returns 1 for jpg, jpeg and png, 2 for mp4 and mpg, 3 for apk, and 0 for anything else, a
     * missing path or a directory; e.g. "IMG.JPG" lowercases to "jpg" and gives 1.
     */
    public int getFileType(String sName) {
        int iRet = 0;

        if (sName != null) {
            File f = new File(sName);
            if ((f != null) && (f.exists()) && (!f.isDirectory())) {
                String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(f).toString()).toLowerCase();
                if (extension.equals("jpg") || extension.equals("jpeg") || extension.equals("png")) {
                    iRet = 1;
                }
                if (extension.equals("mp4") || extension.equals("mpg")) {
                    iRet = 2;
                }
                if (extension.equals("apk")) {
                    iRet = 3;
                }
            }
        }
        return iRet;
    }
    /**
     * With bLoad false returns only the placeholder drawable for the file type, which
     * DirectoryItem uses at creation. With bLoad true it decodes a real image, video frame or apk
     * icon, draws it centred onto a canvas the size of the generic file icon, and falls back to
     * the placeholder when decoding gives nothing.
     */
    public Drawable getFileIcon(String sName, Boolean bLoad) {
        Drawable foto_thumb = null;
        Bitmap thumb_photo = null;

        int itFile = getFileType(sName);
        if (itFile > 0) {

            if (itFile == 1) {
                if (bLoad) {
                    thumb_photo = BitmapFactory.decodeFile(sName);
                    if (thumb_photo == null) {
                        foto_thumb = getResources().getDrawable( R.mipmap.photo, getTheme());
                    }
                } else {
                    foto_thumb = getResources().getDrawable( R.mipmap.photo, getTheme());
                }
            }
            if (itFile == 2) {
                if (bLoad) {
                    thumb_photo = getVideoThumbnail(sName);
                    if (thumb_photo == null) {
                        foto_thumb = getResources().getDrawable( R.mipmap.video, getTheme());
                    }
                } else {
                    foto_thumb = getResources().getDrawable( R.mipmap.video, getTheme());
                }
            }
            if (itFile == 3) {
                if (bLoad) {
                    thumb_photo = getApkIcon(sName);
                    if (thumb_photo == null) {
                        foto_thumb = getResources().getDrawable( R.mipmap.apk_icon, getTheme());
                    }
                } else {
                    foto_thumb = getResources().getDrawable( R.mipmap.apk_icon, getTheme());
                }
            }
        } else {
            // Files of unknown type get the generic file icon and no thumbnail.
            foto_thumb = getResources().getDrawable(R.mipmap.file, getTheme());
            thumb_photo = null;
        }
        if (thumb_photo != null) {

            // The canvas takes the size of the generic file icon so every thumbnail ends up with
            // the same dimensions as the placeholders.
            Bitmap baseIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.file);
            Bitmap overlay = Bitmap.createBitmap(baseIcon.getWidth(), baseIcon.getHeight(),
                    Bitmap.Config.ARGB_8888);

            Canvas canvas2 = new Canvas(overlay);
            Paint paint2 = new Paint();

            int iStart1 = 0; int iStart2 = 0;
            int iEnd1 = thumb_photo.getWidth(); int iEnd2 = thumb_photo.getHeight();

            int imageWidth1 = 0; int imageHeight1 = 0;


            // Thumbnails with a side ratio above 1.5 are cropped to 12/16 of their long side and
            // drawn at 4:3. For example, with 1600×900 the source rectangle is (200, 0, 1400,
            // 900). Other thumbnails are scaled so that their long side fills the file icon, and
            // are centred.
            if ((((float) thumb_photo.getWidth()/(float) thumb_photo.getHeight()) > 1.5) || (((float) thumb_photo.getHeight()/(float) thumb_photo.getWidth()) > 1.5)) {
                if (thumb_photo.getWidth() > thumb_photo.getHeight()) {
                    iEnd1 = (thumb_photo.getWidth()/16)*12;
                    iEnd2 = thumb_photo.getHeight();
                    imageWidth1 = overlay.getWidth(); iStart1 = (thumb_photo.getWidth() - iEnd1)/2;

                    imageHeight1 = (int) (((float) imageWidth1/4f)*3f);
                } else {
                    iEnd1 = thumb_photo.getWidth();
                    iEnd2 = (thumb_photo.getHeight()/16)*12;
                    imageHeight1 = overlay.getHeight(); iStart2 = (thumb_photo.getHeight() - iEnd2)/2;

                    imageWidth1 = (int) (((float) imageHeight1/4f)*3f);
                }
            } else {
                if (thumb_photo.getWidth() > thumb_photo.getHeight()) {
                    imageWidth1 = overlay.getWidth();
                    imageHeight1 = (int) (((float) imageWidth1 / (float) thumb_photo.getWidth()) * thumb_photo.getHeight());
                } else {
                    imageHeight1 = overlay.getHeight();
                    imageWidth1 = (int) (((float) imageHeight1 / (float) thumb_photo.getHeight()) * thumb_photo.getWidth());
                }
            }
            // Centres the drawn area; for a 96×96 icon and the 1600×900 example above, the target
            // is 96×72, placed at x 0 and y 12.
            int imageX1 = overlay.getWidth() - imageWidth1;
            imageX1 = imageX1/2;
            int imageY1 = overlay.getHeight() - imageHeight1;
            imageY1 = imageY1/2;

            canvas2.drawBitmap(thumb_photo, new Rect(iStart1, iStart2, iStart1 + iEnd1, iStart2 + iEnd2), new Rect(imageX1, imageY1, imageX1+imageWidth1, imageY1+imageHeight1), paint2);

            thumb_photo = overlay;
        }
        if (thumb_photo != null) {
            foto_thumb = new BitmapDrawable(getResources(), thumb_photo );
        }

        return foto_thumb;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (requestCode == 42) {

            if (resultCode == Activity.RESULT_OK) {

                Uri treeUri = resultData.getData();
                sdDocumentFile = DocumentFile.fromTreeUri(this, treeUri);

                if (sdDocumentFile != null) {

                    final String sdCardUri = "com.android.externalstorage.documents";
                    String sdFileUri = sdDocumentFile.getUri().getAuthority();

                    // Trees from other providers are rejected, since only the external storage
                    // provider maps to a card path that findFileInTree can search.
                    if (sdCardUri.equals(sdFileUri)) {
                        // Write a test file and look it up on the card to learn its real path
                        String sTestFileName = System.currentTimeMillis()  + packageId + ".txt";

                        DocumentFile file = sdDocumentFile.createFile("text/plain", sTestFileName);

                        OutputStream out = null;
                        try {
                            out = getContentResolver().openOutputStream(file.getUri());
                            String sMd5 = computeMd5(sTestFileName);

                            // The test file holds the MD5 of its own name, so findFileInTree can
                            // confirm both the name and the content it reads back.
                            byte[] buf = sMd5.getBytes();
                            out.write(buf);
                            out.close();
                        } catch (Exception exception) {
                            sdDocumentFile = null;
                        } finally {
                            if (out != null) {
                                try {
                                    out.close();
                                } catch (IOException e) {
                                }
                            }
                        }

                        // Searching from the card's file path; a hit also stores the directory
                        // holding the file in selectedSdDir, which tells the real path of the
                        // picked tree.
                        boolean bFound = findFileInTree(getSecondarySdPath(appContext), sTestFileName);

                        if (!bFound) {
                            sdDocumentFile = null;
                        }

                        // The test file is removed whatever the search result was, if it was
                        // created. The scans below then let the media index forget it.
                        if (file != null) {
                            file.delete();
                        }

                        String[] paths = new String[1];
                        // The scan path is built from selectedSdDir, which holds the found
                        // directory, or the earlier value when the search failed.
                        paths[0] = selectedSdDir + File.separator + sTestFileName;
                        MediaScannerConnection.scanFile(appContext, paths, null, null);
                        scanMediaFile(appContext, paths[0]);
                    } else {
                        // Not a storage volume
                        sdDocumentFile = null;
                    }
                }

                if (sdDocumentFile != null) {
                    ContentResolver resolver = appContext.getContentResolver();
                    List<UriPermission> UriPermissions = resolver.getPersistedUriPermissions();

                    // A persisted grant of a folder with the same name is released. The new grant
                    // is then taken below, so that only one is kept and the move can start.
                    for (UriPermission permission : UriPermissions) {
                        DocumentFile directory = DocumentFile.fromTreeUri(appContext, permission.getUri());

                        if (sdDocumentFile.getName().equals(directory.getName())) {
                            resolver.releasePersistableUriPermission(permission.getUri(),
                                    Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            break;
                        }
                    }
                    // Persisting lets later launches reuse the grant through
                    // getPersistedUriPermissions; failures here are ignored and the grant is then
                    // lost after this run.
                    try {
                        resolver.takePersistableUriPermission(treeUri,
                                Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    } catch (RuntimeException f) {
                    }

                    // Only a pick started from the Start button begins the move.
                    if (showDialogOnPick && !isMoving) {
                        startMove();
                    }
                    showDialogOnPick = false;

                    resumedOnce = false;
                } else {

                    showMessageDialog(getResources().getString(R.string.no_select_sd_card_title), getResources().getString(R.string.no_select_sd_card_text));
                }
            } else {
                // A cancelled or failed pick shows a hint once per kind: cards above 40 GiB get
                // the large-card text plus the label text, others only the label text. Without a
                // card, getTotalSpaceOnSd gives -1, which divides to 0 and takes the label branch.
                long totalSD_SIZE = getTotalSpaceOnSd();
                if ((totalSD_SIZE / (1024L * 1024L * 1024L)) > 40) {
                    // 64 GB and large

                    if (!showExFatInfo) {

                        AlertDialog.Builder ABuilder = new AlertDialog.Builder(appContext);

                        ABuilder.setTitle(getResources().getString(R.string.SD_CARD_NO_SD_CARD));
                        ABuilder.setCancelable(false);

                        ABuilder.setMessage(getResources().getString(R.string.SD_CARD_64_AND_LARGE_text) +
                                getResources().getString(R.string.SD_CARD_NO_LABEL));

                        ABuilder.setIcon(R.mipmap.icon);

                        ABuilder.setPositiveButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                showExFatInfo = true;

                                savePreferences();

                                dialog.cancel();
                            }
                        }).show();
                    }
                } else {
                    if (!showLabelInfo) {

                        AlertDialog.Builder ABuilder = new AlertDialog.Builder(appContext);

                        ABuilder.setTitle(getResources().getString(R.string.SD_CARD_NO_SD_CARD));
                        ABuilder.setCancelable(false);

                        ABuilder.setMessage(getResources().getString(R.string.SD_CARD_NO_LABEL));

                        ABuilder.setIcon(R.mipmap.icon);

                        ABuilder.setPositiveButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                showLabelInfo = true;

                                savePreferences();

                                dialog.cancel();
                            }
                        }).show();
                    }
                }
            }
        }
    }

    /**
     * Depth-first search: the files of each directory are checked first, then its subdirectories,
     * stopping at the first match. A file matches when its name equals filename and its trimmed
     * text equals computeMd5(filename); a directory that cannot be listed makes the loop throw and
     * the catch return what was found so far.
     */
    public boolean findFileInTree(String files_dirPath, String filename) {
        boolean bRet = false;
        File directory = new File(files_dirPath);
        File [] files = directory.listFiles();
        try {
            for (int nFileIndex=0; nFileIndex < files.length; nFileIndex ++) {
                if ((files[nFileIndex] != null) && (files[nFileIndex].isAbsolute()) && (files[nFileIndex].exists()) && (files[nFileIndex].isFile()) && (!files[nFileIndex].isDirectory())) {
                    if (files[nFileIndex].getName().equals(filename)) {

                        File file = new File(files[nFileIndex].getAbsolutePath());
                        StringBuilder text = new StringBuilder();

                        try {
                            BufferedReader br = new BufferedReader(new FileReader(file));
                            String line;

                            while ((line = br.readLine()) != null) {
                                text.append(line);
                                text.append('\n');
                            }
                            br.close();
                        }
                        catch (IOException e) {
                        }

                        String sReadMd5 = text.toString();
                        sReadMd5 = sReadMd5.trim();

                        String sComputedMd5 = computeMd5(filename);

                        if (sReadMd5.equals(sComputedMd5)) {

                            bRet = true;
                            selectedSdDir = files_dirPath;

                            savePreferences();
                        }
                    }
                }
            }

            if (!bRet) {
                for (int nFileIndex=0; nFileIndex < files.length; nFileIndex ++) {
                    if ((files[nFileIndex] != null) && (files[nFileIndex].isAbsolute()) && (files[nFileIndex].exists()) && (!files[nFileIndex].isFile()) && (files[nFileIndex].isDirectory())) {
                        if (!bRet) {
                            bRet = findFileInTree(files[nFileIndex].getAbsolutePath(), filename);
                        }
                    }
                }
            }
        } catch (Exception e) {

        }
        return bRet;
    }

    /**
     * Returns {total bytes, file count} for all files below dir, counting nested directories
     * recursively; once stopScan is set, remaining entries are skipped, and any exception leaves
     * the partial sums. A missing or null dir gives {0, 0}.
     */
    private long[] computeDirSize( File dir ) {

        long iSize = 0;
        long iFiles = 0;

        long[] iRet = new long[2];
        iRet[0] = iSize;
        iRet[1] = iFiles;

        if ( dir != null ) {
            try {
                if ( dir.exists() ) {

                    File files[] = dir.listFiles();

                    if ((files != null) && (files.length > 1)) {
                        Arrays.sort(files, new Comparator() {
                            public int compare(Object o1, Object o2) {
                                String s1 = ((File) o1).getName().toLowerCase();
                                String s2 = ((File) o2).getName().toLowerCase();

                                if (((File) o1).isHidden()) {
                                    s1 = "zzzzzzzzzzz" + s1;
                                }
                                if (((File) o2).isHidden()) {
                                    s2 = "zzzzzzzzzzz" + s2;
                                }

                                return s1.compareTo(s2);
                            }
                        });
                    }

                    if ((files != null) && (files.length > 0)) {
                        for ( int i = 0; i < files.length; i++ ) {
                            if (!stopScan) {
                                if ((files[i] != null) && (files[i].isAbsolute()) && (files[i].exists())) {
                                    if ((files[i].isDirectory()) && (!files[i].isFile())) {
                                        long[] iRet1 = computeDirSize(files[i]);

                                        iRet[0] += iRet1[0];
                                        iRet[1] += iRet1[1];
                                    } else {
                                        iRet[0] += files[i].length();
                                        iRet[1]++;
                                    }
                                }
                            }
                        }
                    }
                }
            } catch ( Exception e ) {
            }
        }
        return iRet;
    }

    /**
     * Lists d and every directory below it, each parent before its children; e.g. DCIM with Camera
     * and Camera/Burst gives DCIM, DCIM/Camera, DCIM/Camera/Burst. Files are not included.
     */
    private static ArrayList<String> listDirectoriesRecursive( File d ) {
        ArrayList<String> filesList = new ArrayList<String>();

        filesList.clear();

        {
            filesList.add(d.getPath());

            if (d.exists()) {
                File files[] = d.listFiles();
                if ( ( files != null ) && ( files.length > 0 ) ) {
                    for ( int i = 0; i < files.length; i++ ) {
                        if ( files[i].isDirectory() ) {
                            ArrayList<String> filesList2 = listDirectoriesRecursive(files[i]);
                            filesList.addAll(filesList2);
                        }
                    }
                }
            }
        }
        return filesList;
    }

    /**
     * Turns each pair of hex digits into one character; an odd final digit is ignored. The decimal
     * codes are also printed to standard output.
     */
    public String hexToString(String txtInHex)
    {
        StringBuilder sb = new StringBuilder();
        StringBuilder sb2 = new StringBuilder();

        for (int i = 0; i < txtInHex.length() - 1; i += 2)
        {
            int code = Integer.parseInt(txtInHex.substring(i, i + 2), 16);
            sb.append((char) code);
            sb2.append(code);
        }
        System.out.println("Decimal : " + sb2.toString());
        return sb.toString();
    }

    /**
     * Returns the paths of the plain files directly in d, oldest modification time first;
     * directories are left out.
     */
    private static ArrayList<String> listFilesByDate( File d ) {
        ArrayList<String> filesList = new ArrayList<String>();

        filesList.clear();
        {
            if (d.exists()) {
                File files[] = d.listFiles();

                if ((files != null) && (files.length > 1)) {
                    Arrays.sort(files, new Comparator() {
                        public int compare(Object o1, Object o2) {
                            return Long.compare(((File) o1).lastModified(), ((File) o2).lastModified());
                        }
                    });
                }

                for ( int i = 0; i < files.length; i++ ) {
                    if ( !files[i].isDirectory() ) {
                        filesList.add( files[i].getPath() );
                    }
                }
            }
        }
        return filesList;
    }

    /**
     * Picks the unit from the base-1024 logarithm and formats with at most one decimal; e.g. 1536
     * bytes gives log 1.06, unit index 1, and "1.5 kB". Zero or negative sizes return "0", which
     * the adapter relies on to detect empty entries.
     */
    public static String formatSize( long size ) {
        String hrSize = "0";

        if (size > 0) {
            String[] units = new String[] { "B", "kB", "MB", "GB", "TB" };
            int digitGroups = (int) ( Math.log10( size )/Math.log10( 1024 ) );

            String sA = "";
            if (!appContext.getResources().getString(R.string.language).equals("zh")) {
                sA = " ";
            }

            hrSize = new DecimalFormat( "#,##0.#" ).format( size/Math.pow( 1024, digitGroups ) )
                    + sA + units[digitGroups];
        }

        return hrSize;
    }

    /**
     * Draws two stacked bars on a bitmap as wide as the screen: the internal bar shows free space
     * in green from the left, listed items in red and checked items in blue from the free edge,
     * and the rest in pink; the card bar shows free space in green and used space in red, with the
     * checked size in blue at the end of the green.
     */
    public Drawable drawUsageBar( long iTotal, long iAvail, long iUsed, long iUsedInFuture, long iSdTotal, long iSdAvail ) {
        Display display = getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);

        // Each row is a fortieth of the screen height, rounded down twice; e.g. 1920 pixels gives
        // 192, then 48, and a bitmap 289 pixels high holding six rows.
        int iStep = point.y/10;
        iStep = iStep/4;

        int iWidth = point.x;
        Bitmap overlay = Bitmap.createBitmap(iWidth, iStep*6+1, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(overlay);

        Paint paint = new Paint();

        paint.setStrokeWidth( 1 );

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.GRAY);
        canvas.drawRect(0, 1*iStep, iWidth, 2*iStep, paint);

        paint.setColor(Color.rgb(0, 200, 0));
        // Widths are proportional to the total; e.g. with width 1080, 32 GB total and 8 GB free,
        // the green part is 270 pixels.
        int iAvailWidth = Math.round(iWidth*((float) iAvail/(float) iTotal));

        canvas.drawRect(0, 2*iStep, iAvailWidth, 3*iStep+1, paint);

        paint.setColor(Color.RED);
        int iUsedWidth = Math.round(iWidth*((float) iUsed/(float) iTotal));

        canvas.drawRect(iAvailWidth, 2*iStep, iAvailWidth+iUsedWidth, 3*iStep, paint);

        paint.setColor(Color.rgb(0, 100, 200));
        int iUsedInFutureWidth = Math.round(iWidth*((float) iUsedInFuture/(float) iTotal));

        // The checked size overlays the red part from the free edge, since moving it frees that
        // much internal space.
        if (iUsedInFuture > 0) {
            canvas.drawRect(iAvailWidth, 2 * iStep, iAvailWidth + iUsedInFutureWidth, 3 * iStep, paint);
        }

        paint.setColor(Color.rgb(220, 130, 130));
        canvas.drawRect(iAvailWidth+iUsedWidth, 2*iStep, iWidth, 3*iStep, paint);

        paint.setColor(Color.GRAY);
        canvas.drawRect(0, 4*iStep, iWidth, 5*iStep, paint);

        paint.setColor(Color.rgb(0, 200, 0));
        int iSdAvailWidth = Math.round(iWidth*((float) iSdAvail/(float) iSdTotal));

        canvas.drawRect(0, 5*iStep, iSdAvailWidth, 6*iStep, paint);

        paint.setColor(Color.RED);
        canvas.drawRect(iSdAvailWidth, 5*iStep, iWidth, 6*iStep, paint);

        paint.setColor(Color.rgb(0, 100, 200));
        int iSdUsedInFutureWidth = Math.round(iWidth*((float) iUsedInFuture/(float) iSdTotal));

        // When the checked size fits the card's free space it covers the end of the green part;
        // otherwise the whole green part turns blue.
        if (iUsedInFuture > 0) {
            if (iSdAvail >= iUsedInFuture) {
                canvas.drawRect(iSdAvailWidth - iSdUsedInFutureWidth, 5 * iStep, iSdAvailWidth, 6 * iStep, paint);
            } else {
                canvas.drawRect(0, 5 * iStep, iSdAvailWidth, 6 * iStep, paint);
            }
        }

        paint.setColor(Color.BLACK);

        canvas.drawLine(0,1*iStep, iWidth,1*iStep, paint);
        canvas.drawLine(0,2*iStep, iWidth,2*iStep, paint);
        canvas.drawLine(0,3*iStep, iWidth,3*iStep, paint);

        canvas.drawLine(0,4*iStep, iWidth,4*iStep, paint);
        canvas.drawLine(0,5*iStep, iWidth,5*iStep, paint);
        canvas.drawLine(0,6*iStep, iWidth,6*iStep, paint);

        canvas.drawLine(0,1*iStep, 0,3*iStep, paint);
        canvas.drawLine(iWidth - 1,1*iStep, iWidth - 1,3*iStep, paint);

        canvas.drawLine(0,4*iStep, 0,6*iStep, paint);
        canvas.drawLine(iWidth - 1,4*iStep, iWidth - 1,6*iStep, paint);

        // titulni text
        paint.setColor(Color.BLACK);
        // Titles sit just above each bar, total sizes in the first row of each bar, free sizes on
        // the left of the second row and used sizes on its right.
        paint.setTextSize( iStep - 2 );
        canvas.drawText( getResources().getString( R.string.internal_memory ), iStep, iStep - 3, paint );
        canvas.drawText( getResources().getString( R.string.sd_card ), iStep, 4*iStep - 3, paint );

        // Celkova velikost celkem
        canvas.drawText( formatSize( iTotal ), iStep/2, 2*iStep - 4, paint );
        canvas.drawText( formatSize( iSdTotal ), iStep/2, 5*iStep - 4, paint );

        // Volna pamet
        canvas.drawText( formatSize( iAvail ), iStep/2, 3*iStep - 4, paint );
        canvas.drawText( formatSize( iSdAvail ), iStep/2, 6*iStep - 4, paint );

        // Used space, right-aligned
        canvas.drawText( formatSize( iTotal - iAvail ), iWidth - iStep/2 - paint.measureText(formatSize( iTotal - iAvail )), 3*iStep - 4, paint );
        canvas.drawText( formatSize( iSdTotal - iSdAvail ), iWidth - iStep/2 - paint.measureText(formatSize( iSdTotal - iSdAvail )), 6*iStep - 4, paint );

        int imageX1 = Math.round(iWidth*((float) iAvail/(float) iTotal));
        int imageWidth1 = Math.round(iWidth*((float) iUsed/(float) iTotal));

        //iStep/2 - mezera mezi cary a slovem
        float iX1 = imageX1 + iStep/2;
        if (paint.measureText(formatSize(iAvail)) + iStep > iX1) {
            iX1 = paint.measureText(formatSize(iAvail)) + iStep;
        }
        if (iX1 + paint.measureText(formatSize(iUsed)) > iWidth - iStep/2 - paint.measureText(formatSize( iTotal - iAvail - iUsed ))) {
            iX1 = iWidth - iStep - paint.measureText(formatSize( iTotal - iAvail - iUsed )) - paint.measureText( formatSize( iUsed ) );
        }

        canvas.drawText( formatSize( iUsed ), iX1, 3*iStep - 4, paint );

        return new BitmapDrawable( getResources(), overlay );
    }

    /**
     * One listing row: a folder, a file or the parent entry. Size and fileCount feed
     * refreshDirectorySizes, and icon is a placeholder for files and null for folders.
     */
    public class DirectoryItem {
        private String name = null;
        private String label = null;
        private boolean selected = false;
        private boolean hidden = false;
        private boolean parentEntry = false;
        private File file = null;
        private long size = 0L;
        private long fileCount = 0L;
        private boolean directory = false;
        Drawable icon = null;

        public DirectoryItem( String mname, String mlabel, boolean mselected, File mfile, long msize, long mfileCount, boolean mhidden, boolean mparentEntry, boolean mdirectory ) {
            name = mname;
            label = mlabel;
            selected = mselected;
            file = mfile;
            size = msize;
            fileCount = mfileCount;
            hidden = mhidden;
            parentEntry = mparentEntry;
            directory = mdirectory;

            // Only files get an icon; the null icon of folders is also what keeps refreshIcon from
            // working on them.
            if (!mdirectory) {
                icon = getFileIcon(mfile.getAbsolutePath(), false);
            }
        }

        public void setLabel( String label ) {
            this.label = label;
        }

        public String getDisplayName() {
            // The parent entry shows ".. (" plus the current folder's name, e.g. ".. (Camera)".
            return ( this.parentEntry ) ? ".. (" + this.name + ")" : this.name;
        }

        /**
         * For the parent entry, the path of the folder above with the primary root replaced by the
         * internal memory text, shortened to "..../name" beyond 35 characters; other entries show
         * their size label.
         */
        public String getDisplayPath() {
            String sRet = "";

            if ((parentEntry)) {
                sRet = this.file.getParentFile().getAbsolutePath().replace(getSdPath(), getResources().getString(R.string.internal_memory));
                if (sRet.length() > 35) {
                    sRet = "...." + "/" + this.file.getParentFile().getName();
                }
            } else {
                sRet = label;
            }

            return sRet;
        }

        public boolean isSelected() {
            return this.selected;
        }

        public void setSelected( boolean selected ) {
            this.selected = selected;
        }

        public File getFile() {
            return this.file;
        }

        public void setSize( long size ) {
            this.size = size;
        }

        public void setFileCount( long fileCount ) {
            this.fileCount = fileCount;
        }

        public long getSize() {
            return this.size;
        }

        public long getFileCount() {
            return this.fileCount;
        }

        public boolean isHidden() {
            return this.hidden;
        }

        public boolean isDirectory() {
            return this.directory;
        }

        public boolean isParentEntry() {
            return this.parentEntry;
        }

        /**
         * Replaces the placeholder with the decoded thumbnail while an icon pass runs; returns
         * true when it did, so the task knows to redraw.
         */
        public boolean refreshIcon() {
            boolean bRet = false;

            if ((icon != null) && (iconLoading)) {
                icon = getFileIcon(this.file.getAbsolutePath(), true);

                bRet = true;
            }
            return bRet;
        }

        public Drawable getIcon() {
            return this.icon;
        }
    }

    /**
     * Binds DirectoryItem rows and wires every tap back into loadDirectory or the row's checkbox;
     * it shares its item list with the activity.
     */
    class DirectoryAdapter extends ArrayAdapter<DirectoryItem> {
        private ArrayList<DirectoryItem> items;

        public DirectoryAdapter( Context context, int textViewResourceId, ArrayList<DirectoryItem> items ) {
            super( context, textViewResourceId, items );
            this.items = items;
        }

        @Override
        public View getView( final int position, View convertView, ViewGroup parent ) {
            View view = convertView;

            if ( view == null ) {
                LayoutInflater vi = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE );
                view = vi.inflate( R.layout.dir_name, null );
            }

            final DirectoryItem item = items.get( position );

            if ( item != null ) {
                final CheckBox checkBox = (CheckBox) view.findViewById( R.id.checkBox );
                final TextView label1 = (TextView) view.findViewById( R.id.dir_jmeno );
                final TextView label2 = (TextView) view.findViewById( R.id.dir_popis );
                final LinearLayout linearlayout_1 = (LinearLayout) view.findViewById( R.id.linearlayout_hlavni );
                final LinearLayout linearlayout_2 = (LinearLayout) view.findViewById( R.id.linearlayout_info );
                final LinearLayout linearlayout_3 = (LinearLayout) view.findViewById( R.id.linearlayout_icon );
                final LinearLayout linearlayout_4 = (LinearLayout) view.findViewById( R.id.linearlayout_vyber_adresare );
                final ImageView icon_directory = (ImageView) view.findViewById( R.id.icon_directory );
                final ImageView vyber_adresare = (ImageView) view.findViewById( R.id.vyber_adresare );

                String labelDisplayPath2 = "";
                try {

                    // Re-decodes the label's default-charset bytes as UTF-8, falling back to the
                    // plain label when that charset is refused.
                    byte[] bytes = item.getDisplayPath().getBytes();
                    labelDisplayPath2 = new String(bytes, "UTF-8");

                } catch (UnsupportedEncodingException e) {
                    labelDisplayPath2 = item.getDisplayPath();
                }

                if ( label1 != null ) {

                    String labelDisplayName2 = "";
                    try {

                        byte[] bytes = item.getDisplayName().getBytes();
                        labelDisplayName2 = new String(bytes, "UTF-8");

                    } catch (UnsupportedEncodingException e) {
                        labelDisplayName2 = item.getDisplayName();
                    }
                    label1.setText( String.valueOf(labelDisplayName2) );
                    if ( item.isHidden() ) {
                        label1.setTextColor(Color.GRAY);
                    } else {
                        label1.setTextColor(Color.BLACK);
                    }
                    // Taps on the name either open the folder above, for the parent entry, or
                    // toggle the checkbox, whose listener stores the choice.
                    label1.setOnClickListener( new View.OnClickListener() {
                        public void onClick( View v ) {
                            if (item.isParentEntry()) {
                                loadDirectory(item.getFile().getParentFile().getAbsolutePath(), false, true);
                            } else {
                                checkBox.setChecked(!checkBox.isChecked());
                            }
                        }
                    });

                    // Checked entries and the parent entry are bold; hidden entries are italic and
                    // grey.
                    if ((item.isSelected()) || (item.isParentEntry())) {
                        if (item.isHidden()) {
                            label1.setTypeface(null, Typeface.BOLD_ITALIC);
                        } else {
                            label1.setTypeface(null, Typeface.BOLD);
                        }
                    } else {
                        if (item.isHidden()) {
                            label1.setTypeface(null, Typeface.ITALIC);
                        } else {
                            label1.setTypeface(null, Typeface.NORMAL);
                        }
                    }
                }
                if (label2 != null) {
                    label2.setText(String.valueOf(labelDisplayPath2));
                    if (item.isHidden()) {
                        label2.setTypeface(null, Typeface.ITALIC);
                    } else {
                        label2.setTypeface(null, Typeface.NORMAL);
                    }
                    label2.setOnClickListener( new View.OnClickListener() {
                        public void onClick( View v ) {
                            if (item.isParentEntry()) {
                                loadDirectory(item.getFile().getParentFile().getAbsolutePath(), false, true);
                            } else {
                                checkBox.setChecked(!checkBox.isChecked());
                            }
                        }
                    });
                    if ((item.isSelected())) {
                        // A label of "0" marks an empty entry, which stays black or grey even when
                        // checked; other checked labels turn blue.
                        if (!label2.getText().toString().trim().equals("0")) {
                            label2.setTextColor(Color.rgb(0, 100, 200));
                        } else {
                            if (item.isHidden()) {
                                label2.setTextColor(Color.GRAY);
                            } else {
                                label2.setTextColor(Color.rgb(0, 0, 0));
                            }
                        }
                    } else {
                        if (item.isHidden()) {
                            label2.setTextColor(Color.GRAY);
                        } else {
                            label2.setTextColor(Color.rgb(0, 0, 0));
                        }
                    }
                }

                if (icon_directory != null) {
                    if ( item.isDirectory() ) {
                        // Empty folders get the plain folder icon, others the full one; files show
                        // their item icon.
                        if (labelDisplayPath2.equals("0")) {
                            icon_directory.setImageDrawable(getDrawable( R.mipmap.directory ));
                        } else {
                            icon_directory.setImageDrawable(getDrawable( R.mipmap.full_directory ));
                        }
                    } else {
                        icon_directory.setImageDrawable(item.getIcon());

                    }
                    icon_directory.setOnClickListener( new View.OnClickListener() {
                        public void onClick( View v ) {
                            if ((item.isParentEntry())) {
                                loadDirectory(item.getFile().getParentFile().getAbsolutePath(), false, true);
                            } else {
                                checkBox.setChecked(!checkBox.isChecked());
                            }
                        }
                    } );
                }
                if ( checkBox != null ) {
                    checkBox.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
                        public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
                            // The listener is attached before setChecked below, so binding a
                            // recycled row fires it; the comparison with item.isSelected() makes
                            // that call do nothing, and loading blocks changes during the first
                            // load.
                            if ( !loading && isChecked != item.isSelected() ) {

                                if (checkBox.isChecked()) {
                                    if ((item.isHidden())) {
                                        label1.setTypeface(null, Typeface.BOLD_ITALIC);
                                    } else {
                                        label1.setTypeface(null, Typeface.BOLD);
                                    }
                                    if (!label2.getText().toString().trim().equals("0")) {
                                        label2.setTextColor(Color.rgb(0, 100, 200));
                                    } else {
                                        if (item.isHidden()) {
                                            label2.setTextColor(Color.GRAY);
                                        } else {
                                            label2.setTextColor(Color.rgb(0, 0, 0));
                                        }
                                    }
                                } else {
                                    if ((item.isHidden())) {
                                        label1.setTypeface(null, Typeface.ITALIC);
                                    } else {
                                        label1.setTypeface(null, Typeface.NORMAL);
                                    }
                                    if ((item.isHidden())) {
                                        label2.setTextColor(Color.GRAY);
                                    } else {
                                        label2.setTextColor(Color.rgb(0, 0, 0));
                                    }
                                }
                                item.setSelected( isChecked );
                                // Each change recomputes the totals and bar from cached sizes and
                                // stores the new checked paths.
                                refreshDirectorySizes(false);

                                savePreferences();
                            }
                        }
                    } );
                    // The parent entry has no checkbox and is forced unchecked so it never counts
                    // toward the selection.
                    if ( !item.isParentEntry() ) {
                        checkBox.setVisibility( View.VISIBLE );
                        checkBox.setChecked( item.isSelected() );
                    } else {
                        checkBox.setVisibility( View.GONE );
                        checkBox.setChecked( false );
                    }
                }
                if ( linearlayout_2 != null ) {
                    linearlayout_2.setOnClickListener( new View.OnClickListener() {
                        public void onClick( View v ) {
                            if ( ( item.isParentEntry() ) ) {
                                loadDirectory( item.getFile().getParentFile().getAbsolutePath(), false, true );
                            } else {
                                checkBox.setChecked( !checkBox.isChecked() );
                            }
                        }
                    } );
                }
                if ( linearlayout_3 != null ) {
                    linearlayout_3.setOnClickListener( new View.OnClickListener() {
                        public void onClick( View v ) {
                            if ( ( item.isParentEntry() ) ) {
                                loadDirectory( item.getFile().getParentFile().getAbsolutePath(), false, true );
                            } else {
                                checkBox.setChecked( !checkBox.isChecked() );
                            }
                        }
                    } );
                }
                // The main row area opens the folder above for the parent entry and toggles files;
                // plain folders do not react here and open only through the folder button.
                if ( linearlayout_1 != null ) {
                    linearlayout_1.setOnClickListener( new View.OnClickListener() {
                        public void onClick( View v ) {
                            if ( ( item.isParentEntry() ) ) {
                                loadDirectory( item.getFile().getParentFile().getAbsolutePath(), false, true );
                            }
                            if ( !item.isDirectory() ) {
                                checkBox.setChecked( !checkBox.isChecked() );
                            }
                        }
                    } );
                }
                // The folder button opens the row's folder, or the folder above for the parent
                // entry; on file rows it toggles the checkbox.
                if ( vyber_adresare != null ) {
                    vyber_adresare.setOnClickListener( new View.OnClickListener() {
                        public void onClick( View v ) {
                            if ( item.isDirectory() ) {
                                if ( ( item.isParentEntry() ) ) {
                                    loadDirectory( item.getFile().getParentFile().getAbsolutePath(), false, true );
                                } else {
                                    loadDirectory( item.getFile().getPath(), false, true );
                                }
                            } else {
                                checkBox.setChecked( !checkBox.isChecked() );
                            }
                        }
                    } );
                    if ( item.isDirectory() ) {
                        if ( ( item.isParentEntry() ) ) {
                            vyber_adresare.setImageDrawable(getDrawable( R.mipmap.zpet_z_adresare ));
                        } else {
                            if (labelDisplayPath2.equals("0")) {
                                vyber_adresare.setImageDrawable(getDrawable( R.mipmap.vyber_adresare_off ));
                            } else {
                                vyber_adresare.setImageDrawable(getDrawable( R.mipmap.vyber_adresare_on ));
                            }
                        }
                    } else {
                        vyber_adresare.setImageDrawable(getDrawable( R.mipmap.vyber_file ));
                    }
                }
                if ( linearlayout_4 != null ) {
                    linearlayout_4.setOnClickListener( new View.OnClickListener() {
                        public void onClick( View v ) {
                            if ( item.isDirectory() ) {
                                if ( ( item.isParentEntry() ) ) {
                                    loadDirectory( item.getFile().getParentFile().getAbsolutePath(), false, true );
                                } else {
                                    loadDirectory( item.getFile().getPath(), false, true );
                                }
                            } else {
                                checkBox.setChecked( !checkBox.isChecked() );
                            }
                        }
                    } );
                }
            }
            return view;
        }
    }

    /**
     * Lists one directory in the background: each folder with its recursive size and file count,
     * then each file, publishing one DirectoryItem at a time to the adapter. onPostExecute then
     * shows the controls, refreshes totals, starts the icon pass and may fetch remote info.
     */
    class DirectoryLoadTask extends AsyncTask<String , DirectoryItem, Void> {

        private Context context;
        private ProgressDialog loadingDialog = null;
        private boolean fetchInfo = true;

        /**
         * Runs on the UI thread before the task starts; clearing stopScan here lets the new scan
         * run after a pause had stopped the old one.
         */
        public DirectoryLoadTask( Context context, boolean fetchInfo, boolean showProgress) {
            this.context = context;
            loadingDialog = new ProgressDialog( context );
            loadingDialog.setTitle( context.getResources().getString( R.string.Loading_title ) );
            loadingDialog.setMessage( context.getResources().getString( R.string.Loading_text ) );
            loadingDialog.setCancelable( false );

            this.fetchInfo = fetchInfo;

            stopScan = false;

            if (showProgress) {
                loadingDialog.show();
            }
        }

        @Override
        protected Void doInBackground( String ... dir ) {
            File [] files = new File( dir[0] ).listFiles();
            // Sort by name, hidden entries last

            if ((files != null) && (files.length > 1)) {
                // Names compare case-insensitively, and hidden names get a prefix of z's so they
                // sort after visible ones; e.g. ".cache" compares as "zzzzzzzzzzz.cache" and lands
                // after "zoo".
                Arrays.sort(files, new Comparator() {
                    public int compare(Object o1, Object o2) {
                        String s1 = ((File) o1).getName().toLowerCase();
                        String s2 = ((File) o2).getName().toLowerCase();

                        if (((File) o1).isHidden()) {
                            s1 = "zzzzzzzzzzz" + s1;
                        }
                        if (((File) o2).isHidden()) {
                            s2 = "zzzzzzzzzzz" + s2;
                        }

                        return s1.compareTo(s2);
                    }
                });
            }

            ArrayList<DirectoryItem> directoryItems = new ArrayList<DirectoryItem>();
            try {
                if ( ( files != null ) && ( files.length > 0 ) ) {
                    for ( int i = 0; i < files.length; i++ ) {
                        if ((files[i] != null) && (files[i].isAbsolute()) && (files[i].exists()) && (files[i].isDirectory()) && (!files[i].isFile())) {

                            if (!stopScan) {
                                boolean selected = false;

                                if (selectedPaths.indexOf(files[i].getAbsolutePath().toString().trim()) > -1) {
                                    selected = true;
                                }

                                // The recursive size scan per folder is the slow part of a
                                // listing; it stops early once onPause sets stopScan.
                                long[] iSize = computeDirSize(files[i]);
                                String labelText = formatSize(iSize[0]);

                                int iSize1 = (int) iSize[1];
                                if (iSize1 > 0) {
                                    labelText = labelText + " - " + iSize1;
                                    String sA = " ";

                                    if (getResources().getString(R.string.language).equals("zh")) {
                                        sA = "";
                                    }

                                    // File count wording: 1 takes the singular text, 2 to 4 the
                                    // files_a text, 5 or more the files_b text.
                                    if (iSize1 == 1) {
                                        labelText = labelText + sA + getResources().getString(R.string.file);
                                    } else {
                                        if (iSize1 < 5) {
                                            labelText = labelText + sA + getResources().getString(R.string.files_a);
                                        } else {
                                            labelText = labelText + sA + getResources().getString(R.string.files_b);
                                        }
                                    }
                                }
                                publishProgress(new DirectoryItem(files[i].getName(), labelText, selected, files[i], iSize[0], iSize[1], files[i].isHidden(), false, true));
                            }
                        }
                    }
                }
                if ( ( files != null ) && ( files.length > 0 ) ) {
                    for ( int i = 0; i < files.length; i++ ) {

                        if ((files[i] != null) && (files[i].isAbsolute()) && (files[i].exists()) && (!files[i].isDirectory())) {
                            if ((files[i].isFile())) {

                                if (!stopScan) {
                                    boolean selected = false;
                                    if (selectedPaths.indexOf(files[i].getAbsolutePath().toString().trim()) > -1) {
                                        selected = true;
                                    }

                                    String labelText = formatSize(files[i].length());

                                    publishProgress(new DirectoryItem(files[i].getName(), labelText, selected, files[i], files[i].length(), 1, files[i].isHidden(), false, false));
                                }
                            }
                        }
                    }
                }
            } catch ( Exception e ) {
            }
            return null;
        }



        @Override
        protected void onProgressUpdate(DirectoryItem... values) {
            // Runs on the UI thread, so the shared list only grows there.
            directoryAdapter.add(values[0]);
        }

        @Override
        protected void onPostExecute( Void result ) {
            super.onPostExecute( result );

            try {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            } catch (IllegalArgumentException e) {
            } catch (Exception e) {
            } finally {
                loadingDialog = null;
            }


            chartView.setVisibility(LinearLayout.VISIBLE);

            startButton.setVisibility(LinearLayout.VISIBLE);

            refreshDirectorySizes(false);

            loading = false;

            IconRefreshTask iconRefreshTask = new IconRefreshTask( context );
            iconRefreshTask.execute();

            // Remote info is fetched only from loads allowed to, and only after at least one good
            // move, in debug mode or with the optimisation on; the normal case also waits until
            // messagesTimestamp has passed.
            if ((fetchInfo) && ((positiveMoves > 0) || (debugMode) || (optimizationEnabled))) {
                if ((debugMode) || (optimizationEnabled)) {
                    fetchInfoIfNeeded();
                } else {
                    if ((messagesTimestamp == 0L) || (messagesTimestamp < System.currentTimeMillis()/1000)) {
                        fetchInfoIfNeeded();
                    }
                }
            }
        }
    }

    /**
     * Walks the listing in the background and decodes real thumbnails, asking the adapter to
     * redraw after each replaced icon; clearing iconLoading from loadDirectory stops it at the
     * next item.
     */
    class IconRefreshTask extends AsyncTask<Void , Void, Void> {
        public IconRefreshTask( Context c ) {

            iconLoading = true;
        }

        @Override
        protected Void doInBackground(Void ... param) {

            boolean bRefresh = false;
            // The size and flag are checked again under the lock because loadDirectory may clear
            // the list between iterations; the slow decode in refreshIcon runs outside the lock.
            for ( int i = 0; ((i < directoryItems.size()) && (iconLoading)); i++ ) {
                DirectoryItem item = null;
                synchronized (directoryItems) {
                    if ((i < directoryItems.size()) && (iconLoading)) {
                        item = directoryItems.get(i);
                    }
                }
                if (item != null) {
                    bRefresh = item.refreshIcon();
                    if (bRefresh) {
                        publishProgress();
                    }
                }
            }
            return null;
        }


        @Override
        protected void onProgressUpdate(Void... values) {
            directoryAdapter.notifyDataSetChanged();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            iconLoading = false;
        }
    }

    /**
     * Reads the apk's package info from the archive and points its source paths at the file so
     * loadIcon can load resources from it; bitmap icons are returned directly.
     */
    public Bitmap getApkIcon(String apkPath) {
        if (apkPath != null) {
            PackageManager pm = getPackageManager();
            PackageInfo pi = pm.getPackageArchiveInfo(apkPath, 0);

            if (pi != null) {
                pi.applicationInfo.sourceDir = apkPath;
                pi.applicationInfo.publicSourceDir = apkPath;
                Drawable drawable = pi.applicationInfo.loadIcon(pm);
                if (drawable instanceof BitmapDrawable) {
                    return ((BitmapDrawable) drawable).getBitmap();
                }
                // Adaptive and vector icons are drawn into a bitmap of their own size.
                if (drawable != null) {
                    Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    drawable.draw(canvas);
                    return bitmap;
                }
            }
        }
        return null;
    }

    /**
     * A negative time lets the retriever return any frame it considers representative; any failure
     * yields null and the retriever is always released.
     */
    public Bitmap getVideoThumbnail(String filePath) {

        Bitmap bitmap = null;

        if (filePath != null) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(filePath);
                bitmap = retriever.getFrameAtTime(-1);
            }
            catch (IllegalArgumentException ex) {
            }
            catch (RuntimeException ex) {
            }
            finally {
                try {
                    retriever.release();
                }
                catch (Exception ex) {
                }
            }
        }
        return bitmap;
    }

    /**
     * Asks the media scanner by broadcast to index the file path again; callers pair it with
     * MediaScannerConnection.scanFile for the same paths.
     */
    public static void scanMediaFile( Context context, String sFileName) {
        File sFile = new File(sFileName);

        if (sFile != null) {
            Uri uri = Uri.fromFile(sFile);
            Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
            context.sendBroadcast(scanFileIntent);
        }
    }

    /**
     * Writes to the log only in debug mode.
     */
    public static void debugLog(String message) {
        if (debugMode) {
            Log.d("MFTE_SD_CARD", message);
        }
    }

    /**
     * Uses Tika's detection first; a generic "application/octet-stream" result counts as unknown.
     * Then the extension decides, taken from the file URL or after the last dot in the name, e.g.
     * "photo.jpg" gives "image/jpeg"; anything still unknown becomes "application/octet-stream".
     */
    public String detectMimeType(File file) {
        String sRet = null;

        String fileName = file.getName();
        Uri uri = Uri.fromFile(file);

        Tika detector = new Tika();
        String filetype = null;
        try {
            filetype = detector.detect(file);
        } catch (IOException e) {
            e.printStackTrace();
            filetype = null;
        }
        if (filetype.equals("application/octet-stream")) {
            filetype = null;
        }
        if (filetype == null) {
            if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                sRet = appContext.getContentResolver().getType(uri);
            } else {
                String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());

                int dotIndex = fileName.lastIndexOf('.');
                if ((dotIndex >= 0) && ((extension == null) || ((extension != null) && (extension.trim().length() == 0)))) {
                    extension = fileName.substring(dotIndex + 1).toLowerCase();
                }

                sRet = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            }
        } else {
            sRet = filetype;
        }
        if (sRet == null) {
            sRet = "application/octet-stream";
        }

        return sRet;
    }

    /**
     * Performs the move in the background. Progress is reported as strings of "|@|"-separated
     * fields: "1|@|folder" for the current folder, "2|@|name" for a new file, and
     * "3|@|copied|@|fileLength|@|copiedAll" after each buffer. The result is "files|@|bytes" of
     * what was moved.
     */
    class MoveFilesTask extends AsyncTask<Void, String, String> {

        private Context context;
        View vv = null;

        TextView Text_Moving_Info = null;
        TextView Text_Total = null;
        TextView Text_File_Path = null;
        TextView Text_File_Name = null;
        ProgressBar FileProgressBar = null;
        ProgressBar TotalProgressBar = null;

        // Bytes copied at the last progress update
        long lastCopiedAll = 0L;
        // Last shown estimate of remaining seconds
        long iLastTimeReminingSeconds = 0L;
        // Time of the last remaining-time estimate
        long lastTime = System.currentTimeMillis();
        // Bytes copied since the last remaining-time estimate
        long copiedSinceEstimate = 0L;

        AlertDialog progressDialog = null;
        AlertDialog.Builder ABuilder3 = null;
        AlertDialog.Builder ABuilder4 = null;
        AlertDialog.Builder ABuilder2 = null;

        /**
         * Runs on the UI thread and shows the progress dialog before the copy starts; the dialog's
         * view references are kept for onProgressUpdate.
         */
        public MoveFilesTask( Context context ) {
            this.context = context;

            ABuilder3 = new AlertDialog.Builder(context);

            ABuilder3.setTitle(getResources().getString(R.string.please_wait_title));
            ABuilder3.setIcon(R.mipmap.icon);
            ABuilder3.setCancelable(false);

            LayoutInflater lv = ((filestosdcard) context).getLayoutInflater();
            vv = lv.inflate(R.layout.dialog, null);

            Text_Moving_Info = (TextView) vv.findViewById(R.id.TextInfo);
            Text_Total = (TextView) vv.findViewById(R.id.TextTota_all);
            Text_File_Path = (TextView) vv.findViewById(R.id.TextProgess1);
            Text_File_Name = (TextView) vv.findViewById(R.id.TextProgess2);

            FileProgressBar = (ProgressBar) vv.findViewById(R.id.ProgressBar1);
            TotalProgressBar = (ProgressBar) vv.findViewById(R.id.ProgressBar2);

            ABuilder3.setView(vv);

            // Stop only clears isMoving; the copy loops end after the current buffer and the
            // partially written file is deleted.
            ABuilder3.setNegativeButton(getResources().getString(R.string.dialog_stop), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    isMoving = false;

                    dialog.cancel();
                }
            });

            // Minimise sends the task to the background while the move continues under the wake
            // lock.
            ABuilder3.setPositiveButton(getResources().getString(R.string.dialog_minimalize), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    moveTaskToBack(true);
                }
            });

            progressDialog = ABuilder3.create();
            try {
                progressDialog.show();
            }catch (Exception ee)
            {

            }

            Text_Moving_Info.setText(getResources().getString(R.string.please_wait_a));
            Text_File_Path.setText("");
            Text_File_Name.setText("");
            Text_Total.setText("");
            Text_Total.setTypeface(null, Typeface.BOLD);

            FileProgressBar.setMax(100);
            TotalProgressBar.setMax(100);

            FileProgressBar.setProgress(0);
            TotalProgressBar.setProgress(0);

            lastCopiedAll = 0L;
            // -1 means no remaining-time estimate has been shown yet, so the first estimate is
            // always accepted.
            iLastTimeReminingSeconds = -1;
            lastTime = System.currentTimeMillis();
            copiedSinceEstimate = 0L;


            ABuilder4 = new AlertDialog.Builder(context);
            ABuilder2 = new AlertDialog.Builder(context);
        }

        @Override
        protected String doInBackground(Void... params) {
            long iFilesTotal = 0;
            long iFilesSizeTotal = 0;
            long copiedAll = 0L;

            for ( int i = 0; ((i < directoryItems.size()) && (isMoving)); i++ ) {
                if (directoryItems.get(i).isSelected()) {

                    String sPackage = directoryItems.get(i).getDisplayName().toString();

                    ArrayList<String> filesList2;
                    // A folder expands to itself and every folder below it; a file uses its own
                    // folder, from which only that file is taken later.
                    if (directoryItems.get(i).isDirectory()) {
                        filesList2 = listDirectoriesRecursive(directoryItems.get(i).getFile());
                    } else {
                        filesList2 = new ArrayList<String>();

                        filesList2.add(directoryItems.get(i).getFile().getParentFile().getAbsolutePath());
                    }

                    if ((filesList2 != null) && (filesList2.size() > 0)) {
                        for (int j = 0; ((j < filesList2.size()) && (isMoving)); j++) {
                            // The primary root is removed from the folder path as a regular
                            // expression; e.g. "/storage/emulated/0/DCIM/Camera" split by
                            // "/storage/emulated/0" gives "" and "/DCIM/Camera". The root itself
                            // splits into an empty array, which marks files lying directly in the
                            // root.
                            String[] sParts = filesList2.get(j).split(getSdPath());
                            boolean isRootFiles = false;
                            if ((sParts.length == 0) && (filesList2.get(j).equals(getSdPath())) && (!directoryItems.get(i).isDirectory())) {
                                isRootFiles = true;
                            }

                            // The destination path, used only for media scans, starts at the card
                            // path or selectedSdDir and follows the folders created below.
                            String sDestinationDir = getSecondarySdPath(context);

                            if (selectedSdDir.trim().length() > 0) {
                                sDestinationDir = selectedSdDir;
                            }


                            // Only folders below the primary root, or root-level files, are
                            // processed; other paths are passed over without a message.
                            if (((sParts != null) && (sParts.length == 2) )|| (isRootFiles)) {

                                DocumentFile fileParent = sdDocumentFile;

                                String[] sNewDir = null;

                                if (isRootFiles) {
                                    publishProgress("1" + "|@|" + getSdPath());
                                } else {
                                    publishProgress("1" + "|@|" + sParts[1]);
                                    sNewDir = sParts[1].split(File.separator);
                                }
                                try {

                                    // Each path part is looked up in the tree and created when
                                    // missing, e.g. "/DCIM/Camera" splits into "", "DCIM",
                                    // "Camera", and the loop from index 1 ends with fileParent on
                                    // Camera.
                                    if ((sNewDir != null) && (sNewDir.length > 1)) {

                                        String sNewPath = "";
                                        for (int k = 1; ((k < sNewDir.length) && (isMoving)); k++) {

                                            if ((sNewDir[k] != null) && (sNewDir[k].trim().length() > 0)) {

                                                sNewPath = sNewPath + File.separator + sNewDir[k];
                                                sDestinationDir = sDestinationDir + File.separator + sNewDir[k];

                                                if (fileParent.findFile(sNewDir[k]) == null) {

                                                    fileParent = fileParent.createDirectory(sNewDir[k]);

                                                    if (fileParent != null) {
                                                        if ((fileParent.isDirectory()) && (fileParent.exists())) {
                                                            debugLog(sNewPath + " " + "Vytvoreno nový adresář");
                                                        }
                                                    }
                                                } else {
                                                    fileParent = fileParent.findFile(sNewDir[k]);
                                                }

                                                // Each created or found folder is scanned so it
                                                // shows up in the media index.
                                                String[] paths = new String[1];
                                                paths[0] = sDestinationDir;
                                                MediaScannerConnection.scanFile(context, paths, null, null);

                                                scanMediaFile(context, sDestinationDir);
                                            }
                                        }
                                    }

                                    // Files of a folder are taken oldest first; for a checked file
                                    // only that file is used.
                                    ArrayList<String> filesList3;
                                    if (directoryItems.get(i).isDirectory()) {
                                        filesList3 = listFilesByDate(new File(filesList2.get(j)));
                                    } else {
                                        filesList3 = new ArrayList<String>();
                                        filesList3.add(directoryItems.get(i).file.getAbsolutePath());
                                    }
                                    for (int k = 0; ((k < filesList3.size()) && (isMoving)); k++) {

                                        File file4 = new File(filesList3.get(k));
                                        if ((file4.isAbsolute()) && (file4.exists()) && (file4.isFile())) {

                                            // Files skipped after an earlier failure are passed
                                            // over and stay on internal storage.
                                            if (skippedFiles.indexOf(file4.getAbsolutePath()) == -1) {

                                                FileInputStream reader = null;
                                                try {
                                                    reader = new FileInputStream(filesList3.get(k));
                                                    if (reader != null) {

                                                        publishProgress("2" + "|@|"
                                                                + file4.getName());

                                                        // A null folder document, e.g. when creating a
                                                        // folder failed, leaves the file untouched without
                                                        // marking an error.
                                                        if (fileParent != null) {

                                                            // The document gets the detected MIME type; a null
                                                            // result from createFile makes newFile.getUri()
                                                            // throw, which the outer handler records with the
                                                            // BBB mark.
                                                            DocumentFile newFile = fileParent.createFile(detectMimeType(file4), file4.getName());
                                                            OutputStream writer = getContentResolver().openOutputStream(newFile.getUri());
                                                            if ((newFile != null) && (writer != null)) {
                                                                try {

                                                                    long fileLength = file4.length();
                                                                    long copied = 0L;

                                                                    // Copies in 16384-byte blocks, or 1024 with the
                                                                    // optimisation on, reporting progress after every
                                                                    // block.
                                                                    int DEFAULT_BUFFER_SIZE = 16384;

                                                                    if (optimizationEnabled) {
                                                                        DEFAULT_BUFFER_SIZE = DEFAULT_BUFFER_SIZE/16;
                                                                    }
                                                                    byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
                                                                    int n = 0;
                                                                    while ((n = reader.read(buffer)) != -1 && (isMoving)) {
                                                                        if (isMoving) {
                                                                            writer.write(buffer, 0, n);

                                                                            copied += n;
                                                                            copiedAll += n;

                                                                            publishProgress("3" + "|@|" + String.valueOf(copied) + "|@|"
                                                                                    + String.valueOf(fileLength) + "|@|" + String.valueOf(copiedAll));
                                                                        }
                                                                    }
                                                                    // When the provider gave the new document a
                                                                    // different last extension, the document is renamed
                                                                    // to the source's base name plus its original
                                                                    // extension, trying " (1)" to " (100)" suffixes if
                                                                    // that rename fails; e.g. "a.b.abc" uses the base
                                                                    // "a.b".
                                                                    if ((isMoving)) {
                                                                        // Restore the original extension if the provider changed it
                                                                        String sNid = newFile.getName();
                                                                        String sFid = file4.getName();

                                                                        String[] parts = sNid.split("\\.");
                                                                        String[] parts1 = sFid.split("\\.");

                                                                        if ((parts != null) && ((parts.length > 1)) && (parts1 != null) && ((parts1.length > 1))) {
                                                                            String spart1 = parts[parts.length - 1].toLowerCase();
                                                                            String spart21 = parts1[parts1.length - 1].toLowerCase();

                                                                            if (!spart1.equals(spart21)) {
                                                                                String sNewName = "";
                                                                                String sSeparator = "";
                                                                                for (int ii = 0; ii < parts1.length - 1; ii++) {
                                                                                    sNewName = sNewName + sSeparator + parts1[ii];
                                                                                    sSeparator = ".";
                                                                                }

                                                                                boolean bFound = false;
                                                                                int iFound = 0;
                                                                                if (!newFile.renameTo(sNewName + "." + spart21)) {

                                                                                    for (int j1 = 0; ((j1 < 100) && (bFound == false)); j1++) {
                                                                                        iFound++;
                                                                                        if (newFile.renameTo(sNewName + " (" + iFound + ")" + "." + spart21)) {
                                                                                            bFound = true;
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }

                                                                        }
                                                                    }
                                                                    // A stopped move deletes the partial copy and keeps
                                                                    // the source.
                                                                    if (!isMoving) {
                                                                        newFile.delete();
                                                                    } else if ((newFile.exists()) && (newFile.isFile())) {

                                                                        String sSourcePath = file4.getPath();
                                                                        iFilesTotal = iFilesTotal + 1;
                                                                        iFilesSizeTotal = iFilesSizeTotal + file4.length();

                                                                        file4.delete();

                                                                        String[] paths = new String[2];
                                                                        paths[0] = sDestinationDir + File.separator + newFile.getName();
                                                                        paths[1] = sSourcePath;

                                                                        MediaScannerConnection.scanFile(context, paths, null, null);

                                                                        scanMediaFile(context, sDestinationDir + File.separator + newFile.getName());
                                                                        scanMediaFile(context, sSourcePath);
                                                                    } else {
                                                                        // Mark EEE: the copy finished but the new document
                                                                        // is missing or not a file; the document is deleted
                                                                        // and the move stops.
                                                                        newFile.delete();
                                                                        isMoving = false;
                                                                        moveHadError = true;
                                                                        lastFailedPath = "EEE" + file4.getAbsolutePath();
                                                                    }

                                                                    reader.close();

                                                                    writer.close();
                                                                } catch (IOException o) {
                                                                    o.printStackTrace();
                                                                    isMoving = false;
                                                                    moveHadError = true;

                                                                    lastFailedPath = "DDD" + file4.getAbsolutePath();
                                                                } finally {
                                                                    try {
                                                                        writer.close();
                                                                    } catch (IOException e) {
                                                                    }
                                                                }
                                                            } else {
                                                                // Mark CCC: the document or its output stream is
                                                                // null.
                                                                isMoving = false;
                                                                moveHadError = true;
                                                                lastFailedPath = "CCC" + file4.getAbsolutePath();
                                                            }
                                                        }
                                                    }
                                                } catch (NullPointerException e) {
                                                    e.printStackTrace();

                                                    isMoving = false;
                                                    moveHadError = true;
                                                    lastFailedPath = "BBB" + file4.getAbsolutePath();
                                                } catch (FileNotFoundException e) {
                                                    e.printStackTrace();

                                                    isMoving = false;
                                                    moveHadError = true;
                                                    lastFailedPath = "AAA" + file4.getAbsolutePath();
                                                } finally {
                                                    if (reader != null) {
                                                        try {
                                                            reader.close();
                                                        } catch (IOException e) {
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // After each folder its destination path is scanned again.
                                    String[] paths = new String[1];
                                    paths[0] = sDestinationDir;

                                    MediaScannerConnection.scanFile(context, paths, null, null);

                                    scanMediaFile(context, sDestinationDir);
                                } catch (NullPointerException e) {
                                    e.printStackTrace();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
            // Counts only files whose copy was confirmed and whose source deletion was attempted.
            return String.valueOf(iFilesTotal) + "|@|" + String.valueOf(iFilesSizeTotal);
        }


        @Override
        protected void onProgressUpdate(String... values) {

            int totalPercent = 100;

            // The move refreshes lastActivityTime, which also feeds the check in checkIntegrity.
            lastActivityTime = System.currentTimeMillis();

            String sA = " ";

            if (context.getResources().getString(R.string.language).equals("zh")) {
                sA = "";
            }

            String[] sParts = values[0].split("\\|@\\|");

            if ((sParts != null) && (sParts.length >= 2)) {
                String sType = sParts[0];

                int iType1 = Integer.valueOf(sType).intValue();

                // The dialog is shown again if it was closed, e.g. after the activity returned
                // from the background.
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }

                if (iType1 == 1) {
                    if (Text_File_Path != null) {
                        Text_File_Path.setText(sParts[1]);
                    }
                }
                // A new file resets TotalProgressBar, which shows the per-file percentage.
                if (iType1 == 2) {
                    if (Text_File_Name != null) {
                        Text_File_Name.setText(sParts[1]);
                        TotalProgressBar.setProgress(0);
                        TotalProgressBar.setMax(100);
                    }
                }
                if (iType1 == 3) {

                    long copied = 0L;
                    try {
                        copied = Long.parseLong(sParts[1]);
                    } catch (NumberFormatException nfe) {
                    }

                    long fileLength = 0L;
                    try {
                        fileLength = Long.parseLong(sParts[2]);
                    } catch (NumberFormatException nfe) {
                    }

                    long copiedAll = 0L;
                    try {
                        copiedAll = Long.parseLong(sParts[3]);
                    } catch (NumberFormatException nfe) {
                    }

                    // E.g. 4 MB of an 8 MB file and 100 MB of a 400 MB selection give filePercent
                    // 50 and iTotalPercent 25; FileProgressBar shows 25 and TotalProgressBar 50. A
                    // total above 100 leaves totalPercent at 100.
                    if ((FileProgressBar != null) && (TotalProgressBar != null) && (copied > 0) && (fileLength > 0) && (copiedAll > 0) && (selectedSize > 0)) {
                        int filePercent = (int) (copied * 100L / fileLength);
                        int iTotalPercent = (int) (100L * copiedAll / selectedSize);

                        if (filePercent > 100) {
                            filePercent = 100;
                        }
                        if (iTotalPercent <= 100) {
                            totalPercent = iTotalPercent;
                        }

                        copiedSinceEstimate += copiedAll - lastCopiedAll;
                        lastCopiedAll = copiedAll;

                        FileProgressBar.setProgress(totalPercent);
                        TotalProgressBar.setProgress(filePercent);

                        String sTotal = sA + totalPercent + " %";

                        Text_Total.setText(getResources().getString(R.string.Total) + sTotal);
                    }
                }
                // Remaining seconds are elapsed milliseconds times the whole number of
                // remaining-to-copied ratios, over 1000; e.g. 10000 ms, 50 MB copied and 200 MB
                // left give ratio 4 and 40 seconds.
                long miliSeconds = lastActivityTime - lastTime;
                if ((miliSeconds > 7500L) && (copiedSinceEstimate > 0L) && (Text_Moving_Info != null)) {

                    long iReminingSeconds = miliSeconds * ((selectedSize - lastCopiedAll) / copiedSinceEstimate) / 1000L;

                    // Only an estimate lower than the last shown one replaces it, so the text
                    // never counts up; lastTime and copiedSinceEstimate restart only then.
                    if ((iReminingSeconds < iLastTimeReminingSeconds) || (iLastTimeReminingSeconds == -1L)) {
                        iLastTimeReminingSeconds = iReminingSeconds;

                        int minutes = (int) Math.floor(iReminingSeconds / 60L);
                        int seconds = (int) Math.floor(iReminingSeconds % 60L);

                        lastTime = lastActivityTime;
                        copiedSinceEstimate = 0L;

                        // With at least a minute left, minutes plus one are shown, e.g. 130
                        // seconds shows 3 minutes; 4 to 59 seconds show seconds, and 3 or fewer
                        // show the final wait text.
                        if (minutes > 0) {
                            Text_Moving_Info.setText(getResources().getString(R.string.please_wait_b) + sA + (minutes + 1) + sA + getResources().getString(R.string.min));
                        } else {
                            if (seconds > 3) {
                                Text_Moving_Info.setText(getResources().getString(R.string.please_wait_c) + sA + seconds + sA + getResources().getString(R.string.sec));
                            } else {
                                Text_Moving_Info.setText(getResources().getString(R.string.please_wait_d));
                            }
                        }
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            String[] sParts = result.split("\\|@\\|");
            if (sParts.length == 2) {
                long iFilesTotal = Long.valueOf(sParts[0]).longValue();
                long iFilesSizeTotal = Long.valueOf(sParts[1]).longValue();

                String infoText = "";

                infoText = getResources().getString(R.string.finished_text_a);
                // The text templates have "SOUB" replaced by the file count and "VEL_JED" by the
                // formatted size, with the same 1, 2 to 4, and 5 or more wording rule as the
                // listing.
                if (iFilesTotal == 1) {
                    infoText = infoText + "\n" + getResources().getString(R.string.finished_text_a_one).
                            replace("VEL_JED", formatSize(iFilesSizeTotal));
                } else {
                    if (iFilesTotal < 5) {
                        infoText = infoText + "\n" + getResources().getString(R.string.finished_text_a_more_a).
                                replace("SOUB", String.valueOf(iFilesTotal)).
                                replace("VEL_JED", formatSize(iFilesSizeTotal));
                    } else {
                        infoText = infoText + "\n" + getResources().getString(R.string.finished_text_a_more_b).
                                replace("SOUB", String.valueOf(iFilesTotal)).
                                replace("VEL_JED", formatSize(iFilesSizeTotal));
                    }
                }

                // Fewer moved files than checked ones switch to the partial-result texts, with a
                // separate text when nothing was moved.
                if (selectedCount > iFilesTotal) {
                    if (iFilesTotal == 0) {
                        infoText = getResources().getString(R.string.finished_text_b);
                    } else {
                        if (iFilesTotal == 1) {
                            infoText = getResources().getString(R.string.finished_text_c).replace("VEL_JED", formatSize(iFilesSizeTotal));
                        } else {
                            if (iFilesTotal < 5) {
                                infoText = getResources().getString(R.string.finished_text_d);
                            } else {
                                infoText = getResources().getString(R.string.finished_text_e);
                            }
                            infoText = infoText.
                                    replace("SOUB", String.valueOf(iFilesTotal)).
                                    replace("VEL_JED", formatSize(iFilesSizeTotal));
                        }
                    }
                }

                int iSkipped = skippedFiles.size();
                if (iSkipped > 0) {
                    infoText = infoText + "\n";

                    if (iSkipped == 1) {
                        infoText = infoText + getResources().getString(R.string.finished_text_one_skip);
                    } else {
                        if (iSkipped < 5) {
                            infoText = infoText + getResources().getString(R.string.finished_text_more_a_skip);
                        } else {
                            infoText = infoText + getResources().getString(R.string.finished_text_more_b_skip);
                        }
                        infoText = infoText.
                                replace("VYNECHANO", String.valueOf(iSkipped));
                    }
                }

                // The listing reloads 250 ms later, without the no-card alert or progress dialog,
                // so moved files disappear from it.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadDirectory(selectedDirectory, false, false);
                    }
                }, 250);

                // The error text starts with the failed path and its mark; the line about the
                // current result is added only when more than the failed file remained unmoved.
                if (moveHadError) {
                    if (selectedCount > iSkipped + iFilesTotal + 1) {
                        infoText = getResources().getString(R.string.error_cannot_move_file) + "\n(" + lastFailedPath + ")" + "\n\n" + getResources().getString(R.string.error_current_result) + "\n" + infoText;
                    } else {
                        infoText = getResources().getString(R.string.error_cannot_move_file) + "\n(" + lastFailedPath + ")" + "\n\n" + infoText;
                    }

                    trackEvent("MakeMove", "Error", "file: " + lastFailedPath);
                } else {
                    trackEvent("MakeMove", "End", iFilesTotal + " files " + formatSize(iFilesSizeTotal));
                }

                try {
                    if ((progressDialog != null) && (progressDialog.isShowing())) {
                        progressDialog.dismiss();
                    }
                } catch (IllegalArgumentException ee) {
                } catch (Exception ee) {
                } finally {
                    progressDialog = null;
                }

                ABuilder4.setCancelable(false);
                ABuilder4.setIcon(R.mipmap.icon);

                LayoutInflater lv = getLayoutInflater();
                View vv = lv.inflate(R.layout.message, null);
                TextView Title = (TextView) vv.findViewById(R.id.Text_Title);
                TextView TextBody = (TextView) vv.findViewById(R.id.Text_Popis);

                TextBody.setText(infoText);

                ABuilder4.setView(vv);

                // When only the failed file is unaccounted for, e.g. 10 checked, 1 skipped, 8
                // moved and 1 failed, the dialog title reads finished while the inner title reads
                // error, and the error flag is cleared below so OK is offered.
                if (moveHadError) {
                    if (selectedCount == iSkipped + iFilesTotal + 1) {
                        ABuilder4.setTitle(getResources().getString(R.string.finished_title));
                    } else {
                        ABuilder4.setTitle(getResources().getString(R.string.error));
                    }
                    Title.setText(getResources().getString(R.string.error));
                    Title.setTextColor(Color.RED);
                } else if (selectedCount > iSkipped + iFilesTotal) {
                    ABuilder4.setTitle(getResources().getString(R.string.stopped_title));
                    Title.setText(getResources().getString(R.string.stopped_title));
                } else {
                    ABuilder4.setTitle(getResources().getString(R.string.finished_title));
                    Title.setText(getResources().getString(R.string.finished_title));
                }
                if ((moveHadError) && (selectedCount == iSkipped + iFilesTotal + 1)) {
                    moveHadError = false;
                }

                // Skip records the failed path and restarts the move; Stop ends it and forgets
                // skipped files.
                if (moveHadError) {
                    ABuilder4.setPositiveButton(getResources().getString(R.string.dialog_skip_file), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            isMoving = false;

                            // Skip stores the failed file's path, without the three-letter mark
                            // of lastFailedPath, and restarts the whole move, so files that were
                            // already moved are no longer found and the remaining ones are retried.
                            skippedFiles.add(lastFailedPath.substring(3));

                            dialog.cancel();

                            startMove();
                        }
                    });
                    ABuilder4.setNegativeButton(getResources().getString(R.string.dialog_stop), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            isMoving = false;
                            skippedFiles.clear();

                            dialog.cancel();
                        }
                    });
                } else {
                    // OK counts a good move, asks once for feedback when more than one good move
                    // exists, and otherwise may show a loaded interstitial after more than two.
                    ABuilder4.setPositiveButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            isMoving = false;
                            skippedFiles.clear();

                            dialog.cancel();

                            positiveMoves++;
                            if ((positiveMoves > 1) && (showPositiveFeedback == false)) {

                                ABuilder2.setCancelable(false);
                                ABuilder2.setIcon(R.mipmap.icon);

                                LayoutInflater lv = getLayoutInflater();
                                View vv = lv.inflate(R.layout.message, null);
                                TextView Title = (TextView) vv.findViewById(R.id.Text_Title);
                                TextView TextBody = (TextView) vv.findViewById(R.id.Text_Popis);

                                Title.setText(getResources().getString(R.string.message_title_please_give_positive_feedback));
                                TextBody.setText(getResources().getString(R.string.message_text_please_give_positive_feedback));

                                ABuilder2.setTitle(getResources().getString(R.string.message_title_please_give_positive_feedback));
                                ABuilder2.setView(vv);

                                ABuilder2.setPositiveButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                        String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
                                        try {
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                        } catch (android.content.ActivityNotFoundException anfe) {
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                        }
                                        dialog.cancel();
                                    }
                                });

                                ABuilder2.setNegativeButton(getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                        dialog.cancel();
                                    }
                                });

                                ABuilder2.show();

                                showPositiveFeedback = true;
                            } else {
                                if ((positiveMoves > 2) && (interstitialAd != null)) {
                                    if (interstitialAd.isLoaded()) {
                                        interstitialAd.show();
                                    }
                                }
                            }
                            savePreferences();
                        }
                    });
                }

                ABuilder4.show();

                // Lets the device sleep again once the summary is on screen.
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }
            }
        }
    }

    /**
     * Returns the collection's first element in iteration order, or null for a null or empty
     * collection.
     */
    private static <T> T firstElementOf(Collection<T> collection) {
        T ret = null;
        if (collection != null) {
            Iterator<T> it = collection.iterator();
            if (it.hasNext()) {
                ret = it.next();
            }
        }
        return ret;
    }

    /**
     * Returns the first app-specific external files directory that sits on removable storage, or
     * null when none does.
     */
    public static File findRemovableStorageDir() {
        File[] dirs = ContextCompat.getExternalFilesDirs(appContext, null);
        for (File dir : dirs) {
            if (dir != null && Environment.isExternalStorageRemovable(dir)) {
                return dir;
            }
        }
        return null;
    }

    /**
     * Reads the SECONDARY_STORAGE environment variable and returns its first entry, split by the
     * path separator, or null when it is unset or empty.
     */
    private static File findSecondaryStorageDir() {

        List<File> all = new ArrayList<>();

        String env = System.getenv("SECONDARY_STORAGE");
        if (!TextUtils.isEmpty(env)) {
            String[] parts = env.split(File.pathSeparator);
            for (String part : parts) {
                all.add(new File(part));
            }
        }
        return firstElementOf(all);
    }

    /**
     * Returns the first app-specific external files directory other than the default one; when
     * external storage is not emulated, the first non-null directory is returned.
     */
    private static File findExternalFilesDir(Context ctx) {
        File other = null;
        File[] dirs = ContextCompat.getExternalFilesDirs(ctx, null);
        File def = Environment.isExternalStorageEmulated() ? ctx.getExternalFilesDir(null) : null;
        for (File dir : dirs) {
            if (dir != null && (def == null || !def.equals(dir))) {
                other = dir;
                break;
            }
        }
        return other;
    }

    /**
     * Reaches the Environment class's current user environment by reflection and returns the first
     * external directory whose removability matches the flag; any reflection failure yields null.
     */
    private static String findExternalDirReflective(Context context, boolean removable) {
        try {
            Field sCCField = Environment.class.getDeclaredField("sCurrentUser");
            sCCField.setAccessible(true);
            Object sUserEnv = sCCField.get(null);

            Class UserEnvCls = Class.forName("android.os.Environment$UserEnvironment");
            Method method2 = UserEnvCls.getDeclaredMethod("getExternalDirsForApp");
            Object[] results = (Object[]) method2.invoke(sUserEnv);

            for(int j = 0; j < results.length; ++j) {
                if (removable == Environment.isExternalStorageRemovable((File) results[j])) {
                    return ((File) results[j]).getPath();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Calls getVolumeList and the volume methods by reflection and returns the path of the first
     * volume whose removable flag matches; reflection errors yield null.
     */
    private static String findStorageVolumeReflective(Context context, boolean removable) {
        StorageManager mStorageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        try {
            Class<?> volumeCls = Class.forName("android.os.storage.StorageVolume");
            Method getVolumeListMethod = mStorageManager.getClass().getMethod("getVolumeList");
            Method getPathMethod = volumeCls.getMethod("getPath");
            Method isRemovableMethod = volumeCls.getMethod("isRemovable");
            Object result = getVolumeListMethod.invoke(mStorageManager);

            int length = Array.getLength(result);
            for (int i = 0; i < length; i++) {
                Object storageVolume = Array.get(result, i);
                String path = (String) getPathMethod.invoke(storageVolume);
                boolean isRemovableResult = ((Boolean) isRemovableMethod.invoke(storageVolume)).booleanValue();
                if (removable == isRemovableResult) {
                    return path;
                }
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Resolves the primary, non-removable storage path once per activity: reflection first, then
     * the storage volumes, then the public external storage directory.
     */
    public String getSdPath() {
        String path = null;
        if (sdPathResolved) {
            path = cachedSdPath;
        } else {
            sdPathResolved = true;

            path = findExternalDirReflective(appContext, false);

            // On some devices, these two methods return null.
            if (path == null) {
                path = findStorageVolumeReflective(appContext, false);
            }
            if (path == null) {
                path = Environment.getExternalStorageDirectory().getAbsolutePath();
            }
            cachedSdPath = path;
        }
        return path;
    }

    /**
     * Resolves the removable card path once per activity through a chain of fallbacks: reflection,
     * storage volumes, app files directories, removable files directory, SECONDARY_STORAGE, and
     * finally vendor environment variables. The result may be null, which is cached too.
     */
    public String getSecondarySdPath(Context context) {
        String path = null;

        if (secondaryPathResolved) {
            path = cachedSecondaryPath;
        } else {
            secondaryPathResolved = true;

            path = findExternalDirReflective(context, true);
            if (path == null) {
                path = findStorageVolumeReflective(context, true);
            }

            File extFileDir = null;

            if (path != null) {
                extFileDir = new File(path);
            }

            if (extFileDir == null) {
                extFileDir = findExternalFilesDir(context);
            }

            if (extFileDir == null) {
                extFileDir = findRemovableStorageDir();
            }

            if (extFileDir == null) {
                extFileDir = findSecondaryStorageDir();
            }

            if (extFileDir == null) {
                secondaryPathResolved = true;
                path = System.getenv("SECONDARY_STORAGE");
                String path1 = System.getenv("EXTERNAL_STORAGE_DOCOMO");
                String path2 = System.getenv("EXTERNAL_SDCARD_STORAGE");
                String path3 = System.getenv("EXTERNAL_SD_STORAGE");
                String primary_path = getSdPath();

                // The variables are tried in key order 0 to 3, and the first non-empty one that
                // does not contain the primary path wins; e.g. a value of "/storage/sdcard1" with
                // primary "/storage/emulated/0" is taken.
                Map<Integer, String> map = new HashMap<Integer, String>();
                map.put(0, path);
                map.put(1, path1);
                map.put(2, path2);
                map.put(3, path3);

                for (int i = 0; i < map.size(); i++) {
                    if ((map.get(i) != null) && (map.get(i).length() != 0)) {
                        if (primary_path != null) {
                            if (!map.get(i).contains(primary_path)) {
                                path = map.get(i);
                                cachedSecondaryPath = path;
                                return path;
                            }
                        }
                    }
                }
                cachedSecondaryPath = null;
                return null;
            } else {
                cachedSecondaryPath = extFileDir.getAbsolutePath();
                path = extFileDir.getAbsolutePath();
            }
        }
        return path;
    }

    /**
     * A card counts as present only when both paths are set and exist and the card reports a total
     * size above zero; a StatFs failure leaves the size at 0.
     */
    public boolean isSdCardAvailable() {
        String sPrimaryPath = getSdPath();
        File primaryDir = null;
        if ((sPrimaryPath != null) && (!sPrimaryPath.equals(""))) {
            primaryDir = new File(sPrimaryPath);
        }

        String sSecondaryPath = getSecondarySdPath(appContext);
        File secondaryDir = null;
        if ((sSecondaryPath != null) && (!sSecondaryPath.equals(""))) {
            secondaryDir = new File(sSecondaryPath);
        }


        long _total_size = 0;
        try {
            if ((secondaryDir != null) && (secondaryDir.exists())) {
                StatFs stat = new StatFs(secondaryDir.getPath());
                long _block_size = stat.getBlockSizeLong();
                long _total_blocks = stat.getBlockCountLong();
                _total_size = _total_blocks * _block_size;
            } else {
                _total_size = 0;
            }
        } catch (java.lang.IllegalArgumentException ex) {
        }

        return (primaryDir != null) && (secondaryDir != null) && (primaryDir.exists()) && (secondaryDir.exists()) && (_total_size > 0);
    }

    /**
     * Free bytes on the primary storage as available blocks times block size; errors give 0.
     */
    public long getAvailableSpace() {
        long _available_size = 0;

        try {
            String sPrimaryPath = getSdPath();
            if (sPrimaryPath != null) {
                File primaryDir = new File(sPrimaryPath);
                StatFs stat = new StatFs(primaryDir.getPath());
                long _block_size = stat.getBlockSizeLong();
                long _available_blocks = stat.getAvailableBlocksLong();
                _available_size = _available_blocks * _block_size;
            }
        } catch (java.lang.IllegalArgumentException ex) {
        }

        return _available_size;
    }

    /**
     * Total bytes on the primary storage as block count times block size; errors give 0.
     */
    public long getTotalSpace() {
        long _total_size = 0;

        try {
            String sPrimaryPath = getSdPath();
            if (sPrimaryPath != null) {
                File primaryDir = new File(sPrimaryPath);
                StatFs stat = new StatFs(primaryDir.getPath());
                long _block_size = stat.getBlockSizeLong();
                long _total_blocks = stat.getBlockCountLong();
                _total_size = _total_blocks * _block_size;
            }
        } catch (java.lang.IllegalArgumentException ex) {
        }

        return _total_size;
    }

    /**
     * Free bytes on the card, or -1 without a card, so a move of any size fails the free-space
     * check in startMove.
     */
    public long getFreeSpaceOnSd() {
        long _available_size = 0;

        if (isSdCardAvailable()) {
            try {
                String sSecondaryPath = getSecondarySdPath(appContext);
                File secondaryDir = new File(sSecondaryPath);
                StatFs stat = new StatFs(secondaryDir.getPath());
                long _block_size = stat.getBlockSizeLong();
                long _available_blocks = stat.getAvailableBlocksLong();
                _available_size = _available_blocks * _block_size;
            } catch (java.lang.IllegalArgumentException ex) {
            }

            return _available_size;
        } else {
            _available_size = -1;
            return _available_size;
        }
    }

    /**
     * Total bytes on the card, or -1 without a card, which the picker hint and usage bar receive
     * as is.
     */
    public long getTotalSpaceOnSd() {
        long _total_size = 0;

        if (isSdCardAvailable()) {
            try {
                String sSecondaryPath = getSecondarySdPath(appContext);
                File secondaryDir = new File(sSecondaryPath);
                StatFs stat = new StatFs(secondaryDir.getPath());
                long _block_size = stat.getBlockSizeLong();
                long _total_blocks = stat.getBlockCountLong();
                _total_size = _total_blocks * _block_size;
            } catch (java.lang.IllegalArgumentException ex) {
            }

            return _total_size;
        } else {
            _total_size = -1;
            return _total_size;
        }
    }

    /**
     * Rebuilds selectedPaths, selectedSize and selectedCount from the checked entries of the
     * current listing, updates the Start button image and redraws the usage bar. With iconsUpdate
     * false the cached item sizes are summed; with true each entry is scanned from disk again.
     */
    public void refreshDirectorySizes(boolean iconsUpdate) {
        long iTotalIn = 0;

        selectedSize = 0L;
        selectedCount = 0L;
        selectedPaths.clear();

            for ( int j = 0; j < directoryItems.size(); j++ ) {
                long[] iSize = new long[2];
                iSize[0] = 0; iSize[1] = 0;

                if (iconsUpdate) {
                    iSize = computeDirSize(directoryItems.get(j).getFile());
                    String labelText = formatSize(iSize[0]);
                    int iSize1 = (int) iSize[1];

                    if (iSize1 > 0) {
                        labelText = labelText + " - " + iSize1;

                        String sA = "";
                        if (!getResources().getString(R.string.language).equals("zh")) {
                            sA = " ";
                        }

                        if (iSize1 == 1) {
                            labelText = labelText + sA + getResources().getString(R.string.file);
                        } else {
                            if (iSize1 < 5) {
                                labelText = labelText + sA + getResources().getString(R.string.files_a);
                            } else {
                                labelText = labelText + sA + getResources().getString(R.string.files_b);
                            }
                        }
                    }
                    directoryItems.get(j).setLabel(labelText);

                    directoryItems.get(j).setSize(iSize[0]);
                    directoryItems.get(j).setFileCount(iSize[1]);
                } else {
                    iSize[0] = directoryItems.get(j).getSize();
                    iSize[1] = directoryItems.get(j).getFileCount();
                }

                // iTotalIn sums all listed entries, checked or not, and becomes the red part of
                // the internal bar.
                iTotalIn = iTotalIn + iSize[0];

                if ( directoryItems.get( j ).isSelected() ) {
                    selectedPaths.add( directoryItems.get( j ).getFile().getAbsolutePath().toString().trim() );
                    selectedSize = selectedSize + iSize[0];
                    selectedCount = selectedCount + iSize[1];
                }
            }

        if (iconsUpdate) {
            directoryAdapter.notifyDataSetChanged();
        }

        if ((selectedSize > 0L) || (selectedCount > 0L)) {
            startButton.setImageDrawable(getResources().getDrawable(R.mipmap.cudlik, getTheme()));
        } else {
            startButton.setImageDrawable(getResources().getDrawable( R.mipmap.def_cudlik, getTheme()));
        }
        chartView = (ImageView) findViewById( R.id.imageView1 );

        chartView.setImageDrawable(drawUsageBar(getTotalSpace(), getAvailableSpace(), iTotalIn, selectedSize, getTotalSpaceOnSd(), getFreeSpaceOnSd()));
    }

    /**
     * Shows a message dialog with the shared message layout and a single OK button.
     */
    public void showMessageDialog(String title, String message) {
        AlertDialog.Builder ABuilder5 = new AlertDialog.Builder(this);

        ABuilder5.setTitle(title);
        ABuilder5.setCancelable(false);

        ABuilder5.setIcon(R.mipmap.icon);

        LayoutInflater lv = getLayoutInflater();
        View vv = lv.inflate(R.layout.message, null);
        TextView Title = (TextView) vv.findViewById(R.id.Text_Title);
        TextView TextBody = (TextView) vv.findViewById(R.id.Text_Popis);

        Title.setText(title);
        TextBody.setText(message);

        ABuilder5.setView(vv);

        ABuilder5.setPositiveButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        }).show();
    }

    /**
     * True only when a tree root is held and reports that it can be written.
     */
    public boolean hasWriteAccess() {
        boolean bRet = false;

        if (sdDocumentFile != null) {
            bRet = sdDocumentFile.canWrite();
        }

        return bRet;
    }

    /**
     * True when an active network exists and reports itself connected.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetInfo != null && activeNetInfo.isConnected();
    }

    /**
     * Checks the grant, then the card space, then starts the move under a wake lock; either
     * failing check shows a message instead.
     */
    public void startMove() {

        if (skippedFiles.size() > 0) {
            trackEvent("MakeMove", "Pokracuji", selectedCount + " files " + formatSize(selectedSize));
        } else {
            trackEvent("MakeMove", "Start", selectedCount + " files " + formatSize(selectedSize));
        }

        if (hasWriteAccess()) {

            // E.g. 2 GB checked and 1.5 GB free on the card shows the card-full message with both
            // sizes filled in.
            if (selectedSize < getFreeSpaceOnSd()) {
                isMoving = true;
                moveHadError = false;
                lastFailedPath = "";

                powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "File To SD Card");
                wakeLock.acquire();

                MoveFilesTask moveTask = new MoveFilesTask(appContext);
                moveTask.execute();
            } else {
                String sMessageB = getResources().getString(R.string.message_text_sd_card_is_full_a) + "\n" +
                        getResources().getString(R.string.message_text_sd_card_is_full_b).
                                replace("VEL_POTREBA", formatSize(selectedSize)).
                                replace("VEL_JED", formatSize(getFreeSpaceOnSd()));

                showMessageDialog(getResources().getString(R.string.message_title_sd_card_is_full), sMessageB);
            }
        } else {

            showMessageDialog(getResources().getString(R.string.error_zapisovat_title), getResources().getString(R.string.error_zapisovat_text));
        }
    }

    /**
     * Back walks up one directory until the primary root is listed; there it closes the activity.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {

            if (!selectedDirectory.equals(getSdPath())) {
                File f = new File(selectedDirectory);
                if ((f != null) && (f.getParentFile().isDirectory())) {
                    loadDirectory(f.getParentFile().getAbsolutePath(), false, true);
                }
            } else {
                finish();
            }

            debugLog("onKeyDown KEYCODE_BACK");
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
