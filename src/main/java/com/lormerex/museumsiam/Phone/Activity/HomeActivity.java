/*
 * Runs the home screen: a looping intro video, a Thai/English toggle that restyles every label,
 * and buttons into the museum, events and about screens. Entering the museum first downloads all
 * content through DataHandler while the "hasData" preference is not "YES", and otherwise starts
 * the museum screen with a room index and an audio flag. Once data exists, each onResume asks the
 * server for updates, which may raise an update dialog, and starts beacon ranging whose near hits
 * choose a room and then either prompt or enter directly. newRoom, playAudio, delayTrigger and
 * updating link these callbacks, and the preference keys hasData, last_update and AutoPlay persist
 * state across launches.
 */
package com.lormerex.museumsiam.Phone.Activity;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.estimote.sdk.Beacon;
import com.estimote.sdk.BeaconManager;
import com.estimote.sdk.Region;
import com.estimote.sdk.Utils;
import com.lormerex.museumsiam.Handler.DataHandler;
import com.lormerex.museumsiam.Handler.DownloadHandler;
import com.lormerex.museumsiam.Handler.FileHandler;
import com.lormerex.museumsiam.Handler.GAHandler;
import com.lormerex.museumsiam.Handler.WebServiceHandler;
import com.lormerex.museumsiam.Model.Room;
import com.lormerex.museumsiam.Model.RoomList;
import com.lormerex.museumsiam.R;
import com.lormerex.museumsiam.SupportingFiles.FocalUtil;
import com.lormerex.museumsiam.SupportingFiles.LocalizationSystem;
import com.lormerex.museumsiam.SupportingFiles.MyVideoView;
import com.lormerex.museumsiam.Tablet.EnterMuseumActivity_tablet;
import com.lormerex.museumsiam.Tablet.EventActivity_tablet;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives DataHandler's download callbacks because it passes itself to downloadAll,
 * downloadAllUpdate and update. downloadFinish is where hasData becomes "YES" and where the screen
 * locked by prepareToDownload is unlocked again.
 */
public class HomeActivity extends Activity implements DownloadHandler.DownloadHandlerInterface, DataHandler.DataHandlerInterface {
    /**
     * Request code for the museum screen; onActivityResult reads its delayTrigger extra under this
     * code. It must stay different from REQUEST_ENABLE_BT (1331), which has no branch there.
     */
    public static final int RESULT_FROM_ENTERMUSEUM = 0;
    /**
     * Asset file names passed to Typeface.createFromAsset, so each must sit at the root of the
     * assets folder; a missing file makes createFromAsset throw the first time that font is
     * needed.
     */
    private static final String FONT_BUTTON_TH = "EDPenSook.ttf";
    private static final String FONT_BUTTON_EN = "Context Reprise Light SSi Extra Light.ttf";
    private static final String FONT_TITLE_TH = "EDPenSook.ttf";
    private static final String FONT_TITLE_EN = "Context Reprise Light SSi Extra Light.ttf";
    private static final String FONT_LANG = "Context Reprise Light SSi Light.ttf";
    private static final String FONT_LABEL_NAME_TH = "thsarabun.ttf";
    private static final String FONT_LABEL_NAME_EN = "Context Reprise Light SSi Light.ttf";
    private static final String FONT_ROOM_NAME_TH = "EDPenSook.ttf";
    private static final String FONT_ROOM_NAME_EN = "Context Reprise Light SSi Light.ttf";
    private static final String FONT_DIALOG_TITLE_TH = "thsarabun.ttf";
    private static final String FONT_DIALOG_TITLE_EN = "Context Reprise Light SSi Light.ttf";
    private static final String FONT_DIALOG_DESCRIPTION_EN = "Context Reprise Light SSi Light.ttf";
    private static final String FONT_DIALOG_DESCRIPTION_TH = "thsarabun.ttf";
    private static final String FONT_SETTING_LANG_TH = "EDPenSook.ttf";
    private static final String FONT_SETTING_LANG_EN = "Context Reprise Light SSi Light.ttf";

    /**
     * Phone text sizes in scaled pixels, the unit TextView.setTextSize(float) uses, picked when
     * R.bool.isTablet is false. The dialogs mostly reuse the LABEL_NAME and ROOM_NAME sizes for
     * their text and buttons.
     */
    private static final int FONTSIZE_TITLE_TH = 40;
    private static final int FONTSIZE_TITLE_EN = 42;
    private static final int FONTSIZE_LANG = 20;
    private static final int FONTSIZE_LABEL_NAME_TH = 22;
    private static final int FONTSIZE_ROOM_NAME_EN = 17;
    private static final int FONTSIZE_ROOM_NAME_TH = 19;
    private static final int FONTSIZE_LABEL_NAME_EN = 17;
    private static final int FONTSIZE_BUTTON_TH = 20;
    private static final int FONTSIZE_BUTTON_EN = 20;
    private static final int FONTSIZE_DIALOG_TITLE_TH = 22;
    private static final int FONTSIZE_DIALOG_TITLE_EN = 18;
    private static final int FONTSIZE_DIALOG_DESCRIPTION_TH = 20;
    private static final int FONTSIZE_DIALOG_DESCRIPTION_EN = 15;
    private static final int FONTSIZE_SETTING_LANG_TH = 28;
    private static final int FONTSIZE_SETTING_LANG_EN = 20;

    /**
     * Tablet sizes, picked whenever R.bool.isTablet is true; the English dialog bodies on tablets
     * still take the phone LABEL_NAME_EN size.
     */
    private static final int FONTSIZE_TITLE_TH_T = 56;
    private static final int FONTSIZE_TITLE_EN_T = 64;
    private static final int FONTSIZE_LANG_T = 24;
    private static final int FONTSIZE_LABEL_NAME_TH_T = 24;
    private static final int FONTSIZE_ROOM_NAME_EN_T = 20;
    private static final int FONTSIZE_ROOM_NAME_TH_T = 22;
    private static final int FONTSIZE_LABEL_NAME_EN_T = 17;
    private static final int FONTSIZE_BUTTON_TH_T = 22;
    private static final int FONTSIZE_BUTTON_EN_T = 22;
    private static final int FONTSIZE_DIALOG_TITLE_TH_T = 26;
    private static final int FONTSIZE_DIALOG_DESCRIPTION_TH_T = 24;
    private static final int FONTSIZE_SETTING_LANG_TH_T = 30;
    private static final int FONTSIZE_SETTING_LANG_EN_T = 22;

    /**
     * Lowercased once in onCreate because the ranging listener compares it with String.equals,
     * which is case sensitive, against the UUID each beacon reports.
     */
    private String beaconUUID;

    private BeaconManager beaconManager;
    /**
     * Built with only the UUID and null major and minor, so ranging reports every beacon carrying
     * that UUID; the listener then filters on the minor and looks the major up in roomList.
     */
    private Region region;

    /**
     * Room list from DataHandler, reloaded in downloadFinish. FocalUtil.indexOf turns a beacon
     * major into a position in roomList.rooms, and that position is what newRoom holds.
     */
    RoomList roomList;

    /**
     * Parsed from a string resource in onCreate, so a non-numeric value throws
     * NumberFormatException there. A beacon is accepted only when it carries exactly this minor.
     */
    int beaconMinor;
    /**
     * Chooses the "playAudio" extra given to the museum screen; the beacon dialog buttons,
     * enterMuseumPressed and beaconChangeAndPlay set it just before they call enterMuseum.
     */
    Boolean playAudio;
    /**
     * Copied from the "AutoPlay" preference on each onResume; only "YES" makes it true. When true,
     * a near beacon enters its room with audio and no prompt is shown.
     */
    Boolean autoPlay;
    /**
     * While true the ranging listener ignores every scan. delay() clears it five seconds after the
     * last dismissal.
     */
    Boolean delayTrigger;
    /**
     * True from update() until downloadFinish; the ranging listener skips beacons in the meantime
     * so no room is entered while content is replaced.
     */
    Boolean updating;
    /**
     * True between onResume and onPause. Beacon and update dialogs are shown only while it is
     * true.
     */
    Boolean viewIsVisible;
    /**
     * Makes the Bluetooth prompt appear at most once per activity instance; onSaveInstanceState
     * keeps it so a rotation does not prompt again.
     */
    Boolean showBluetooth;
    /**
     * Becomes true whenever the update dialog is cancelled, by either of its buttons or the back
     * key. While true, didReceiveUpdate shows only the update button and no dialog, until
     * downloadFinish resets it.
     */
    Boolean postponeDownload = false;

    /**
     * Last answer from the updates endpoint. update() reads it when the user confirms, so
     * didReceiveUpdate must have stored one first.
     */
    JSONObject update;
    /**
     * Timestamp from the newest server answer. Only downloadFinish persists it, through
     * setLastUpdatetime, as "last_update", which onResume sends back with each update check.
     */
    String lastUpdatetime;

    /**
     * Kept as fields so each show method can check isShowing and avoid stacking a second copy, and
     * so update(), didReceiveUpdate and onStop can cancel an open beacon prompt.
     */
    Dialog updateDialog;
    Dialog beaconDialog;
    Dialog bluetoothDialog;
    Dialog internetDialog;

    /**
     * Index into roomList.rooms, not a beacon major; 0 is the first room, which enterMuseumPressed
     * always uses.
     */
    int newRoom;
    /**
     * Index of the room whose beacon prompt was last dismissed, or -1 for none; onResume resets it
     * to -1.
     */
    int lastRejectBeacon;
    /**
     * Number of delay() timers still pending; delay() uses it to decide which timer may clear
     * delayTrigger.
     */
    int semaphoreLock;

    // size
    Point screenSize;

    /**
     * Address of the full content archive chosen by downloadAll: the url of the first entry of
     * data.files, or the top-level "zip" value in the other answer shape.
     */
    String urlDownloadAll;

    // video
    MyVideoView videoView;
    /**
     * Reference video frame of 768 by 1024; resizeVideoView compares only its aspect ratio with
     * the screen's.
     */
    static final int VIDEO_IPAD_WIDTH = 768;
    static final int VIDEO_IPAD_HEIGHT = 1024;


    /**
     * Sets up everything that does not depend on being in the foreground: assets, image loader,
     * layout, beacon manager and its listener. Ranging itself starts later, in onResume or
     * downloadFinish.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // Copy About file at run time and only first time
        File aboutFolder = new File(FileHandler.sharedInstance(this).path("about"));
        // The folder's existence is the only marker that the about assets were copied, so copying
        // happens on the first launch only. If one copy throws IOException, the loop ends and the
        // remaining files are not retried later, because the folder now exists.
        if (!aboutFolder.exists()) {
            aboutFolder.mkdir();
            try {
                // Each asset under about/ is written under the same name into the app's about
                // folder; copyFile receives both streams.
                for(String filename: getAssets().list("about")) {
                    InputStream in = getAssets().open("about/"+filename);
                    OutputStream out = new FileOutputStream(FileHandler.sharedInstance(this).path("about/")+filename);
                    FileHandler.sharedInstance(this).copyFile(in, out);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Memory and disk caching apply to every image loaded through the shared ImageLoader. The
        // singleton has to be initialised before any screen asks it to display an image, so it
        // happens here at startup.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(defaultOptions)
                .build();
        ImageLoader.getInstance().init(config);

        // size setting
        screenSize = new Point();
        // screenSize receives the current display size in pixels; resizeVideoView refreshes it
        // after each rotation.
        Display display = getWindowManager().getDefaultDisplay();
        display.getSize(screenSize);

        // Lock Portrait mode if it is not tablet
        if(!getResources().getBoolean(R.bool.isTablet)) {
            // Phones stay portrait. Tablets may rotate, and onResume and onConfigurationChanged
            // then fit the video to the new shape.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // layout setting
        setLayout();

        // Read here only for the hasData check at the end of onCreate.
        SharedPreferences pref = getSharedPreferences("defaultPreference", MODE_PRIVATE);

        beaconUUID = getResources().getString(R.string.Museum_Siam_UUID).toLowerCase();
        roomList = DataHandler.sharedInstance(this).roomList();

        beaconMinor = Integer.parseInt(getResources().getString(R.string.Museum_Siam_Minor));
        region = new Region("regionId", beaconUUID, null, null);

        // Created here, connected only in onResume or downloadFinish once Bluetooth is ready, and
        // disconnected in onDestroy.
        beaconManager = new BeaconManager(this);


        // Defaults for a fresh instance: semaphoreLock 0 means no delay timer is pending and
        // lastRejectBeacon -1 means no room was dismissed.
        playAudio = false;
        autoPlay = false;
        delayTrigger = false;
        updating = false;
        showBluetooth = false;

        newRoom = 0;
        lastRejectBeacon = -1;
        semaphoreLock = 0;

        // Called for each ranging scan of the region; it acts on at most one beacon per scan.
        beaconManager.setRangingListener(new BeaconManager.RangingListener() {
            @Override
            public void onBeaconsDiscovered(Region region, List<Beacon> beacons) {

                // The first beacon in the list is taken as the closest. An empty scan, or an
                // active delayTrigger, skips the scan entirely.
                if (!delayTrigger && beacons.size() > 0) {
                    Beacon closestBeacon = beacons.get(0);
                    // Only IMMEDIATE and NEAR reach the room logic; FAR and UNKNOWN match no case
                    // and are ignored.
                    Utils.Proximity proximity = Utils.computeProximity(closestBeacon);
                    SharedPreferences pref = getSharedPreferences("defaultPreference", MODE_PRIVATE);

                    switch (proximity) {
                        case IMMEDIATE:
                        case NEAR:
                                // React only to this museum's beacons of a listed room when data is ready, no
                                // update is in progress and no beacon prompt waits (its buttons act on newRoom)
                                if (closestBeacon.getProximityUUID().equals(beaconUUID) && closestBeacon.getMinor() == beaconMinor && !updating &&
                                    (updateDialog == null || !updateDialog.isShowing()) && pref.getString("hasData", "NO").equals("YES") &&
                                    (beaconDialog == null || !beaconDialog.isShowing()) && FocalUtil.indexOf(roomList, closestBeacon.getMajor()) >= 0) {
                                    // Example: a beacon with major 12 that FocalUtil.indexOf finds
                                    // at position 3 of the room list sets newRoom to 3, and the
                                    // prompt and enterMuseum then use room 3.
                                    int closestMajor = closestBeacon.getMajor();
                                    newRoom = FocalUtil.indexOf(roomList, closestMajor);
                                    // With autoPlay the prompt is skipped and the room opens with
                                    // audio right away.
                                    if (!autoPlay) {
                                        // show dialog
                                        showBeaconDialog();
                                    } else {
                                        // auto play
                                        beaconChangeAndPlay();
                                    }
                                }
                            break;
                    }
                }
            }
        });

        // Restores the flag after recreation so a rotated screen does not show the Bluetooth
        // prompt a second time.
        if (savedInstanceState != null) {
            showBluetooth = savedInstanceState.getBoolean("showBluetooth");
        }
        // When data already exists, the first creation checks Bluetooth with prompts. Without data
        // the check waits until downloadFinish.
        if (pref.getString("hasData", "NO").equals("YES") && !showBluetooth) {
            checkBluetooth(true);
            showBluetooth = true;
        }
    }

    /**
     * Runs on each return to the foreground: marks the screen visible, starts an update check and
     * beacon ranging when data exists, restarts the video and rereads AutoPlay.
     */
    @Override
    public void onResume() {
        super.onResume();

        viewIsVisible = true;
        // A new visit clears the record of a dismissed room.
        lastRejectBeacon = -1;

        // Google analytic setting
        GAHandler.sharedInstance(this).setScreen(getResources().getString(R.string.HomeActivity));
        GAHandler.sharedInstance(this).sendActivity();


        // check update
        SharedPreferences pref = getSharedPreferences("defaultPreference", MODE_PRIVATE);

        // If already have data, check update
        if(pref.getString("hasData", "NO").equals("YES")) {
            // The answer goes to didReceiveUpdate, which decides whether the update button and
            // dialog appear.
            Response.Listener<JSONObject> complete = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    didReceiveUpdate(jsonObject);
                }
            };

            // last_update is the timestamp saved by the last finished download, so the server can
            // answer relative to it; it is null when none was saved.
            HashMap<String, String> parameters = new HashMap<String, String>();
            parameters.put("museum_id", getResources().getInteger(R.integer.museum_id) + "");
            parameters.put("last_update", pref.getString("last_update", null));

            // GET on URL_BASE + "updates" with museum_id and last_update. It runs on every resume,
            // so coming back from another screen checks for updates again.
            WebServiceHandler.sharedInstance(this).getRequestJSON(getString(R.string.URL_BASE) + "updates", parameters, complete);


            // Bluetooth
            if (checkBluetooth(false)) {
                // The check above is silent, so no prompt appears on every resume; ranging starts
                // only when Bluetooth is present and on. startRanging must wait until the beacon
                // service is bound, hence the call inside onServiceReady; onPause stops ranging
                // again.
                beaconManager.connect(new BeaconManager.ServiceReadyCallback() {
                    @Override
                    public void onServiceReady() {
                        try {
                            beaconManager.startRanging(region);
                        } catch (RemoteException e) {
                            Log.d("TAG", "Start Ranging Error");
                        }
                    }
                });
            }
        }


        // Video
        video();

        // Tablets only: the opposite orientation is requested, then the current one, and finally
        // UNSPECIFIED, so the sequence ends with rotation left to the system.
        if (getResources().getBoolean(R.bool.isTablet)) {
            // resize video
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }


        // Anything other than "YES", including a missing key, means the prompt is shown. The
        // ranging callback reads autoPlay each time it fires, so the value set here applies to all
        // beacons found after this point.
        if (pref.getString("AutoPlay", "NO").equals("YES")) {
            autoPlay = true;
        } else {
            autoPlay = false;
        }
    }

    /**
     * Saves showBluetooth so onCreate can restore it and skip a repeated Bluetooth prompt.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save state
        outState.putBoolean("showBluetooth", showBluetooth);
    }

    /**
     * Auto-play path from the ranging listener: records the room change with audio through
     * GAHandler and enters it. hasData is already "YES" there, so enterMuseum goes straight to the
     * museum screen with playAudio true.
     */
    public void beaconChangeAndPlay() {
        playAudio = true;
        GAHandler.sharedInstance(this).beaconChangeRoomAndPlayAudio(Integer.toString(newRoom));
        enterMuseum(null);
    }

    /**
     * Keeps beacons suppressed until five seconds after the latest dismissal. Each call made while
     * delayTrigger is true adds one pending timer, and a timer clears the flag only if it is the
     * last one pending. Example: dismissals at 0 s and 3 s raise the count to 2; at 5 s the first
     * timer sees 2, leaves the flag set and drops the count to 1; at 8 s the second sees 1 and
     * clears it. With delayTrigger false the call does nothing.
     */
    public void delay() {
        // A Handler built without a looper argument posts to the calling thread; all callers shown
        // here run on the main thread, so the counter is only touched there.
        final Handler handler = new Handler();
        if (delayTrigger) {
            semaphoreLock += 1;
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (semaphoreLock == 1) {
                        delayTrigger = false;
                    }
                    semaphoreLock -= 1;
                }

            }, 5000);
        }
    }

    /**
     * Shown when the content download cannot start or fails; a second call while it is open does
     * nothing.
     */
    public void showInternetDialog() {
        if  (internetDialog == null || !internetDialog.isShowing()) {
            LinearLayout internetLayout;
            if (getResources().getBoolean(R.bool.isTablet)) {
                internetLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.dialog_simple_tablet, null);
            } else {
                internetLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.dialog_simple, null);
            }

            // The button cancels the dialog, which routes into the cancel listener below.
            internetLayout.findViewById(R.id.dialogButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    internetDialog.cancel();
                }
            });

            internetDialog = new Dialog(this);
            internetDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            internetDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            internetDialog.setContentView(internetLayout);
            internetDialog.setCancelable(true);
            // Cancelling recreates the activity, so onCreate runs again and rebuilds the screen
            // through setLayout. This also releases the locked buttons and progress bar left by
            // prepareToDownload after a failed download.
            internetDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    internetDialog.cancel();
                    HomeActivity.this.recreate();
                }
            });

            // label
            TextView internetLabel = (TextView) internetDialog.findViewById(R.id.dialogLabel);
            TextView internetDescription = (TextView) internetDialog.findViewById(R.id.dialogDescription);
            Button internetDismiss = (Button) internetDialog.findViewById(R.id.dialogButton);

            internetLabel.setText(LocalizationSystem.localizedString("internetLabel", this));
            internetDescription.setText(LocalizationSystem.localizedString("internetDescription", this));
            internetDismiss.setText(LocalizationSystem.localizedString("dismiss", this));
            // Fonts and sizes follow the current language; a language other than "th" or "en"
            // keeps the layout's defaults.
            if (LocalizationSystem.getLanguage(this).equals("th")) {
                Typeface label = Typeface.createFromAsset(getAssets(), FONT_DIALOG_TITLE_EN);
                internetLabel.setTypeface(label);
                Typeface description = Typeface.createFromAsset(getAssets(), FONT_DIALOG_DESCRIPTION_TH);
                internetDescription.setTypeface(description);
                internetDismiss.setTypeface(description);
                if (getResources().getBoolean(R.bool.isTablet)) {
                    internetLabel.setTextSize(FONTSIZE_ROOM_NAME_EN_T);
                    internetDescription.setTextSize(FONTSIZE_DIALOG_DESCRIPTION_TH_T);
                    internetDismiss.setTextSize(FONTSIZE_DIALOG_DESCRIPTION_TH_T);
                } else {
                    internetLabel.setTextSize(FONTSIZE_LABEL_NAME_EN);
                    internetDescription.setTextSize(FONTSIZE_LABEL_NAME_TH);
                    internetDismiss.setTextSize(FONTSIZE_LABEL_NAME_TH);
                }
            } else if (LocalizationSystem.getLanguage(this).equals("en")) {
                Typeface label = Typeface.createFromAsset(getAssets(), FONT_DIALOG_TITLE_EN);
                internetLabel.setTypeface(label);
                Typeface description = Typeface.createFromAsset(getAssets(), FONT_DIALOG_DESCRIPTION_EN);
                internetDescription.setTypeface(description);
                internetDismiss.setTypeface(description);
                if (getResources().getBoolean(R.bool.isTablet)) {
                    internetLabel.setTextSize(FONTSIZE_ROOM_NAME_EN_T);
                    internetDescription.setTextSize(FONTSIZE_LABEL_NAME_EN);
                    internetDismiss.setTextSize(FONTSIZE_LABEL_NAME_EN);
                } else {
                    internetLabel.setTextSize(FONTSIZE_LABEL_NAME_EN);
                    internetDescription.setTextSize(FONTSIZE_LABEL_NAME_EN);
                    internetDismiss.setTextSize(FONTSIZE_LABEL_NAME_EN);
                }
            }

            internetDialog.show();
        }
    }

    /**
     * Shown when checkBluetooth, with prompts on, finds no Bluetooth on the device. Unlike the
     * internet dialog, cancelling it only closes it.
     */
    public void showBluetoothDialog() {
        if  (bluetoothDialog == null || !bluetoothDialog.isShowing()) {
            LinearLayout bluetoothLayout;
            if (getResources().getBoolean(R.bool.isTablet)) {
                bluetoothLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.dialog_simple_tablet, null);
            } else {
                bluetoothLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.dialog_simple, null);
            }

            bluetoothLayout.findViewById(R.id.dialogButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bluetoothDialog.cancel();
                }
            });

            bluetoothDialog = new Dialog(this);
            bluetoothDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            bluetoothDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            bluetoothDialog.setContentView(bluetoothLayout);
            bluetoothDialog.setCancelable(true);
            bluetoothDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    bluetoothDialog.cancel();
                }
            });

            // label
            TextView bluetoothLabel = (TextView) bluetoothDialog.findViewById(R.id.dialogLabel);
            TextView bluetoothDescription = (TextView) bluetoothDialog.findViewById(R.id.dialogDescription);
            Button bluetoothButton = (Button) bluetoothDialog.findViewById(R.id.dialogButton);

            bluetoothLabel.setText(LocalizationSystem.localizedString("bluetoothLabel", this));
            bluetoothDescription.setText(LocalizationSystem.localizedString("bluetoothDescription", this));
            bluetoothButton.setText(LocalizationSystem.localizedString("dismiss", this));
            if (LocalizationSystem.getLanguage(this).equals("th")) {
                Typeface label = Typeface.createFromAsset(getAssets(), FONT_DIALOG_TITLE_EN);
                bluetoothLabel.setTypeface(label);
                Typeface description = Typeface.createFromAsset(getAssets(), FONT_DIALOG_DESCRIPTION_TH);
                bluetoothDescription.setTypeface(description);
                bluetoothButton.setTypeface(description);
                if (getResources().getBoolean(R.bool.isTablet)) {
                    bluetoothLabel.setTextSize(FONTSIZE_ROOM_NAME_EN_T);
                    bluetoothDescription.setTextSize(FONTSIZE_DIALOG_DESCRIPTION_TH_T);
                    bluetoothButton.setTextSize(FONTSIZE_DIALOG_DESCRIPTION_TH_T);
                } else {
                    bluetoothLabel.setTextSize(FONTSIZE_LABEL_NAME_EN);
                    bluetoothDescription.setTextSize(FONTSIZE_LABEL_NAME_TH);
                    bluetoothButton.setTextSize(FONTSIZE_LABEL_NAME_TH);
                }
            } else if (LocalizationSystem.getLanguage(this).equals("en")) {
                Typeface label = Typeface.createFromAsset(getAssets(), FONT_DIALOG_TITLE_EN);
                bluetoothLabel.setTypeface(label);
                Typeface description = Typeface.createFromAsset(getAssets(), FONT_DIALOG_DESCRIPTION_EN);
                bluetoothDescription.setTypeface(description);
                bluetoothButton.setTypeface(description);
                if (getResources().getBoolean(R.bool.isTablet)) {
                    bluetoothLabel.setTextSize(FONTSIZE_ROOM_NAME_EN_T);
                    bluetoothDescription.setTextSize(FONTSIZE_LABEL_NAME_EN);
                    bluetoothButton.setTextSize(FONTSIZE_LABEL_NAME_EN);
                } else {
                    bluetoothLabel.setTextSize(FONTSIZE_LABEL_NAME_EN);
                    bluetoothDescription.setTextSize(FONTSIZE_LABEL_NAME_EN);
                    bluetoothButton.setTextSize(FONTSIZE_LABEL_NAME_EN);
                }
            }

            bluetoothDialog.show();
        }
    }

    public void showBeaconDialog() {
        // Prompts only between onResume and onPause; ranging results that arrive at other times
        // are dropped.
        if (viewIsVisible) {
            // If a beacon dialog is already up, new ranging results do not replace it. Ranging
            // leaves newRoom alone meanwhile, so the buttons act on the room shown.
            if (beaconDialog == null || !beaconDialog.isShowing()) {
                LinearLayout beaconLayout;
                if (getResources().getBoolean(R.bool.isTablet)) {
                    beaconLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.dialog_beacon_tablet, null);
                } else {
                    beaconLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.dialog_beacon, null);
                }

                // Opens the shown room without audio and records the room change through
                // GAHandler.
                beaconLayout.findViewById(R.id.changeRoomButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        playAudio = false;
                        GAHandler.sharedInstance(HomeActivity.this).beaconChangeRoom(Integer.toString(newRoom));
                        enterMuseum(v);
                    }
                });

                // Same as the change-room button, but with playAudio true so the museum screen
                // starts the room's audio.
                beaconLayout.findViewById(R.id.playAudioButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        playAudio = true;
                        GAHandler.sharedInstance(HomeActivity.this).beaconChangeRoomAndPlayAudio(Integer.toString(newRoom));
                        enterMuseum(v);
                    }
                });

                // Counts as an ignore. cancel() also brings the cancel listener below to run,
                // which repeats these steps, so delay() runs twice and semaphoreLock rises by 2;
                // both timers fire about five seconds later and the second one clears
                // delayTrigger.
                beaconLayout.findViewById(R.id.popupCloseButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        delayTrigger = true;
                        lastRejectBeacon = newRoom;
                        GAHandler.sharedInstance(HomeActivity.this).beaconIgnore(Integer.toString(newRoom));
                        beaconDialog.cancel();
                        delay();
                    }
                });

                beaconDialog = new Dialog(this);
                beaconDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                beaconDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                beaconDialog.setContentView(beaconLayout);
                beaconDialog.setCancelable(true);
                // Runs for the back key and for every cancel(): the close button, update(),
                // didReceiveUpdate and onStop. Each of these therefore counts as an ignore and
                // starts the five-second suppression.
                beaconDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        delayTrigger = true;
                        lastRejectBeacon = newRoom;
                        GAHandler.sharedInstance(HomeActivity.this).beaconIgnore(Integer.toString(newRoom));
                        delay();
                    }
                });

                ImageView popupImage = (ImageView) beaconDialog.findViewById(R.id.popupImage);
                TextView roomName = (TextView) beaconDialog.findViewById(R.id.roomName);
                TextView roomMessage = (TextView) beaconDialog.findViewById(R.id.roomMessage);
                Button changeRoomButton = (Button) beaconDialog.findViewById(R.id.changeRoomButton);
                Button playAudioButton = (Button) beaconDialog.findViewById(R.id.playAudioButton);

                // newRoom must be a valid index; the ranging listener sets it only from an indexOf
                // result of 0 or more. The list entry supplies just the room_id, and
                // DataHandler.room returns the full Room with names and logo.
                Room r = DataHandler.sharedInstance(HomeActivity.this).room(roomList.rooms.get(newRoom).room_id);

                // decodeFile returns null when the file is missing or cannot be decoded, which
                // leaves the image view empty.
                String imgURL = FileHandler.sharedInstance(HomeActivity.this).roomImagePath(r.room_id, r.logo.iphone.filename);
                popupImage.setImageBitmap(BitmapFactory.decodeFile(imgURL));

                // The message embeds the room name in the current language; other languages leave
                // both text views as the layout defines them.
                if (LocalizationSystem.getLanguage(this).equals("th")) {
                    roomName.setText(r.name_th);

                    roomMessage.setText("คุณกำลังเข้าสู่ห้อง '" + r.name_th + "'");
                } else if (LocalizationSystem.getLanguage(this).equals("en")) {
                    roomName.setText(r.name_en);

                    roomMessage.setText("Your are entering '" + r.name_en + "' room.");
                }

                changeRoomButton.setText(LocalizationSystem.localizedString("changeRoomButton", this));
                playAudioButton.setText(LocalizationSystem.localizedString("playAudioButton", this));
                if (LocalizationSystem.getLanguage(this).equals("th")) {
                    Typeface roomNameFont = Typeface.createFromAsset(getAssets(), FONT_ROOM_NAME_TH);
                    roomName.setTypeface(roomNameFont);
                    Typeface labelFont = Typeface.createFromAsset(getAssets(), FONT_DIALOG_DESCRIPTION_TH);
                    roomMessage.setTypeface(labelFont);
                    changeRoomButton.setTypeface(labelFont);
                    playAudioButton.setTypeface(labelFont);
                    if (getResources().getBoolean(R.bool.isTablet)) {
                        roomName.setTextSize(FONTSIZE_ROOM_NAME_TH_T);
                        roomMessage.setTextSize(FONTSIZE_DIALOG_DESCRIPTION_TH_T);
                        changeRoomButton.setTextSize(FONTSIZE_DIALOG_DESCRIPTION_TH_T);
                        playAudioButton.setTextSize(FONTSIZE_DIALOG_DESCRIPTION_TH_T);
                    } else {
                        roomName.setTextSize(FONTSIZE_ROOM_NAME_TH);
                        roomMessage.setTextSize(FONTSIZE_LABEL_NAME_TH);
                        changeRoomButton.setTextSize(FONTSIZE_LABEL_NAME_TH);
                        playAudioButton.setTextSize(FONTSIZE_LABEL_NAME_TH);
                    }
                } else if (LocalizationSystem.getLanguage(this).equals("en")) {
                    Typeface roomNameFont = Typeface.createFromAsset(getAssets(), FONT_ROOM_NAME_EN);
                    roomName.setTypeface(roomNameFont);
                    Typeface labelFont = Typeface.createFromAsset(getAssets(), FONT_DIALOG_DESCRIPTION_EN);
                    roomMessage.setTypeface(labelFont);
                    changeRoomButton.setTypeface(labelFont);
                    playAudioButton.setTypeface(labelFont);
                    if (getResources().getBoolean(R.bool.isTablet)) {
                        roomName.setTextSize(FONTSIZE_ROOM_NAME_EN_T);
                        roomMessage.setTextSize(FONTSIZE_LABEL_NAME_EN);
                        changeRoomButton.setTextSize(FONTSIZE_LABEL_NAME_EN);
                        playAudioButton.setTextSize(FONTSIZE_LABEL_NAME_EN);
                    } else {
                        roomName.setTextSize(FONTSIZE_ROOM_NAME_EN);
                        roomMessage.setTextSize(FONTSIZE_LABEL_NAME_EN);
                        changeRoomButton.setTextSize(FONTSIZE_LABEL_NAME_EN);
                        playAudioButton.setTextSize(FONTSIZE_LABEL_NAME_EN);
                    }
                }

                beaconDialog.show();
            }
        }
    }

    /**
     * Returns true only when the device has Bluetooth and it is switched on. With dialog true it
     * also asks the user: the no-Bluetooth dialog, or the system enable request under
     * REQUEST_ENABLE_BT. That request has no branch in onActivityResult; returning from it resumes
     * the activity, and onResume's silent check then starts ranging if Bluetooth is now on.
     */
    public boolean checkBluetooth(boolean dialog) {
        boolean ready = false;

        if (!beaconManager.hasBluetooth()) {
            if (dialog) {
                showBluetoothDialog();
            }
        } else {
            // On API 18 and above BeaconManager reports whether Bluetooth is on; on older versions
            // the default adapter is asked directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                if (!beaconManager.isBluetoothEnabled()) {
                    if (dialog) {
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                    }
                    return ready;
                }
            } else {
                if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                    if (dialog) {
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                    }
                    return ready;
                }
            }
            ready = true;
        }
        return ready;
    }

    private static final int REQUEST_ENABLE_BT = 1331;

    /**
     * Stops ranging before the activity leaves the foreground, and a RemoteException is only
     * logged. viewIsVisible then turns false so late ranging results raise no prompt.
     */
    @Override
    public void onPause() {
        try {
            beaconManager.stopRanging(region);
        } catch (RemoteException e) {
            Log.d("TAG", "Stop Monitor Error");
        }

        super.onPause();
        viewIsVisible = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return true;

    }

    /**
     * After a rotation the video is fitted again; videoView was already set by video() during
     * onResume.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Size setting
        resizeVideoView();
    }

    // Video Resize
    private void resizeVideoView() {
        // Fits the 768 by 1024 frame to the screen by aspect ratio. screenSize is read again
        // first, because the value taken in onCreate is stale after a rotation.
        Display display = getWindowManager().getDefaultDisplay();
        display.getSize(screenSize);

        // wratio < hratio means the screen is wider than 3:4, so the video takes the full width
        // and FocalUtil.newHeight gives the height; otherwise it takes the full height and
        // newWidth gives the width. Example: 1280x800 gives 0.6 < 1.28, the width branch; 800x1280
        // gives 0.96 > 0.8, the height branch.
        Float wratio = (float)VIDEO_IPAD_WIDTH / screenSize.x;
        Float hratio = (float)VIDEO_IPAD_HEIGHT / screenSize.y;
        if (wratio < hratio) {
            int newHeight = FocalUtil.newHeight(VIDEO_IPAD_WIDTH, VIDEO_IPAD_HEIGHT, screenSize.x);
            // The view's video size and the surface holder's fixed size get the same values.
            videoView.setVideoSize(screenSize.x, newHeight);
            videoView.getHolder().setFixedSize(screenSize.x, newHeight);
        } else {
            int newWidth = FocalUtil.newWidth(VIDEO_IPAD_WIDTH, VIDEO_IPAD_HEIGHT, screenSize.y);
            videoView.setVideoSize(newWidth, screenSize.y);
            videoView.getHolder().setFixedSize(newWidth, screenSize.y);
        }
    }

    // Video
    public void video() {
        // Only the first call finds the view, picks the raw video for the device type and sets
        // looping once the player is prepared; every call, including later ones from onResume,
        // restarts playback.
        if (videoView == null) {
            videoView = (MyVideoView) findViewById(R.id.videoView);
            Uri uri;
            if (getResources().getBoolean(R.bool.isTablet)) {
                // An android.resource URI that names the raw resource by its numeric id within
                // this package.
                uri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.home_video_tablet);
            } else {
                uri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.home_video_phone);
            }
            videoView.setVideoURI(uri);
            videoView.requestFocus();
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.setLooping(true);
                }
            });


        }
        videoView.start();

        if (getResources().getBoolean(R.bool.isTablet)) {
            // resize video
            resizeVideoView();
        }
    }

    /**
     * Selects the toggle button for the stored language and stores that language again. The blue
     * background means data is downloaded and the grey one that it is not; a language other than
     * "th" or "en" leaves both toggles unselected.
     */
    public void setLayout() {
        if (LocalizationSystem.getLanguage(this).equals("th")) {
            findViewById(R.id.thButton).setSelected(true);
            LocalizationSystem.setLanguage("th", this);
        } else if (LocalizationSystem.getLanguage(this).equals("en")) {
            findViewById(R.id.enButton).setSelected(true);
            LocalizationSystem.setLanguage("en", this);
        }

        SharedPreferences pref = getSharedPreferences("defaultPreference", MODE_PRIVATE);
        if (pref.getString("hasData", "NO").equals("YES")) {
            findViewById(R.id.greyBackground).setVisibility(View.INVISIBLE);
            findViewById(R.id.blueBackground).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.blueBackground).setVisibility(View.INVISIBLE);
            findViewById(R.id.greyBackground).setVisibility(View.VISIBLE);
        }

        // setFont and setText can run in either order: both read the language that was just set.
        setFont();
        setText();
    }


    /**
     * Applies language-dependent fonts and sizes to the title, the three buttons, the download
     * label and the language heading. English titles get 8 pixels of extra line spacing, Thai
     * titles none.
     */
    public void setFont() {
        if (LocalizationSystem.getLanguage(this).equals("th")) {
            Typeface titleFont = Typeface.createFromAsset(getAssets(), FONT_TITLE_TH);
            ((TextView)findViewById(R.id.titleTextView)).setTypeface(titleFont);
            Typeface buttonFont = Typeface.createFromAsset(getAssets(), FONT_BUTTON_TH);
            ((TextView)findViewById(R.id.enterMuseumButton_text)).setTypeface(buttonFont);
            ((TextView)findViewById(R.id.eventButton_text)).setTypeface(buttonFont);
            ((TextView)findViewById(R.id.aboutButton_text)).setTypeface(buttonFont);
            ((TextView)findViewById(R.id.downloadTextView)).setTypeface(buttonFont);
            Typeface langFont = Typeface.createFromAsset(getAssets(), FONT_SETTING_LANG_TH);
            ((TextView)findViewById(R.id.settingLanguageTextView)).setTypeface(langFont);
            if (getResources().getBoolean(R.bool.isTablet)) {
                ((TextView)findViewById(R.id.titleTextView)).setTextSize(FONTSIZE_TITLE_TH_T);
                ((TextView)findViewById(R.id.titleTextView)).setLineSpacing(0, 1);
                ((TextView)findViewById(R.id.enterMuseumButton_text)).setTextSize(FONTSIZE_BUTTON_TH_T);
                ((TextView)findViewById(R.id.eventButton_text)).setTextSize(FONTSIZE_BUTTON_TH_T);
                ((TextView)findViewById(R.id.aboutButton_text)).setTextSize(FONTSIZE_BUTTON_TH_T);
                ((TextView)findViewById(R.id.downloadTextView)).setTextSize(FONTSIZE_BUTTON_TH_T);
                ((TextView)findViewById(R.id.settingLanguageTextView)).setTextSize(FONTSIZE_SETTING_LANG_TH_T);
            } else {
                ((TextView)findViewById(R.id.titleTextView)).setTextSize(FONTSIZE_TITLE_TH);
                ((TextView)findViewById(R.id.titleTextView)).setLineSpacing(0, 1);
                ((TextView)findViewById(R.id.enterMuseumButton_text)).setTextSize(FONTSIZE_BUTTON_TH);
                ((TextView)findViewById(R.id.eventButton_text)).setTextSize(FONTSIZE_BUTTON_TH);
                ((TextView)findViewById(R.id.aboutButton_text)).setTextSize(FONTSIZE_BUTTON_TH);
                ((TextView)findViewById(R.id.downloadTextView)).setTextSize(FONTSIZE_BUTTON_TH);
                ((TextView)findViewById(R.id.settingLanguageTextView)).setTextSize(FONTSIZE_SETTING_LANG_TH);
            }
        } else if (LocalizationSystem.getLanguage(this).equals("en")) {
            Typeface titleFont = Typeface.createFromAsset(getAssets(), FONT_TITLE_EN);
            ((TextView)findViewById(R.id.titleTextView)).setTypeface(titleFont);
            Typeface buttonFont = Typeface.createFromAsset(getAssets(), FONT_BUTTON_EN);
            ((TextView)findViewById(R.id.enterMuseumButton_text)).setTypeface(buttonFont);
            ((TextView)findViewById(R.id.aboutButton_text)).setTypeface(buttonFont);
            ((TextView)findViewById(R.id.eventButton_text)).setTypeface(buttonFont);
            ((TextView)findViewById(R.id.downloadTextView)).setTypeface(buttonFont);
            Typeface langFont = Typeface.createFromAsset(getAssets(), FONT_SETTING_LANG_EN);
            ((TextView)findViewById(R.id.settingLanguageTextView)).setTypeface(langFont);
            if (getResources().getBoolean(R.bool.isTablet)) {
                ((TextView)findViewById(R.id.titleTextView)).setTextSize(FONTSIZE_TITLE_EN_T);
                ((TextView)findViewById(R.id.titleTextView)).setLineSpacing(8, 1);
                ((TextView)findViewById(R.id.enterMuseumButton_text)).setTextSize(FONTSIZE_BUTTON_EN_T);
                ((TextView)findViewById(R.id.eventButton_text)).setTextSize(FONTSIZE_BUTTON_EN_T);
                ((TextView)findViewById(R.id.aboutButton_text)).setTextSize(FONTSIZE_BUTTON_EN_T);
                ((TextView)findViewById(R.id.downloadTextView)).setTextSize(FONTSIZE_BUTTON_EN_T);
                ((TextView)findViewById(R.id.settingLanguageTextView)).setTextSize(FONTSIZE_SETTING_LANG_EN_T);
            } else {
                ((TextView)findViewById(R.id.titleTextView)).setTextSize(FONTSIZE_TITLE_EN);
                ((TextView)findViewById(R.id.titleTextView)).setLineSpacing(8, 1);
                ((TextView)findViewById(R.id.enterMuseumButton_text)).setTextSize(FONTSIZE_BUTTON_EN);
                ((TextView)findViewById(R.id.eventButton_text)).setTextSize(FONTSIZE_BUTTON_EN);
                ((TextView)findViewById(R.id.aboutButton_text)).setTextSize(FONTSIZE_BUTTON_EN);
                ((TextView)findViewById(R.id.downloadTextView)).setTextSize(FONTSIZE_BUTTON_EN);
                ((TextView)findViewById(R.id.settingLanguageTextView)).setTextSize(FONTSIZE_SETTING_LANG_EN);
            }
        }

        // The EN/TH toggle and its slash keep one font in both languages and are sized only by
        // device type.
        Typeface langFont = Typeface.createFromAsset(getAssets(), FONT_LANG);
        ((Button)findViewById(R.id.enButton)).setTypeface(langFont);
        ((TextView)findViewById(R.id.slashTextView)).setTypeface(langFont);
        ((Button)findViewById(R.id.thButton)).setTypeface(langFont);
        if (getResources().getBoolean(R.bool.isTablet)) {
            ((Button)findViewById(R.id.enButton)).setTextSize(FONTSIZE_LANG_T);
            ((TextView)findViewById(R.id.slashTextView)).setTextSize(FONTSIZE_LANG_T);
            ((Button)findViewById(R.id.thButton)).setTextSize(FONTSIZE_LANG_T);
        } else {
            ((Button)findViewById(R.id.enButton)).setTextSize(FONTSIZE_LANG);
            ((TextView)findViewById(R.id.slashTextView)).setTextSize(FONTSIZE_LANG);
            ((Button)findViewById(R.id.thButton)).setTextSize(FONTSIZE_LANG);
        }
    }

    /**
     * Each label is read again through LocalizationSystem in the current language, so this must
     * run after setLanguage to show a new language.
     */
    public void setText() {
        ((TextView)findViewById(R.id.titleTextView)).setText(LocalizationSystem.localizedString("welcome_to_museum_siam", this));
        ((TextView)findViewById(R.id.enterMuseumButton_text)).setText(LocalizationSystem.localizedString("enter_museum", this));
        ((TextView)findViewById(R.id.eventButton_text)).setText(LocalizationSystem.localizedString("event", this));
        ((TextView)findViewById(R.id.aboutButton_text)).setText(LocalizationSystem.localizedString("about", this));
        ((TextView)findViewById(R.id.downloadTextView)).setText(LocalizationSystem.localizedString("downloading...", this));
        ((TextView)findViewById(R.id.settingLanguageTextView)).setText(LocalizationSystem.localizedString("setting_language", this));
    }

    /**
     * Clicking the language already active does nothing. Otherwise the dim overlay covers the
     * screen for 500 ms while fonts and texts are swapped, and the change is recorded through
     * GAHandler.
     */
    public void thSelected(View view) {
        String old_lang = LocalizationSystem.getLanguage(this);
        if (!old_lang.equals("th")) {
            // language setting
            findViewById(R.id.settingLanguageDimView).setVisibility(View.VISIBLE);
            LocalizationSystem.setLanguage("th", this);
            findViewById(R.id.thButton).setSelected(true);
            findViewById(R.id.enButton).setSelected(false);
            // font/text setting
            setFont();
            setText();

            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    findViewById(R.id.settingLanguageDimView).setVisibility(View.INVISIBLE);
                }

            }, 500);

            // send google analytic
            GAHandler.sharedInstance(this).changeLanguage("th");
        }
    }

    /**
     * Mirror of thSelected for English, with the same 500 ms overlay.
     */
    public void enSelected(View view) {
        String old_lang = LocalizationSystem.getLanguage(this);
        if (!old_lang.equals("en")) {
            // language setting
            findViewById(R.id.settingLanguageDimView).setVisibility(View.VISIBLE);
            LocalizationSystem.setLanguage("en", this);
            findViewById(R.id.thButton).setSelected(false);
            findViewById(R.id.enButton).setSelected(true);
            // font/text setting
            setFont();
            setText();

            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    findViewById(R.id.settingLanguageDimView).setVisibility(View.INVISIBLE);
                }

            }, 500);



            // send google analytic
            GAHandler.sharedInstance(this).changeLanguage("en");
        }
    }

    /**
     * The manual button always opens the first room (index 0) without audio, overriding any room a
     * beacon chose earlier.
     */
    public void enterMuseumPressed(View view) {
        newRoom = 0;
        playAudio = false;
        GAHandler.sharedInstance(this).beaconChangeRoom(Integer.toString(newRoom));
        enterMuseum(view);
    }

    /**
     * Three outcomes. Without data it tries to start the full download; with data it opens the
     * museum screen, passing newRoom and playAudio as extras and waiting for a result under
     * RESULT_FROM_ENTERMUSEUM. view is never read, so callers may pass null.
     */
    public void enterMuseum(View view) {
        SharedPreferences pref = getSharedPreferences("defaultPreference", MODE_PRIVATE);
        if (!pref.getString("hasData", "NO").equals("YES")) {
            // not yet downloaded -- Download all
            ConnectivityManager cm =
                    (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null) {
                // Only mobile and Wi-Fi connections count as usable; any other type, or no active
                // network at all, shows the internet dialog instead.
                if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE || activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                    // can access webservices

                    // Start download
                    prepareToDownload();

                    // The listing comes back to downloadAll. prepareToDownload ran first, so the
                    // screen is already locked when the request leaves.
                    Response.Listener<JSONObject> complete = new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jsonObject) {
                            downloadAll(jsonObject);
                        }
                    };

                    // No last_update is sent here, unlike the check in onResume, and museum_id is
                    // appended straight to the query string.
                    WebServiceHandler.sharedInstance(this).getRequestJSON(getResources().getString(R.string.URL_BASE) + "updates?museum_id=" + getResources().getInteger(R.integer.museum_id), null, complete);
                } else {
                    // cannot access webservices
                    showInternetDialog();
                }
            } else {
                // no info on network
                showInternetDialog();
            }
        } else if (!playAudio) {
            // already downloaded and not auto play
            if (getResources().getBoolean(R.bool.isTablet)) {
                Intent enterMuseum = new Intent(this, EnterMuseumActivity_tablet.class);
                enterMuseum.putExtra("newRoom", newRoom);
                enterMuseum.putExtra("playAudio", false);
                startActivityForResult(enterMuseum, RESULT_FROM_ENTERMUSEUM);
            } else {
                Intent enterMuseum = new Intent(this, EnterMuseumActivity_tablet.class);
                enterMuseum.putExtra("newRoom", newRoom);
                enterMuseum.putExtra("playAudio", false);
                startActivityForResult(enterMuseum, RESULT_FROM_ENTERMUSEUM);
            }
        } else {
            // already downloaded and auto play
            if (getResources().getBoolean(R.bool.isTablet)) {
                Intent enterMuseum = new Intent(this, EnterMuseumActivity_tablet.class);
                enterMuseum.putExtra("newRoom", newRoom);
                enterMuseum.putExtra("playAudio", true);
                startActivityForResult(enterMuseum, RESULT_FROM_ENTERMUSEUM);
            } else {
                Intent enterMuseum = new Intent(this, EnterMuseumActivity_tablet.class);
                enterMuseum.putExtra("newRoom", newRoom);
                enterMuseum.putExtra("playAudio", true);
                startActivityForResult(enterMuseum, RESULT_FROM_ENTERMUSEUM);
            }
        }
    }

    // Download
    private void downloadAll(JSONObject response) {
        // Accepts two answer shapes. With "data", it takes updated_at and the url of the first
        // entry of data.files, e.g. {"data":{"updated_at":"T","files":[{"url":"U"}]}} gives U and
        // T. Without it, it takes the top-level "zip" and "updated_at". A missing or empty file
        // list, or any missing key through JSONException, goes to downloadError, which shows the
        // internet dialog.
        try {
            if (response.has("data")) {
                JSONObject data = response.getJSONObject("data");

                // Held in the field now but written to preferences only in downloadFinish, so a
                // failed download leaves last_update as it was.
                lastUpdatetime = data.getString("updated_at");
                if (data.has("files")) {
                    JSONArray files = data.getJSONArray("files");
                    if (files != null && files.length() > 0) {
                        urlDownloadAll = ((JSONObject)files.get(0)).getString("url");
                        DataHandler.sharedInstance(this).downloadAll(urlDownloadAll, this);
                        // Returning here skips the no-files error below.
                        return;
                    }
                }
                downloadError("The answer lists no files");
            } else {
                urlDownloadAll = response.getString("zip");
                lastUpdatetime = response.getString("updated_at");

                DataHandler.sharedInstance(this).downloadAll(urlDownloadAll, this);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            downloadError(e.getMessage());
        }
    }

    /**
     * Locks the screen for a download: both backgrounds hidden, every button disabled, and the
     * enter button's text and image replaced by a progress bar from 0 to 100 and the downloading
     * label. downloadFinish undoes each step; after an error, cancelling the internet dialog
     * recreates the activity instead.
     */
    private void prepareToDownload() {
        findViewById(R.id.blueBackground).setVisibility(View.INVISIBLE);
        findViewById(R.id.greyBackground).setVisibility(View.INVISIBLE);
        findViewById(R.id.enterMuseumButton_progressbar).setVisibility(View.VISIBLE);
        ((ProgressBar) findViewById(R.id.enterMuseumButton_progressbar)).setMax(100);
        ((ProgressBar) findViewById(R.id.enterMuseumButton_progressbar)).setProgress(0);
        setEnableAllButton(false);
        findViewById(R.id.enterMuseumButton_text).setVisibility(View.INVISIBLE);
        findViewById(R.id.enterMuseumButton_image).setVisibility(View.INVISIBLE);
        findViewById(R.id.downloadTextView).setVisibility(View.VISIBLE);
    }

    /**
     * Includes the update button, so no second download can start while one runs.
     */
    private void setEnableAllButton(Boolean b) {
        findViewById(R.id.enterMuseumButton).setEnabled(b);
        findViewById(R.id.eventButton).setEnabled(b);
        findViewById(R.id.aboutButton).setEnabled(b);
        findViewById(R.id.updateButton).setEnabled(b);
    }

    @Override
    public void downloadStart() {
    }

    /**
     * progress arrives as a fraction; 0.374 becomes 37, since the int cast truncates. The maximum
     * is set to 100 on each call, matching that scale.
     */
    @Override
    public void downloadProgress(Double progress) {

        ((ProgressBar)findViewById(R.id.enterMuseumButton_progressbar)).setMax(100);
        int progressValue = (int) (progress * 100);
        ((ProgressBar)findViewById(R.id.enterMuseumButton_progressbar)).setProgress(progressValue);
    }

    /**
     * Ends both a first download and an update: it restores the screen, marks data as present,
     * persists the timestamp, reloads the rooms and, on the first download of this instance,
     * starts beacon ranging.
     */
    @Override
    public void downloadFinish() {
        // setBackground
        findViewById(R.id.blueBackground).setVisibility(View.VISIBLE);
        // Restores what prepareToDownload hid and shows the blue background, since data now
        // exists; the update button stays hidden until the next update check finds something.
        findViewById(R.id.greyBackground).setVisibility(View.INVISIBLE);
        findViewById(R.id.enterMuseumButton_progressbar).setVisibility(View.INVISIBLE);
        setEnableAllButton(true);
        findViewById(R.id.enterMuseumButton_text).setVisibility(View.VISIBLE);
        findViewById(R.id.enterMuseumButton_image).setVisibility(View.VISIBLE);
        findViewById(R.id.downloadTextView).setVisibility(View.INVISIBLE);
        findViewById(R.id.updateButton).setVisibility(View.GONE);

        // clear postponed download
        postponeDownload = false;

        // Mark data as downloaded
        SharedPreferences.Editor editor = getSharedPreferences("defaultPreference", MODE_PRIVATE).edit();
        // commit writes synchronously, so hasData is "YES" before the Bluetooth check below and
        // before any ranging callback reads it.
        editor.putString("hasData", "YES");
        editor.commit();
        setLastUpdatetime();

        // Reloads the room list so beacon majors resolve against the new content; clearing
        // updating lets the ranging listener act again.
        roomList = DataHandler.sharedInstance(this).roomList();
        updating = false;

        // On the first download in this instance Bluetooth is checked with prompts and ranging
        // started here, because onResume starts it only when data existed at resume time.
        if (!showBluetooth) {
            showBluetooth = true;
            if (checkBluetooth(true)) {
                beaconManager.connect(new BeaconManager.ServiceReadyCallback() {
                    @Override
                    public void onServiceReady() {
                        try {
                            beaconManager.startRanging(region);
                        } catch (RemoteException e) {
                            Log.d("TAG", "Start Ranging Error");
                        }
                    }
                });
            }
        }
    }

    /**
     * The message is not shown to the user; runOnUiThread lets this be called from any thread
     * while the dialog is still built on the main thread.
     */
    @Override
    public void downloadError(String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showInternetDialog();
            }
        });
    }

    // setLastUpdateTime
    private void setLastUpdatetime() {
        // putString with null removes the key, so a null lastUpdatetime leaves no stored time and
        // the next check passes null for last_update.
        SharedPreferences.Editor editor = getSharedPreferences("defaultPreference", MODE_PRIVATE).edit();
        editor.putString("last_update", lastUpdatetime);
        editor.commit();
    }

    /**
     * Tablets and phones open different event screens.
     */
    public void event(View view) {
        if (getResources().getBoolean(R.bool.isTablet)) {
            Intent intent = new Intent(this, EventActivity_tablet.class);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, EventActivity.class);
            startActivity(intent);
        }
    }

    public void about(View view) {
        Intent intent = new Intent(this, AboutActivity.class);
        startActivity(intent);
    }

    /**
     * Stores the answer for update(), hides the update button, and shows it again only if the
     * answer lists new content. New shape: "data" with size above 0 and a non-empty files list,
     * timestamp from data.updated_at. Old shape: any non-empty room_list, rooms, objects, maps or
     * about entry, timestamp from "time". The dialog also needs postponeDownload false, the screen
     * visible and no update dialog already open.
     */
    private void didReceiveUpdate(JSONObject response) {
        update = response;

        try {
            SharedPreferences pref = getSharedPreferences("defaultPreference", MODE_PRIVATE);

            findViewById(R.id.updateButton).setVisibility(View.GONE);
            // Updates are only offered once a full download has marked data as present.
            if (pref.getString("hasData", "NO").equals("YES")) {
                // If already, check update size
                if (update.has("data")) {
                    JSONObject data = update.getJSONObject("data");
                    if (data.has("size") && data.has("files")) {
                        // Example: {"data":{"size":0,"files":[]}} leaves the button hidden, while
                        // size 1 with one file shows it and may raise the dialog.
                        if (data.getInt("size") > 0) {
                            if (data.getJSONArray("files").length() > 0) {
                                lastUpdatetime = data.getString("updated_at");
                                findViewById(R.id.updateButton).setVisibility(View.VISIBLE);

                                // update dialog
                                if (!postponeDownload && viewIsVisible) {
                                    if (updateDialog == null || !updateDialog.isShowing()) {

                                        // An open beacon prompt is cancelled first, which through
                                        // its cancel listener also starts the five-second beacon
                                        // suppression; the ranging listener stays silent anyway
                                        // while the update dialog shows.
                                        if (beaconDialog != null && beaconDialog.isShowing()) {
                                            beaconDialog.cancel();
                                        }

                                        LinearLayout updateLayout;
                                        if (getResources().getBoolean(R.bool.isTablet)) {
                                            updateLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.dialog_update_tablet, null);
                                        } else {
                                            updateLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.dialog_update, null);
                                        }

                                        // Posts a DOWNLOAD_MUSEUM stat to URL_BASE + "stats" with
                                        // an empty response handler, then passes this button to
                                        // update(), whose id check skips its own stat post.
                                        // updateDialog.cancel() afterwards fires the cancel
                                        // listener, which sets postponeDownload until
                                        // downloadFinish resets it.
                                        updateLayout.findViewById(R.id.nowButton).setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {

                                                try {
                                                    JSONObject parameters = new JSONObject();
                                                    parameters.put("id", "" + getResources().getInteger(R.integer.museum_id));
                                                    parameters.put("type", WebServiceHandler.StatType.DOWNLOAD_MUSEUM.toString());

                                                    Response.Listener<JSONObject> complete = new Response.Listener<JSONObject>() {
                                                        @Override
                                                        public void onResponse(JSONObject jsonObject) {

                                                        }
                                                    };

                                                    WebServiceHandler.sharedInstance(getApplicationContext()).postRequestJSON(getString(R.string.URL_BASE) + "stats", parameters, complete);

                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }

                                                GAHandler.sharedInstance(HomeActivity.this).updateImmediate();
                                                update(updateLayout.findViewById(R.id.nowButton));
                                                updateDialog.cancel();
                                            }
                                        });

                                        // Postpones: later checks in this activity instance show
                                        // only the update button, not the dialog, until a download
                                        // finishes.
                                        updateLayout.findViewById(R.id.laterButton).setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                postponeDownload = true;
                                                updateDialog.cancel();
                                            }
                                        });

                                        updateDialog = new Dialog(this);
                                        updateDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                        updateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                        updateDialog.setContentView(updateLayout);
                                        updateDialog.setCancelable(true);
                                        // The back key, and the cancel() calls of both buttons,
                                        // all land here and mark the update as postponed.
                                        updateDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface dialog) {
                                                postponeDownload = true;
                                            }
                                        });

                                        ((TextView)updateLayout.findViewById(R.id.updateHeader_text)).setText(LocalizationSystem.localizedString("update_title", this));
                                        // Tablets use a different description text key.
                                        if (getResources().getBoolean(R.bool.isTablet)) {
                                            ((TextView)updateLayout.findViewById(R.id.updateTextView)).setText(LocalizationSystem.localizedString("update_description2", this));
                                        } else {
                                            ((TextView)updateLayout.findViewById(R.id.updateTextView)).setText(LocalizationSystem.localizedString("update_description", this));
                                        }
                                        ((Button)updateLayout.findViewById(R.id.nowButton)).setText(LocalizationSystem.localizedString("update_now", this));
                                        ((Button)updateLayout.findViewById(R.id.laterButton)).setText(LocalizationSystem.localizedString("update_later", this));
                                        // Font setting
                                        if (LocalizationSystem.getLanguage(this).equals("th")) {
                                            TextView title = (TextView)updateDialog.findViewById(R.id.updateHeader_text);
                                            Typeface titleFont = Typeface.createFromAsset(getAssets(), FONT_ROOM_NAME_TH);
                                            title.setTypeface(titleFont);
                                            TextView textView = (TextView)updateDialog.findViewById(R.id.updateTextView);
                                            Typeface descriptionFont = Typeface.createFromAsset(getAssets(), FONT_DIALOG_DESCRIPTION_TH);
                                            textView.setTypeface(descriptionFont);
                                            Button downloadButton = (Button)updateDialog.findViewById(R.id.nowButton);
                                            downloadButton.setTypeface(descriptionFont);
                                            Button laterButton = (Button)updateDialog.findViewById(R.id.laterButton);
                                            laterButton.setTypeface(descriptionFont);
                                            if (getResources().getBoolean(R.bool.isTablet)) {
                                                title.setTextSize(FONTSIZE_ROOM_NAME_TH_T);
                                                textView.setTextSize(FONTSIZE_DIALOG_DESCRIPTION_TH_T);
                                                downloadButton.setTextSize(FONTSIZE_DIALOG_DESCRIPTION_TH_T);
                                                laterButton.setTextSize(FONTSIZE_DIALOG_DESCRIPTION_TH_T);
                                            } else {
                                                title.setTextSize(FONTSIZE_ROOM_NAME_TH);
                                                textView.setTextSize(FONTSIZE_LABEL_NAME_TH);
                                                downloadButton.setTextSize(FONTSIZE_LABEL_NAME_TH);
                                                laterButton.setTextSize(FONTSIZE_LABEL_NAME_TH);
                                            }
                                        } else if (LocalizationSystem.getLanguage(this).equals("en")) {
                                            // English sizes here do not depend on device type.
                                            TextView title = (TextView)updateDialog.findViewById(R.id.updateHeader_text);
                                            Typeface titleFont = Typeface.createFromAsset(getAssets(), FONT_DIALOG_TITLE_EN);
                                            title.setTypeface(titleFont);
                                            title.setTextSize(FONTSIZE_ROOM_NAME_EN);
                                            TextView textView = (TextView)updateDialog.findViewById(R.id.updateTextView);
                                            Typeface descriptionFont = Typeface.createFromAsset(getAssets(), FONT_DIALOG_DESCRIPTION_EN);
                                            textView.setTypeface(descriptionFont);
                                            textView.setTextSize(FONTSIZE_LABEL_NAME_EN);
                                            Button downloadButton = (Button)updateDialog.findViewById(R.id.nowButton);
                                            downloadButton.setTypeface(descriptionFont);
                                            downloadButton.setTextSize(FONTSIZE_LABEL_NAME_EN);
                                            Button laterButton = (Button)updateDialog.findViewById(R.id.laterButton);
                                            laterButton.setTypeface(descriptionFont);
                                            laterButton.setTextSize(FONTSIZE_LABEL_NAME_EN);
                                        }

                                        updateDialog.show();
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // check update
                    if ((update.has("room_list") && update.getJSONObject("room_list").length() > 0) ||
                            (update.has("rooms") && update.getJSONArray("rooms").length() > 0) ||
                            (update.has("objects") && update.getJSONArray("objects").length() > 0) ||
                            (update.has("maps") && update.getJSONObject("maps").length() > 0) ||
                            (update.has("about") && update.getJSONObject("about").length() > 0)) {
                        // Example: an answer whose "rooms" array has one entry qualifies. "time"
                        // must then be present, or the JSONException ends the method and the
                        // button stays hidden.
                        lastUpdatetime = update.getString("time");
                        findViewById(R.id.updateButton).setVisibility(View.VISIBLE);

                        // update dialog
                        if (!postponeDownload && viewIsVisible) {
                            if (updateDialog == null || !updateDialog.isShowing()) {

                                if (beaconDialog != null && beaconDialog.isShowing()) {
                                    beaconDialog.cancel();
                                }

                                LinearLayout updateLayout;
                                if (getResources().getBoolean(R.bool.isTablet)) {
                                    updateLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.dialog_update_tablet, null);
                                } else {
                                    updateLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.dialog_update, null);
                                }

                                // For this shape update() passes the whole answer to
                                // DataHandler.update, and no stat is posted.
                                updateLayout.findViewById(R.id.nowButton).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        GAHandler.sharedInstance(HomeActivity.this).updateImmediate();
                                        update(updateLayout.findViewById(R.id.nowButton));
                                        updateDialog.cancel();
                                    }
                                });

                                updateLayout.findViewById(R.id.laterButton).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        postponeDownload = true;
                                        updateDialog.cancel();
                                    }
                                });

                                updateDialog = new Dialog(this);
                                updateDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                updateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                updateDialog.setContentView(updateLayout);
                                updateDialog.setCancelable(true);
                                updateDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        postponeDownload = true;
                                    }
                                });

                                ((TextView)updateLayout.findViewById(R.id.updateHeader_text)).setText(LocalizationSystem.localizedString("update_title", this));
                                if (getResources().getBoolean(R.bool.isTablet)) {
                                    ((TextView)updateLayout.findViewById(R.id.updateTextView)).setText(LocalizationSystem.localizedString("update_description2", this));
                                } else {
                                    ((TextView)updateLayout.findViewById(R.id.updateTextView)).setText(LocalizationSystem.localizedString("update_description", this));
                                }
                                ((Button)updateLayout.findViewById(R.id.nowButton)).setText(LocalizationSystem.localizedString("update_now", this));
                                ((Button)updateLayout.findViewById(R.id.laterButton)).setText(LocalizationSystem.localizedString("update_later", this));
                                // Font setting
                                if (LocalizationSystem.getLanguage(this).equals("th")) {
                                    TextView title = (TextView)updateDialog.findViewById(R.id.updateHeader_text);
                                    Typeface titleFont = Typeface.createFromAsset(getAssets(), FONT_ROOM_NAME_TH);
                                    title.setTypeface(titleFont);
                                    TextView textView = (TextView)updateDialog.findViewById(R.id.updateTextView);
                                    Typeface descriptionFont = Typeface.createFromAsset(getAssets(), FONT_DIALOG_DESCRIPTION_TH);
                                    textView.setTypeface(descriptionFont);
                                    Button downloadButton = (Button)updateDialog.findViewById(R.id.nowButton);
                                    downloadButton.setTypeface(descriptionFont);
                                    Button laterButton = (Button)updateDialog.findViewById(R.id.laterButton);
                                    laterButton.setTypeface(descriptionFont);
                                    if (getResources().getBoolean(R.bool.isTablet)) {
                                        title.setTextSize(FONTSIZE_ROOM_NAME_TH_T);
                                        textView.setTextSize(FONTSIZE_DIALOG_DESCRIPTION_TH_T);
                                        downloadButton.setTextSize(FONTSIZE_DIALOG_DESCRIPTION_TH_T);
                                        laterButton.setTextSize(FONTSIZE_DIALOG_DESCRIPTION_TH_T);
                                    } else {
                                        title.setTextSize(FONTSIZE_ROOM_NAME_TH);
                                        textView.setTextSize(FONTSIZE_LABEL_NAME_TH);
                                        downloadButton.setTextSize(FONTSIZE_LABEL_NAME_TH);
                                        laterButton.setTextSize(FONTSIZE_LABEL_NAME_TH);
                                    }
                                } else if (LocalizationSystem.getLanguage(this).equals("en")) {
                                    TextView title = (TextView)updateDialog.findViewById(R.id.updateHeader_text);
                                    Typeface titleFont = Typeface.createFromAsset(getAssets(), FONT_DIALOG_TITLE_EN);
                                    title.setTypeface(titleFont);
                                    title.setTextSize(FONTSIZE_ROOM_NAME_EN);
                                    TextView textView = (TextView)updateDialog.findViewById(R.id.updateTextView);
                                    Typeface descriptionFont = Typeface.createFromAsset(getAssets(), FONT_DIALOG_DESCRIPTION_EN);
                                    textView.setTypeface(descriptionFont);
                                    textView.setTextSize(FONTSIZE_LABEL_NAME_EN);
                                    Button downloadButton = (Button)updateDialog.findViewById(R.id.nowButton);
                                    downloadButton.setTypeface(descriptionFont);
                                    downloadButton.setTextSize(FONTSIZE_LABEL_NAME_EN);
                                    Button laterButton = (Button)updateDialog.findViewById(R.id.laterButton);
                                    laterButton.setTypeface(descriptionFont);
                                    laterButton.setTextSize(FONTSIZE_LABEL_NAME_EN);
                                }

                                updateDialog.show();
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the update download for the answer stored by didReceiveUpdate, which must be set
     * before this runs. The screen is locked, updating blocks beacon reactions until
     * downloadFinish, and an open beacon prompt is cancelled. New-shape answers go to
     * downloadAllUpdate with the file list and total size; old ones go whole to
     * DataHandler.update.
     */
    public void update(View view) {
        // View.findViewById also matches the view itself, so updateManual is recorded only when
        // the passed view is the update button or contains it, not for the dialog's now button or
        // null.
        if(view != null && view.findViewById(R.id.updateButton) != null) {
            GAHandler.sharedInstance(this).updateManual();
        }
        prepareToDownload();
        updating = true;
        if(beaconDialog != null) {
            if (beaconDialog.isShowing()) {
                beaconDialog.cancel();
            }
        }
        try {
            if (update.has("data")) {
                JSONObject data = update.getJSONObject("data");
                if (data.has("size") && data.has("files")) {
                    JSONArray files = data.getJSONArray("files");
                    int total = data.getInt("size");
                    // total is the answer's "size" value; the last argument is an empty string.
                    DataHandler.sharedInstance(this).downloadAllUpdate(files, total, this, "");

                    // The now button has posted this stat already.
                    if (view == null || view.getId() != R.id.nowButton) {
                        try {
                            JSONObject parameters = new JSONObject();
                            parameters.put("id", "" + getResources().getInteger(R.integer.museum_id));
                            parameters.put("type", WebServiceHandler.StatType.DOWNLOAD_MUSEUM.toString());

                            Response.Listener<JSONObject> complete = new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject jsonObject) {

                                }
                            };

                            WebServiceHandler.sharedInstance(getApplicationContext()).postRequestJSON(getString(R.string.URL_BASE) + "stats", parameters, complete);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                DataHandler.sharedInstance(this).update(update, this);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the museum screen's result is handled. With RESULT_OK its "delayTrigger" extra, false
     * when absent, replaces the flag; otherwise the flag keeps its value. delay() then arms the
     * five-second timer only if the flag is true. The Bluetooth request code reaches no case.
     */
    @Override
    protected void onActivityResult(final int aRequestCode, final int aResultCode, final Intent aData) {
        super.onActivityResult(aRequestCode, aResultCode, aData);

        switch (aRequestCode) {
            case RESULT_FROM_ENTERMUSEUM: {
                if (aResultCode == Activity.RESULT_OK) {
                    delayTrigger = aData.getBooleanExtra("delayTrigger", false);
                }
                delay();
            } break;
        }
    }

    // close dialog when onStop
    @Override
    protected void onStop() {
        // Cancelling here counts as an ignore through the dialog's cancel listener, so
        // delayTrigger is set and its timer is already running when the screen returns.
        if(beaconDialog!=null) {
            if (beaconDialog.isShowing()) {
                beaconDialog.cancel();
            }
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Releases the beacon service connection made in onResume or downloadFinish.
        beaconManager.disconnect();
        super.onDestroy();
    }
}
