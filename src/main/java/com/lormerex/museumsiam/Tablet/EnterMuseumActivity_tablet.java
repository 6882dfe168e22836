/*
 * Runs a tablet tour screen that shows one museum room at a time: a list of the room's objects, a
 * description overlay for one object, per-object audio with a progress display, a minimap of all
 * rooms and a floating menu of home, map and auto-play buttons. Room changes come from the next
 * and previous buttons, minimap taps, the map screen's result and beacon ranging, and each of them
 * ends in changeRoom. changeRoom reloads the room from DataHandler, refills the same list adapter,
 * stops any audio, slides the old list out and may start the first object's audio. Beacon prompts
 * are gated by shared flags: delayTrigger mutes them, delay() with semaphoreLock clears it five
 * seconds after its last call, and autoPlayAudio lets a sighting switch rooms without asking when
 * nothing is playing. onCreate must run autoPlay(null) before data(), and data() before
 * setMinimap, setLayout and setOrientation, because each later step reads state the earlier one
 * fills.
 */
package com.lormerex.museumsiam.Tablet;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Response;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.estimote.sdk.Beacon;
import com.estimote.sdk.BeaconManager;
import com.estimote.sdk.Region;
import com.estimote.sdk.Utils;
import com.lormerex.museumsiam.Handler.DataHandler;
import com.lormerex.museumsiam.Handler.FileHandler;
import com.lormerex.museumsiam.Handler.GAHandler;
import com.lormerex.museumsiam.Handler.WebServiceHandler;
import com.lormerex.museumsiam.Model.Image;
import com.lormerex.museumsiam.Model.LangDetail;
import com.lormerex.museumsiam.Model.Obj;
import com.lormerex.museumsiam.Model.Room;
import com.lormerex.museumsiam.Model.RoomList;
import com.lormerex.museumsiam.Phone.Activity.ImageViewActivity;
import com.lormerex.museumsiam.Phone.Activity.MapActivity;
import com.lormerex.museumsiam.Phone.Adapter.EnterMuseumAdapter;
import com.lormerex.museumsiam.R;
import com.lormerex.museumsiam.SupportingFiles.FocalListView;
import com.lormerex.museumsiam.SupportingFiles.FocalUtil;
import com.lormerex.museumsiam.SupportingFiles.ListScrollDistanceCalculator;
import com.lormerex.museumsiam.SupportingFiles.LocalizationSystem;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class EnterMuseumActivity_tablet extends Activity
{
    //Const
    private static final String FONT_ROOM_NO = "Context Reprise Light SSi Light.ttf";
    /**
     * Typeface asset file names, loaded with Typeface.createFromAsset each time a view is styled;
     * Thai text has its own faces, while every English role shares one face with the room number
     * and time.
     */
    private static final String FONT_ROOM_NAME_EN = "Context Reprise Light SSi Light.ttf";
    private static final String FONT_ROOM_NAME_TH = "EDPenSook.ttf";
    private static final String FONT_TIME = "Context Reprise Light SSi Light.ttf";
    private static final String FONT_OBJECT_NAME_D_EN = "Context Reprise Light SSi Light.ttf";
    private static final String FONT_OBJECT_NAME_D_TH = "thsarabun.ttf";
    private static final String FONT_OBJECT_DESCRIPTION_D_EN = "Context Reprise Light SSi Light.ttf";
    private static final String FONT_OBJECT_DESCRIPTION_D_TH = "thsarabun.ttf";
    private static final String FONT_NEXT_ROOM_EN = "Context Reprise Light SSi Light.ttf";
    private static final String FONT_NEXT_ROOM_TH = "EDPenSook.ttf";
    private static final String FONT_LABEL_NAME_EN = "Context Reprise Light SSi Light.ttf";
    private static final String FONT_LABEL_NAME_TH = "thsarabun.ttf";
    /**
     * Text sizes in sp, since TextView.setTextSize with a bare number uses scaled pixels; for the
     * same role the Thai size is a few points larger than the English one.
     */
    private static final int FONTSIZE_ROOM_NO = 18;
    private static final int FONTSIZE_ROOM_NAME_EN = 20;
    private static final int FONTSIZE_ROOM_NAME_TH = 22;
    private static final int FONTSIZE_TIME = 15;
    private static final int FONTSIZE_OBJECT_NAME_D_EN = 18;
    private static final int FONTSIZE_OBJECT_NAME_D_TH = 26;
    private static final int FONTSIZE_OBJECT_DESCRIPTION_D_EN = 16;
    private static final int FONTSIZE_OBJECT_DESCRIPTION_D_TH = 22;
    private static final int FONTSIZE_NEXT_ROOM_EN = 18;
    private static final int FONTSIZE_NEXT_ROOM_TH = 20;
    private static final int FONTSIZE_LABEL_NAME_EN = 17;
    private static final int FONTSIZE_LABEL_NAME_TH = 24;
    /**
     * Request code that links map() to the MAP_REQUEST branch of onActivityResult.
     */
    static final int MAP_REQUEST = 77;
    /**
     * Menu button edge length in dp, used to place it above the bottom margin and in from the
     * right edge.
     */
    final int MENU_BUTTON_SIZE = 90;
    final int HOME_BUTTON_SIZE = 60;
    /**
     * Converted from dp when padding description thumbnails, but added as raw pixels to
     * screenSize.y when the menu buttons are pushed below the screen.
     */
    final int PADDING = 20;
    /**
     * Thumbnail size in dp; IMAGE_WIDTH is also the page width that turns horizontal scroll
     * offsets into page numbers and back.
     */
    final int IMAGE_WIDTH = 340;
    final int IMAGE_HEIGHT = 216;

    //Field
    Point screenSize;
    /**
     * Current room as loaded from DataHandler; its objects list backs the object list,
     * currentImage and every audio index.
     */
    Room room;
    List<Obj> objects;
    RoomList roomList;

    /**
     * Index into roomList.rooms, not a room id; minimap buttons use the same index as their view
     * id, and beacon majors are mapped onto it.
     */
    int currentRoom;
    /**
     * True while the floating menu is open; scroll dragging, animateShow and animateHide leave the
     * buttons alone while it is set.
     */
    boolean menuMode;
    /**
     * Index in objects of the object last opened in the overlay; it stays set after the overlay
     * closes, so audio updates keep writing to the hidden detail views when it equals
     * playingIndex.
     */
    int detailIndex;
    /**
     * One entry per object: the page that object's list cell pager shows. It is reallocated with
     * the room's object count on every room change.
     */
    int[] currentImage;
    RelativeLayout descriptionDimView;
    /**
     * Index in objects whose audio is loaded in audioPlayer; play resumes instead of reloading
     * when asked for this index while the player exists.
     */
    int playingIndex;
    /**
     * Set while a menu open or close animation runs; menu ignores calls until the last stage's end
     * listener clears it.
     */
    boolean animating;
    /**
     * Ticks every 500 ms during playback; cancelled on room change, when a new track loads, when a
     * track completes and when updateAudioProgress finds no player.
     */
    Timer audioTimer;
    RelativeLayout navbar;
    RelativeLayout roomNameView;

    FocalListView objectListView;
    ScrollView minimapScrollView;
    SubsamplingScaleImageView minimapImageView;
    RelativeLayout minimapLayout;
    ImageView pin;
    /**
     * Minimap scroll offset recorded by setUpPinAndScroll after each automatic scroll.
     */
    int previousMinimapScroll;
    boolean minimapScrolling;
    ImageView popupImage;

    /**
     * Holds at most one track and is null when nothing is loaded; it is released wherever it is
     * replaced or set to null.
     */
    MediaPlayer audioPlayer;
    private BeaconManager beaconManager;
    private Region region;
    /**
     * Rebuilt each time a prompt opens; its isShowing state keeps a second prompt from opening
     * over the first.
     */
    Dialog beaconDialog;

    private String beaconUUID;
    /**
     * A beacon counts only if its minor equals this resource value; its major then selects the
     * room.
     */
    int beaconMinor;
    /**
     * One-shot request to play the first object's audio, set by the prompt, by auto-play on manual
     * moves and by the launching extra; changeRoom clears it after play(0), and onResume clears it
     * too.
     */
    Boolean playAudio;
    /**
     * Mirrors the AutoPlay preference; when true, manual room moves play the first object, and a
     * sighting changes room without a prompt if nothing is playing.
     */
    Boolean autoPlayAudio;
    /**
     * While true, onBeaconsDiscovered does nothing; delay() turns it off five seconds after the
     * last call made while it was set.
     */
    Boolean delayTrigger;
    /**
     * Room index the beacon prompt refers to; the prompt's buttons and cancel listener read it
     * when tapped, not when the prompt was built.
     */
    int newRoom;

    /**
     * Created with the Activity on the main thread, so runnables posted to it from the Timer
     * thread run where views may be touched.
     */
    Handler audioHandler = new Handler();

    //Menu
    ImageButton menuButton;
    ImageButton homeButton;
    ImageButton mapButton;
    ImageButton autoPlayButton;
    /**
     * Right margin of the menu button in dp, added to MENU_BUTTON_SIZE before conversion.
     */
    Float xMenuButton;
    /**
     * Resting y of the menu button in px, recomputed on each orientation change; scroll dragging
     * never moves it above this value.
     */
    Float yMenuButtonMin;
    int menuButtonBottomMargin;
    /**
     * Offset in px from the menu button's corner to the small buttons' corner; 15 dp is half of
     * MENU_BUTTON_SIZE minus HOME_BUTTON_SIZE, which centres a 60 dp button on a 90 dp one.
     */
    Float yMenuHomeDiff;
    /**
     * Room index of the last dismissed prompt; changeRoom resets it to 0.
     */
    int lastRejectBeacon;

    /**
     * Count of delay() runnables still pending; only the runnable that finds itself the last one
     * clears delayTrigger.
     */
    int semaphoreLock;

    /**
     * Wires the views and the beacon listener, then restores auto-play before data() so a room
     * opened with auto-play on can start its first object's audio; setOrientation looks up the
     * minimap buttons that setMinimap adds.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_museum);

        // Used when the intent carries no newRoom extra; data() may overwrite it.
        currentRoom = 0;

        //Reference
        descriptionDimView = (RelativeLayout) findViewById(R.id.descriptionDimView);
        navbar = (RelativeLayout) findViewById(R.id.navbar);
        roomNameView = (RelativeLayout) findViewById(R.id.roomNameView);
        objectListView = (FocalListView) findViewById(R.id.objectListView);
        menuButton = (ImageButton) findViewById(R.id.menuButton);
        homeButton = (ImageButton) findViewById(R.id.homeButton);
        mapButton = (ImageButton) findViewById(R.id.mapButton);
        autoPlayButton = (ImageButton) findViewById(R.id.autoPlayButton);

        screenSize = new Point();
        // Display size in px; setOrientation reads it again because rotation swaps the axes.
        getWindowManager().getDefaultDisplay().getSize(screenSize);

        // Gap in px between the menu button and the bottom of the screen, used by setOrientation.
        menuButtonBottomMargin = FocalUtil.dpToPx(this, 50);
        menuMode = false;

        minimapScrollView = (ScrollView) findViewById(R.id.minimapScrollView);
        minimapImageView = (SubsamplingScaleImageView) findViewById(R.id.minimapImageView);
        minimapLayout = (RelativeLayout) findViewById(R.id.minimapLayout);
        pin = (ImageView) findViewById(R.id.pinImageView);
        popupImage = (ImageView) findViewById(R.id.popupImage);

        //Beacon
        beaconUUID = getResources().getString(R.string.Museum_Siam_UUID).toLowerCase();
        // The UUID above is lowercased before the listener compares it with each beacon's UUID;
        // the minor resource must parse as an int or startup throws.
        beaconMinor = Integer.parseInt(getResources().getString(R.string.Museum_Siam_Minor));
        // Ranging covers the whole UUID with null major and minor; the listener itself checks the
        // minor and maps the major to a room.
        region = new Region("regionId", beaconUUID, null, null);
        beaconManager = new BeaconManager(this);
        playAudio = false;
        autoPlayAudio = false;
        delayTrigger = false;
        newRoom = 0;
        semaphoreLock = 0;

        // Each ranging result may raise a prompt or change room; results only arrive between
        // startRanging in onResume and stopRanging in onPause.
        beaconManager.setRangingListener(new BeaconManager.RangingListener()
        {
            @Override
            public void onBeaconsDiscovered(Region region, final List<Beacon> beacons)
            {
                // Prompts are muted while delayTrigger is set, and an empty result has no beacon
                // to read.
                if(delayTrigger == false && beacons.size() > 0)
                {
                    // Only the first beacon in the list is acted on; the rest are ignored.
                    Beacon closestBeacon = beacons.get(0);
                    Utils.Proximity proximity = Utils.computeProximity(closestBeacon);
                    // Only NEAR and IMMEDIATE reach the room logic; any other proximity falls out
                    // of the switch with no action.
                    switch (proximity)
                    {
                        case NEAR:
                        case IMMEDIATE:
                        {
                            // roomList is null until data() has run, so a result that arrives
                            // earlier is dropped.
                            if (closestBeacon.getProximityUUID().equals(beaconUUID) && closestBeacon.getMinor() == beaconMinor && roomList != null)
                            {
                                int closestMajor = closestBeacon.getMajor();
                                // FocalUtil.indexOf turns the beacon's major into an index of
                                // roomList.rooms; if that index is 3 while currentRoom is 1, the
                                // check below opens the prompt for room 3.
                                int beaconRoom = FocalUtil.indexOf(roomList, closestMajor);
                                // Only rooms later in the tour raise a prompt. A beacon of the
                                // current room or of an earlier room does nothing, and so does
                                // any beacon while a prompt waits, whose buttons act on newRoom.
                                if(beaconRoom > currentRoom && (beaconDialog == null || beaconDialog.isShowing() == false))
                                {
                                    newRoom = beaconRoom;
                                    if (autoPlayAudio)
                                    {
                                        // With auto-play on, a sighting while nothing plays
                                        // switches and plays at once, while a playing track is
                                        // never cut off without asking.
                                        if(audioPlayer == null || audioPlayer.isPlaying() == false)
                                        {
                                            beaconChangeAndPlay(null);
                                        }
                                        else
                                        {
                                            showBeaconDialog();
                                        }
                                    }
                                    else
                                    {
                                        showBeaconDialog();
                                    }
                                }
                            }
                            break;
                        }
                    }
                }
            }
        });

        //Play automatically
        String savedAutoPlay = getSharedPreferences("defaultPreference", Context.MODE_PRIVATE).getString("AutoPlay", "NO");
        // The tag is set to the opposite of the saved state because autoPlay(null) flips it: saved
        // YES sets auto_2, the flip turns it to auto_1 with autoPlayAudio true, and YES is written
        // back unchanged.
        if (savedAutoPlay.equals("YES"))
        {
            autoPlayButton.setTag(R.drawable.entermuseum_auto_2_ipad);
        }
        else
        {
            autoPlayButton.setTag(R.drawable.entermuseum_auto_1_ipad);
        }
        // Passing null keeps autoPlay from logging a GAHandler event for this restore.
        autoPlay(null);

        // data() fills roomList, room and objects, which the three calls after it read.
        data();
        setMinimap();
        setLayout();
        setOrientation();
    }

    /**
     * Debounces the beacon mute: each call made while delayTrigger is set schedules a five-second
     * check. For calls at 0 s and 3 s, the check at 5 s sees semaphoreLock 2 and leaves the flag
     * set, and the check at 8 s sees 1 and clears it.
     */
    public void delay()
    {
        Handler handler = new Handler();

        // With delayTrigger false nothing is scheduled and semaphoreLock stays unchanged.
        if(delayTrigger)
        {
            semaphoreLock++;
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // Only the last pending check clears the flag; earlier ones just decrement the
                    // count.
                    if(semaphoreLock == 1)
                    {
                        delayTrigger = false;
                    }
                    semaphoreLock--;
                }
            }, 5000);
        }
    }

    /**
     * Builds a fresh prompt for room newRoom with three choices: change room, change room and
     * play, or close. Room data, logo, names and fonts are read while it is built; the buttons
     * read newRoom when tapped.
     */
    public void showBeaconDialog()
    {
        // A prompt already on screen is left alone instead of being stacked.
        if(beaconDialog == null || beaconDialog.isShowing() == false)
        {
            //Init dialog
            LinearLayout beaconLayout;
            // R.bool.isTablet picks the tablet or phone prompt layout; both must carry the view
            // ids looked up below.
            if(this.getResources().getBoolean(R.bool.isTablet))
            {
                beaconLayout = (LinearLayout)getLayoutInflater().inflate(R.layout.dialog_beacon_tablet, null);
            }
            else
            {
                beaconLayout = (LinearLayout)getLayoutInflater().inflate(R.layout.dialog_beacon, null);
            }

            //Find view
            beaconLayout.findViewById(R.id.changeRoomButton).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Change room without audio: playAudio is cleared so changeRoom skips play(0).
                    playAudio = false;
                    //GA
                    GAHandler.sharedInstance(EnterMuseumActivity_tablet.this).beaconChangeRoom(Integer.toString(newRoom));
                    changeRoom(newRoom, true, true);
                    // cancel() also runs the cancel listener set below, so this path too ends with
                    // delayTrigger set and a five-second mute scheduled.
                    beaconDialog.cancel();
                }
            });
            beaconLayout.findViewById(R.id.playAudioButton).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // changeRoom sees playAudio true, plays the first object and clears the flag
                    // again.
                    playAudio = true;
                    //GA
                    GAHandler.sharedInstance(EnterMuseumActivity_tablet.this).beaconChangeRoomAndPlayAudio(Integer.toString(newRoom));
                    changeRoom(newRoom, true, true);
                    beaconDialog.cancel();
                }
            });
            beaconLayout.findViewById(R.id.popupCloseButton).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // delayTrigger is set before delay() so the five-second check is actually
                    // scheduled; with the flag false delay() would do nothing.
                    delayTrigger = true;
                    lastRejectBeacon = newRoom;
                    //GA
                    GAHandler.sharedInstance(EnterMuseumActivity_tablet.this).beaconIgnore(Integer.toString(newRoom));
                    beaconDialog.cancel();
                    delay();
                }
            });

            //Init beaconDialog
            beaconDialog = new Dialog(this);
            // A transparent window background lets the inflated layout's own shape show.
            beaconDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            // requestWindowFeature has to come before setContentView, or the window rejects the
            // feature request.
            beaconDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            beaconDialog.setContentView(beaconLayout);
            // Cancelable, so the back key closes it through the cancel listener below.
            beaconDialog.setCancelable(true);
            beaconDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // Each way the dialog closes ends here, including the buttons' cancel() calls,
                    // so each close sets delayTrigger and schedules the mute.
                    delayTrigger = true;
                    lastRejectBeacon = newRoom;
                    //GA
                    GAHandler.sharedInstance(EnterMuseumActivity_tablet.this).beaconIgnore(Integer.toString(newRoom));

                    delay();
                }
            });

            //References
            ImageView popupImage = (ImageView) beaconDialog.findViewById(R.id.popupImage);
            TextView roomName = (TextView) beaconDialog.findViewById(R.id.roomName);
            TextView roomMessage = (TextView) beaconDialog.findViewById(R.id.roomMessage);
            Button changeRoomButton = (Button) beaconDialog.findViewById(R.id.changeRoomButton);
            Button playAudioButton = (Button) beaconDialog.findViewById(R.id.playAudioButton);

            //Data
            Room selectedRoom = DataHandler.sharedInstance(this).room(roomList.rooms.get(newRoom).room_id);
            // The prompt shows the room's iphone logo variant decoded from its local file; the
            // list header uses the ipad variant.
            String imgURL = FileHandler.sharedInstance(this).roomImagePath(selectedRoom.room_id, selectedRoom.logo.iphone.filename);
            popupImage.setImageBitmap(BitmapFactory.decodeFile(imgURL));

            //Text
            if(LocalizationSystem.getLanguage(this).equals("th"))
            {
                // Only th and en set these texts; any other language keeps the layout's defaults.
                roomName.setText(selectedRoom.name_th);
                roomMessage.setText("คุณกำลังเข้าสู่ห้อง '"+selectedRoom.name_th + "'");
            }
            else if(LocalizationSystem.getLanguage(this).equals("en"))
            {
                roomName.setText(selectedRoom.name_en);
                roomMessage.setText("Your are entering '"+selectedRoom.name_en + "' room.");
            }
            // Button labels are looked up by key for the current language.
            changeRoomButton.setText(LocalizationSystem.localizedString("changeRoomButton", this));
            playAudioButton.setText(LocalizationSystem.localizedString("playAudioButton", this));

            //Font
            if(LocalizationSystem.getLanguage(this).equals("th"))
            {
                Typeface roomNameFont = Typeface.createFromAsset(getAssets(), FONT_ROOM_NAME_TH);
                roomName.setTypeface(roomNameFont);
                Typeface labelFont = Typeface.createFromAsset(getAssets(), FONT_LABEL_NAME_TH);
                roomMessage.setTypeface(labelFont);
                changeRoomButton.setTypeface(labelFont);
                playAudioButton.setTypeface(labelFont);

                roomName.setTextSize(FONTSIZE_ROOM_NAME_TH);
                roomMessage.setTextSize(FONTSIZE_LABEL_NAME_TH);
                changeRoomButton.setTextSize(FONTSIZE_LABEL_NAME_TH);
                playAudioButton.setTextSize(FONTSIZE_LABEL_NAME_TH);
            }
            else if(LocalizationSystem.getLanguage(this).equals("en"))
            {
                Typeface roomNameFont = Typeface.createFromAsset(getAssets(), FONT_ROOM_NAME_EN);
                roomName.setTypeface(roomNameFont);
                Typeface labelFont = Typeface.createFromAsset(getAssets(), FONT_LABEL_NAME_EN);
                roomMessage.setTypeface(labelFont);
                changeRoomButton.setTypeface(labelFont);
                playAudioButton.setTypeface(labelFont);

                roomName.setTextSize(FONTSIZE_ROOM_NAME_EN);
                roomMessage.setTextSize(FONTSIZE_LABEL_NAME_EN);
                changeRoomButton.setTextSize(FONTSIZE_LABEL_NAME_EN);
                playAudioButton.setTextSize(FONTSIZE_LABEL_NAME_EN);
            }

            //Show dialog
            beaconDialog.show();
        }
    }

    /**
     * Public with a View parameter so it can serve as a layout click handler; the ranging listener
     * calls it with null. It skips the prompt and uses newRoom as already set.
     */
    public void beaconChangeAndPlay(View v)
    {
        playAudio = true;
        //GA
        GAHandler.sharedInstance(this).beaconChangeRoomAndPlayAudio(Integer.toString(newRoom));
        changeRoom(newRoom, true, true);
    }

    /**
     * Returns false without Bluetooth hardware or with it switched off; from API 18 the beacon
     * manager answers, below that the default BluetoothAdapter does.
     */
    public boolean checkBluetooth()
    {
        if (beaconManager.hasBluetooth() == false || ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? beaconManager.isBluetoothEnabled() : BluetoothAdapter.getDefaultAdapter().isEnabled())) == false)
        {
            return false;
        }

        return true;
    }

    /**
     * Ranging starts only once the beacon service is connected and only when checkBluetooth
     * passes; with Bluetooth off the screen works without prompts until the next resume.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        // A play request left from before the pause must not start audio on the next room change.
        playAudio = false;

        //GA
        GAHandler.sharedInstance(this).setScreen(getResources().getString(R.string.EnterMuseumActivity_tablet));
        GAHandler.sharedInstance(this).sendActivity();

        if(checkBluetooth())
        {
            //Beacon
            beaconManager.connect(new BeaconManager.ServiceReadyCallback()
            {
                @Override
                public void onServiceReady()
                {
                    try
                    {
                        // A RemoteException here is only logged, and ranging then stays off.
                        beaconManager.startRanging(region);
                    }
                    catch (RemoteException e)
                    {
                        Log.d("TAG", "Start Ranging Error");
                    }
                }
            });
        }
    }

    /**
     * Ranging stops so no prompt opens while paused, and audio is paused rather than released so
     * it can resume at the same position.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        //Beacon
        try
        {
            beaconManager.stopRanging(region);
        }
        catch (RemoteException e)
        {
            Log.d("TAG", "Stop Monitor Error");
        }

        //Audio Stop
        if(audioPlayer != null && audioPlayer.isPlaying())
        {
            // The description's play button is cleared here because pause only updates the list
            // cell's button.
            findViewById(R.id.playButton_d).setSelected(false);
            pause(playingIndex);
        }
    }

    /**
     * Posts a view-room statistic with the room id; the response is ignored and nothing is
     * retried.
     */
    private void reportRoom(String roomId)
    {
        try
        {
            JSONObject parameters = new JSONObject();
            parameters.put("id", roomId);
            parameters.put("type", WebServiceHandler.StatType.VIEW_ROOM.toString());

            Response.Listener<JSONObject> complete = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                }
            };

            // The URL is the URL_BASE string resource followed by stats; the JSON body carries id
            // and type.
            WebServiceHandler.sharedInstance(this).postRequestJSON(
                    getString(R.string.URL_BASE) + "stats",
                    parameters,
                    complete);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Same request as reportRoom, with the object id and the VIEW_OBJECT type.
     */
    private void reportObject(String objectId, String action)
    {
        try
        {
            JSONObject parameters = new JSONObject();
            parameters.put("id", objectId);
            parameters.put("type", WebServiceHandler.StatType.VIEW_OBJECT.toString());

            Response.Listener<JSONObject> complete = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                }
            };

            WebServiceHandler.sharedInstance(this).postRequestJSON(
                    getString(R.string.URL_BASE) + "stats",
                    parameters,
                    complete);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * On rotation the views are repositioned in place with the new display size instead of the
     * screen being rebuilt.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        setOrientation();
    }

    /**
     * Loads the room from the launching intent, fills the list and header, may start audio and
     * reports the view; it reads autoPlayAudio, so autoPlay(null) must have run first.
     */
    private void data()
    {
        Bundle bundle = getIntent().getExtras();
        // Without extras the tour opens at room 0 with no forced audio.
        if (bundle != null)
        {
            // Missing keys give the Bundle defaults, false and 0.
            playAudio = bundle.getBoolean("playAudio");
            currentRoom = bundle.getInt("newRoom");
        }

        roomList = DataHandler.sharedInstance(this).roomList();
        room = DataHandler.sharedInstance(this).room(roomList.rooms.get(currentRoom).room_id);
        objects = room.objects;
        // One slot per object, all 0, so every cell's pager starts on its first page.
        currentImage = new int[objects.size()];

        // The adapter needs objects and currentImage, so it is built after both are set.
        setListView();

        ((TextView) findViewById(R.id.roomNoTextView)).setText(""+ (Integer.parseInt(room.ranking)-1));
        if(LocalizationSystem.getLanguage(EnterMuseumActivity_tablet.this).equals("th"))
        {
            ((TextView) findViewById(R.id.roomNameTextView)).setText(room.name_th);
        }
        else if(LocalizationSystem.getLanguage(EnterMuseumActivity_tablet.this).equals("en"))
        {
            ((TextView) findViewById(R.id.roomNameTextView)).setText(room.name_en);
        }

        // The header logo uses the ipad variant from the room's image folder.
        String imgurl = FileHandler.sharedInstance(EnterMuseumActivity_tablet.this).roomImagePath(room.room_id, room.logo.ipad.filename);
        ((ImageView) findViewById(R.id.roomLogoImageView)).setImageBitmap(BitmapFactory.decodeFile(imgurl));

        // Either the launching extra or the saved auto-play setting starts the first object's
        // audio; play returns early if that object has none.
        if (playAudio || autoPlayAudio)
        {
            play(0);
        }

        reportRoom(room.room_id);
    }

    /**
     * Creates the single adapter for the whole screen; room changes call reset on it instead of
     * replacing it.
     */
    private void setListView()
    {
        EnterMuseumAdapter enterMuseumAdapter = new EnterMuseumAdapter(this, objects);
        // Each cell's pager reports its page here, so currentImage stays in step and the adapter
        // receives the updated array.
        enterMuseumAdapter.setListener(new EnterMuseumAdapter.ViewPagerScrollListener() {

            @Override
            public void onPageChanged(int cell, int currentPage) {
                currentImage[cell] = currentPage;
                ((EnterMuseumAdapter)objectListView.getAdapter()).setCurrentImage(currentImage);
            }

        });

        enterMuseumAdapter.setCurrentImage(currentImage);
        objectListView.setAdapter(enterMuseumAdapter);

        // Tapping a cell opens its description.
        objectListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                showDescription(position);
            }
        });

        // Scroll deltas drag the menu buttons, and the end of a scroll snaps them.
        setObjectListViewScroll();
    }

    private void setObjectListViewScroll()
    {
        ListScrollDistanceCalculator scrollListener = new ListScrollDistanceCalculator();
        scrollListener.setScrollDistanceListener(new ListScrollDistanceCalculator.ScrollDistanceListener()
        {
            @Override
            public void onScrollDistanceChanged(int delta, int total)
            {
                objectListViewDidScroll(delta, total);
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
                switch (scrollState)
                {
                    // Only the idle state matters: once scrolling stops, the buttons snap fully in
                    // or fully out.
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    {
                        objectListViewStopScroll(view);
                        break;
                    }
                }
            }
        });

        objectListView.setOnScrollListener(scrollListener);
    }

    /**
     * Picks the snap from the menu button's y: at or below the screen's bottom edge it finishes
     * hiding, anywhere else it returns to rest. On a 1280 px tall screen, y 1285 hides and y 1100
     * shows.
     */
    private void objectListViewStopScroll(AbsListView view)
    {
        if (menuButton.getY() >= screenSize.y)
        {
            animateHide();
        }
        else
        {
            animateShow();
        }
    }

    /**
     * Moves the buttons 20 px below the bottom edge in 300 ms, the small ones keeping their
     * yMenuHomeDiff offset; in menu mode the set is empty and nothing moves.
     */
    private void animateHide()
    {
        ArrayList<ObjectAnimator> objectAnimatorArrayList = new ArrayList<ObjectAnimator>();

        if (menuMode == false)
        {
            ObjectAnimator anim6 = ObjectAnimator.ofFloat(menuButton, "y", screenSize.y + PADDING);
            objectAnimatorArrayList.add(anim6);

            ObjectAnimator anim7 = ObjectAnimator.ofFloat(homeButton, "y", screenSize.y + yMenuHomeDiff + PADDING);
            objectAnimatorArrayList.add(anim7);

            ObjectAnimator anim8 = ObjectAnimator.ofFloat(mapButton, "y", screenSize.y + yMenuHomeDiff + PADDING);
            objectAnimatorArrayList.add(anim8);

            ObjectAnimator anim9 = ObjectAnimator.ofFloat(autoPlayButton, "y", screenSize.y + yMenuHomeDiff + PADDING);
            objectAnimatorArrayList.add(anim9);
        }

        ObjectAnimator[] objectAnimators = objectAnimatorArrayList.toArray(new ObjectAnimator[objectAnimatorArrayList.size()]);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(objectAnimators);
        animatorSet.setDuration(300);
        animatorSet.start();
    }

    /**
     * Returns the menu button to yMenuButtonMin and the small ones to yMenuButtonMin plus
     * yMenuHomeDiff; in menu mode nothing moves.
     */
    private void animateShow()
    {
        ArrayList<ObjectAnimator> objectAnimatorArrayList = new ArrayList<ObjectAnimator>();

        if (menuMode == false)
        {
            ObjectAnimator anim6 = ObjectAnimator.ofFloat(menuButton, "y", yMenuButtonMin);
            objectAnimatorArrayList.add(anim6);

            ObjectAnimator anim7 = ObjectAnimator.ofFloat(homeButton, "y", yMenuButtonMin + yMenuHomeDiff);
            objectAnimatorArrayList.add(anim7);

            ObjectAnimator anim8 = ObjectAnimator.ofFloat(mapButton, "y", yMenuButtonMin + yMenuHomeDiff);
            objectAnimatorArrayList.add(anim8);

            ObjectAnimator anim9 = ObjectAnimator.ofFloat(autoPlayButton, "y", yMenuButtonMin + yMenuHomeDiff);
            objectAnimatorArrayList.add(anim9);
        }

        ObjectAnimator[] objectAnimators = objectAnimatorArrayList.toArray(new ObjectAnimator[objectAnimatorArrayList.size()]);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(objectAnimators);
        animatorSet.setDuration(300);
        animatorSet.start();
    }

    /**
     * In portrait, each scroll delta moves the closed menu by the same amount, clamped between its
     * rest y and 20 px below the screen. With rest 1000 on a 1280 px screen and y 1000, a delta of
     * -50 gives 1050, while 80 would give 920 and is clamped to 1000.
     */
    private void objectListViewDidScroll(int delta, int total)
    {
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            if (menuMode == false)
            {
                menuButton.setY(Math.max(yMenuButtonMin, Math.min(screenSize.y + PADDING, menuButton.getY() - delta)));
                // Home, map and auto-play follow the menu button at the same offset so the group
                // moves as one.
                homeButton.setY(menuButton.getY() + yMenuHomeDiff);
                mapButton.setY(homeButton.getY());
                autoPlayButton.setY(homeButton.getY());
            }
        }
    }


    /**
     * Adjusts description sizes for small screens, sets fonts and button texts, and applies the
     * previous and finish visibility for the starting room; changeRoom repeats the visibility
     * rules on every move.
     */
    private void setLayout()
    {
        // A screen under 650 dp on either axis gets a 450 dp square description area, a progress
        // bar of the same width and a 40 dp close button.
        if(screenSize.x < FocalUtil.dpToPx(this, 650) || screenSize.y < FocalUtil.dpToPx(this, 650))
        {
            ScrollView descriptionScrollView = (ScrollView)findViewById(R.id.descriptionScrollView);
            descriptionScrollView.getLayoutParams().width = FocalUtil.dpToPx(this, 450);
            descriptionScrollView.getLayoutParams().height = FocalUtil.dpToPx(this, 450);

            ProgressBar progressBar_d = (ProgressBar)findViewById(R.id.progressbar_d);
            progressBar_d.getLayoutParams().width = FocalUtil.dpToPx(this, 450);

            ImageButton closeButton_d = (ImageButton)findViewById(R.id.closeButton_d);
            closeButton_d.getLayoutParams().width = FocalUtil.dpToPx(this, 40);
            closeButton_d.getLayoutParams().height = FocalUtil.dpToPx(this, 40);
        }

        setFont();
        setText();

        // The shown room number is ranking minus 1; when that is 0 or less the number circle,
        // number and previous button are hidden. Ranking "1" gives 0, so all three hide.
        if((Integer.parseInt(room.ranking)-1) <= 0)
        {
            findViewById(R.id.navbar_circle).setVisibility(View.INVISIBLE);
            findViewById(R.id.roomNoTextView).setVisibility(View.INVISIBLE);
            findViewById(R.id.previousRoomButton).setVisibility(View.INVISIBLE);
        }
        else
        {
            findViewById(R.id.navbar_circle).setVisibility(View.VISIBLE);
            findViewById(R.id.roomNoTextView).setVisibility(View.VISIBLE);
            findViewById(R.id.previousRoomButton).setVisibility(View.VISIBLE);
        }

        // Entering at the last room (a beacon on home) offers finish instead of next.
        if (currentRoom == roomList.rooms.size() - 1)
        {
            findViewById(R.id.nextRoomButton).setVisibility(View.INVISIBLE);
            findViewById(R.id.finishButton).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Styles header, navigation buttons and description text for the current language; the room
     * number and time are styled for every language, the rest only for th and en.
     */
    private void setFont()
    {
        //Room no.
        Typeface roomNoFont = Typeface.createFromAsset(getAssets(), FONT_ROOM_NO);
        ((TextView) findViewById(R.id.roomNoTextView)).setTypeface(roomNoFont);
        ((TextView) findViewById(R.id.roomNoTextView)).setTextSize(FONTSIZE_ROOM_NO);

        if(LocalizationSystem.getLanguage(this).equals("th"))
        {
            //Room name
            Typeface roomNameFont = Typeface.createFromAsset(getAssets(), FONT_ROOM_NAME_TH);
            ((TextView) findViewById(R.id.roomNameTextView)).setTypeface(roomNameFont);
            ((TextView) findViewById(R.id.roomNameTextView)).setTextSize(FONTSIZE_ROOM_NAME_TH);

            //Button
            Typeface nextRoomButtonFont = Typeface.createFromAsset(getAssets(), FONT_NEXT_ROOM_TH);
            ((TextView) findViewById(R.id.nextRoomButton_text)).setTypeface(nextRoomButtonFont);
            ((TextView) findViewById(R.id.nextRoomButton_text)).setTextSize(FONTSIZE_NEXT_ROOM_TH);

            ((TextView) findViewById(R.id.previousRoomButton_text)).setTypeface(nextRoomButtonFont);
            ((TextView) findViewById(R.id.previousRoomButton_text)).setTextSize(FONTSIZE_NEXT_ROOM_TH);

            ((TextView) findViewById(R.id.finishButton_text)).setTypeface(nextRoomButtonFont);
            ((TextView) findViewById(R.id.finishButton_text)).setTextSize(FONTSIZE_NEXT_ROOM_TH);

            //Object name
            Typeface objectNameFont = Typeface.createFromAsset(getAssets(), FONT_OBJECT_NAME_D_TH);
            ((TextView) findViewById(R.id.objectNameTextView_d)).setTypeface(objectNameFont);
            ((TextView) findViewById(R.id.objectNameTextView_d)).setTextSize(FONTSIZE_OBJECT_NAME_D_TH);

            //Object description
            Typeface objectDescriptionFont = Typeface.createFromAsset(getAssets(), FONT_OBJECT_DESCRIPTION_D_TH);
            ((TextView) findViewById(R.id.objectDescription_d)).setTypeface(objectDescriptionFont);
            ((TextView) findViewById(R.id.objectDescription_d)).setTextSize(FONTSIZE_OBJECT_DESCRIPTION_D_TH);
        }
        else if(LocalizationSystem.getLanguage(this).equals("en"))
        {
            //Room name
            Typeface roomNameFont = Typeface.createFromAsset(getAssets(), FONT_ROOM_NAME_EN);
            ((TextView) findViewById(R.id.roomNameTextView)).setTypeface(roomNameFont);
            ((TextView) findViewById(R.id.roomNameTextView)).setTextSize(FONTSIZE_ROOM_NAME_EN);

            //Button
            Typeface nextRoomButtonFont = Typeface.createFromAsset(getAssets(), FONT_NEXT_ROOM_EN);
            ((TextView) findViewById(R.id.nextRoomButton_text)).setTypeface(nextRoomButtonFont);
            ((TextView) findViewById(R.id.nextRoomButton_text)).setTextSize(FONTSIZE_NEXT_ROOM_EN);

            ((TextView) findViewById(R.id.previousRoomButton_text)).setTypeface(nextRoomButtonFont);
            ((TextView) findViewById(R.id.previousRoomButton_text)).setTextSize(FONTSIZE_NEXT_ROOM_EN);

            ((TextView) findViewById(R.id.finishButton_text)).setTypeface(nextRoomButtonFont);
            ((TextView) findViewById(R.id.finishButton_text)).setTextSize(FONTSIZE_NEXT_ROOM_EN);

            //Object name
            Typeface objectNameFont = Typeface.createFromAsset(getAssets(), FONT_OBJECT_NAME_D_EN);
            ((TextView) findViewById(R.id.objectNameTextView_d)).setTypeface(objectNameFont);
            ((TextView) findViewById(R.id.objectNameTextView_d)).setTextSize(FONTSIZE_OBJECT_NAME_D_EN);

            //Object description
            Typeface objectDescriptionFont = Typeface.createFromAsset(getAssets(), FONT_OBJECT_DESCRIPTION_D_EN);
            ((TextView) findViewById(R.id.objectDescription_d)).setTypeface(objectDescriptionFont);
            ((TextView) findViewById(R.id.objectDescription_d)).setTextSize(FONTSIZE_OBJECT_DESCRIPTION_D_EN);
            ((TextView) findViewById(R.id.objectDescription_d)).setLineSpacing(8, 1);
        }

        //Time
        Typeface timeFont = Typeface.createFromAsset(getAssets(), FONT_TIME);
        ((TextView) findViewById(R.id.timeTextView_d)).setTypeface(timeFont);
        ((TextView) findViewById(R.id.timeTextView_d)).setTextSize(FONTSIZE_TIME);
    }

    /**
     * Portrait pushes the minimap just past the right edge and gives the list the full width;
     * landscape docks the 346 dp minimap on the right and narrows the list to the rest. It then
     * places the pin and the menu buttons for whatever state menuMode holds.
     */
    private void setOrientation()
    {
        final int SIZE_MAP = FocalUtil.dpToPx(this, 346);

        // Re-read because rotation swaps width and height; everything below uses the new values.
        getWindowManager().getDefaultDisplay().getSize(screenSize);
        float sqrt = (float) Math.sqrt(2);

        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            //Init minimap layout
            minimapScrollView.setX(screenSize.x);

            //Listview
            objectListView.setX(0);
            objectListView.getLayoutParams().width = screenSize.x;
        }
        else
        {
            //Init minimap layout
            minimapScrollView.setX(screenSize.x - SIZE_MAP);

            //Listview
            objectListView.setX(0);
            // On a 1280 px wide landscape display at density 2, the minimap takes 692 px and the
            // list keeps 588 px.
            objectListView.getLayoutParams().width = screenSize.x - SIZE_MAP;
        }

        // The pin and minimap scroll depend on the minimap position just set.
        setUpPinAndScroll();

        // Screen height minus the 50 dp margin minus the 90 dp button: at density 2 on a 1600 px
        // tall screen, 1600 - 100 - 180 = 1320.
        yMenuButtonMin = (float) screenSize.y - menuButtonBottomMargin - FocalUtil.dpToPx(this, MENU_BUTTON_SIZE);
        yMenuHomeDiff = FocalUtil.dpToPx(this, 30f) / 2f;
        xMenuButton = 32f;

        menuButton.setY(yMenuButtonMin);

        // x is the screen width minus 122 dp, the button plus its 32 dp right margin.
        menuButton.setX(screenSize.x - FocalUtil.dpToPx(this, MENU_BUTTON_SIZE + xMenuButton));

        // An open menu keeps its open layout across rotation: home sits above by its height plus
        // 50 dp, map to the left by its height plus 50 dp, and auto-play between them, offset 30
        // dp divided by the square root of two on each axis.
        if (menuMode)
        {
            homeButton.setY(yMenuButtonMin + yMenuHomeDiff - homeButton.getHeight() - FocalUtil.dpToPx(this, 50));
            homeButton.setX(menuButton.getX() + yMenuHomeDiff);

            mapButton.setY(yMenuButtonMin + yMenuHomeDiff);
            mapButton.setX(homeButton.getX() - mapButton.getHeight() - FocalUtil.dpToPx(this, 50));

            autoPlayButton.setY(yMenuButtonMin + yMenuHomeDiff - homeButton.getHeight() - FocalUtil.dpToPx(this, 30)/sqrt );
            autoPlayButton.setX(homeButton.getX() - mapButton.getHeight() - FocalUtil.dpToPx(this, 30)/sqrt );
        }
        else
        {
            // Closed menu: all three small buttons sit behind the menu button at the same offset.
            homeButton.setY(yMenuButtonMin + yMenuHomeDiff);
            mapButton.setY(yMenuButtonMin + yMenuHomeDiff);
            autoPlayButton.setY(yMenuButtonMin + yMenuHomeDiff);

            homeButton.setX(menuButton.getX() + yMenuHomeDiff);
            mapButton.setX(homeButton.getX());
            autoPlayButton.setX(homeButton.getX());
        }
    }

    /**
     * Loads the minimap image at 346 dp wide and adds one transparent, faint button per room at
     * its map position; each button's view id is its room index, used by its click handler and by
     * setUpPinAndScroll.
     */
    private void setMinimap()
    {
        // Pixels per dp taken from the 346 dp map width; at density 2 it is 2.0, so room buttons
        // are 100 px square.
        Float scaleFactor = (float) FocalUtil.dpToPx(this, 346) / 346;
        final int SIZE_BUTTON = (int) (50 * scaleFactor);
        final int SIZE_MAP = FocalUtil.dpToPx(this, 346);

        //Load map
        Image map = roomList.maps.minimap;
        String imgurl = FileHandler.sharedInstance(this).path("map/" + map.filename);
        // The stored map size is halved before FocalUtil.newHeight computes the height that goes
        // with the 346 dp width; room positions are halved the same way below.
        int newHeight = FocalUtil.newHeight(map.width.intValue() / 2, map.height.intValue() / 2, SIZE_MAP);

        //Listen
        minimapImageView.setOnImageEventListener(new SubsamplingScaleImageView.OnImageEventListener()
        {
            @Override
            public void onReady()
            {

            }

            @Override
            public void onImageLoaded()
            {

            }

            @Override
            public void onPreviewLoadError(Exception e)
            {
                e.printStackTrace();
            }

            @Override
            public void onImageLoadError(Exception e)
            {
                e.printStackTrace();
            }

            @Override
            public void onTileLoadError(Exception e)
            {
                e.printStackTrace();
            }
        });
        //Set image
        minimapImageView.setImage(ImageSource.uri(imgurl));

        //Set size and position
        minimapImageView.getLayoutParams().width = SIZE_MAP;
        // The image view's layout params are set to the map's scaled width and height.
        minimapImageView.getLayoutParams().height = newHeight;

        //Init button
        for (int i = 0; i < roomList.rooms.size(); i++)
        {
            //Init button and set size and position
            Button button = new Button(this);
            button.setLayoutParams(new ViewGroup.LayoutParams(SIZE_BUTTON, SIZE_BUTTON));
            // Stored positions are halved, then scaled to px: a stored x of 400 at density 2 gives
            // 400 / 2 * 2.0 = 400 px.
            button.setX(Float.parseFloat(roomList.rooms.get(i).position_minimap_x) / 2 * scaleFactor);
            button.setY(Float.parseFloat(roomList.rooms.get(i).position_minimap_y) / 2 * scaleFactor);
            button.setBackgroundColor(Color.TRANSPARENT);
            button.setAlpha(0.2f);
            // The view id is the room index, starting at 0; the click handler and
            // setUpPinAndScroll rely on this.
            button.setId(i);

            //Set action
            button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Tapping the current room does nothing.
                    if(v.getId() != currentRoom)
                    {
                        // Setting delayTrigger before changeRoom makes its delay() call schedule a
                        // five-second mute of prompts.
                        delayTrigger = true;
                        if(autoPlayAudio)
                        {
                            playAudio = true;
                        }
                        // The slide direction follows the index: a higher room slides in from the
                        // right.
                        changeRoom(v.getId(), v.getId() > currentRoom, true);
                    }
                }
            });

            //Add button to minimapLayout
            minimapLayout.addView(button);
        }
    }

    /**
     * Moves the pin onto the current room and scrolls the minimap so that room is in view. Each
     * scroll waits for the next layout pass, then posts again so it runs after layout, and its
     * listener removes itself after one use.
     */
    private void setUpPinAndScroll()
    {
        Float scaleFactor = (float) FocalUtil.dpToPx(this, 346) / 346;
        final int SIZE_BUTTON = (int) (50 * scaleFactor);

        // The pin sits 14 units right of and 16 units above the room's halved position before
        // scaling, the same space as the room buttons.
        pin.setX((Float.parseFloat(roomList.rooms.get(currentRoom).position_minimap_x) / 2 + 14) * scaleFactor);
        pin.setY((Float.parseFloat(roomList.rooms.get(currentRoom).position_minimap_y) / 2 - 16) * scaleFactor);
        pin.setVisibility(View.VISIBLE);

        // Room 0 is brought into view by scrolling the minimap to its bottom end.
        if (currentRoom == 0)
        {
            minimapScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    minimapScrollView.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            minimapScrollView.fullScroll(View.FOCUS_DOWN);
                            int contentSize = minimapScrollView.getChildAt(0).getHeight();
                            int boundSize = minimapScrollView.getHeight();
                            // Content height minus viewport height is the offset at the bottom
                            // end, for example 2000 - 1200 = 800.
                            previousMinimapScroll = contentSize - boundSize;
                        }
                    });

                    // Removing the listener keeps the scroll to one run; left in place, every
                    // later layout would scroll again.
                    minimapScrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }
        else
        {
            Rect rect = new Rect();
            minimapScrollView.getHitRect(rect);
            // For other rooms the minimap scrolls only when the room's button has no visible part;
            // getLocalVisibleRect fills rect and returns false in that case.
            if (minimapLayout.findViewById(currentRoom).getLocalVisibleRect(rect) == false)
            {
                minimapScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
                {
                    @Override
                    public void onGlobalLayout()
                    {
                        minimapScrollView.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Room's scaled y minus screen height plus navbar, room-name bar,
                                // one button and 80 px; with y 1200, a 1600 px screen, bars of 100
                                // and 120 and a 100 px button, the target is 0. The stored y is
                                // parsed as an int here, so it must be a whole number.
                                minimapScrollView.smoothScrollTo(0,
                                        (int) (Integer.parseInt(roomList.rooms.get(currentRoom).position_minimap_y) / 2 * scaleFactor - screenSize.y + navbar.getHeight() + roomNameView.getHeight() + SIZE_BUTTON + 20 * 4f));
                                previousMinimapScroll = minimapScrollView.getScrollY();
                            }
                        });

                        minimapScrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
            }
        }
    }

    /**
     * Labels for previous, next and finish, looked up by key in the current language.
     */
    private void setText()
    {
        ((TextView) findViewById(R.id.previousRoomButton_text)).setText(LocalizationSystem.localizedString("previous_room", this));
        ((TextView) findViewById(R.id.nextRoomButton_text)).setText(LocalizationSystem.localizedString("next_room", this));
        ((TextView) findViewById(R.id.finishButton_text)).setText(LocalizationSystem.localizedString("Finish", this));
    }

    /**
     * Opens or closes the floating menu. A non-null view animates in two 300 ms stages; a null
     * view, as from onActivityResult, sets the end positions at once. The menu button only
     * rotates, it does not move.
     */
    public void menu(View view)
    {

        final float sqrt = (float) Math.sqrt(2);

        // Ignored while an animation runs, and a tap on the dim view does nothing unless the menu
        // is open, so the dim view can only close it.
        if (!animating && !(view == findViewById(R.id.menuDimView) && !menuMode))
        {
            // menuMode flips before any animation starts, so later readers see the new state at
            // once.
            menuMode = !menuMode;

            final LinearLayout dimView = (LinearLayout) findViewById(R.id.menuDimView);

            if (view != null)
            {
                animating = true;

                // Opening: the dim view is made visible so it can fade to 0.7, the menu button
                // turns 45 degrees, home rises, map moves left and auto-play moves diagonally;
                // when that ends the small buttons spin a full turn.
                if (menuMode)
                {
                    dimView.setVisibility(View.VISIBLE);
                    ArrayList<ObjectAnimator> objectAnimatorArrayList = new ArrayList<ObjectAnimator>();
                    ObjectAnimator anim1 = ObjectAnimator.ofFloat(menuButton, "rotation", 45f);
                    objectAnimatorArrayList.add(anim1);
                    ObjectAnimator anim2 = ObjectAnimator.ofFloat(dimView, "alpha", 0.7f);
                    objectAnimatorArrayList.add(anim2);
                    // Targets are computed from the menu button's current position, so they match
                    // wherever scrolling left it.
                    ObjectAnimator anim3 = ObjectAnimator.ofFloat(homeButton, "y", menuButton.getY() + yMenuHomeDiff - homeButton.getHeight() - FocalUtil.dpToPx(this, 50));
                    objectAnimatorArrayList.add(anim3);
                    ObjectAnimator anim4 = ObjectAnimator.ofFloat(mapButton, "x", menuButton.getX() + yMenuHomeDiff - mapButton.getWidth() - FocalUtil.dpToPx(this, 50));
                    objectAnimatorArrayList.add(anim4);
                    ObjectAnimator anim5 = ObjectAnimator.ofFloat(autoPlayButton, "x", menuButton.getX() + yMenuHomeDiff - mapButton.getWidth() - FocalUtil.dpToPx(this, 30)/sqrt);
                    objectAnimatorArrayList.add(anim5);
                    ObjectAnimator anim6 = ObjectAnimator.ofFloat(autoPlayButton, "y", menuButton.getY() + yMenuHomeDiff - homeButton.getHeight() - FocalUtil.dpToPx(this, 30)/sqrt);
                    objectAnimatorArrayList.add(anim6);

                    ObjectAnimator[] objectAnimators = objectAnimatorArrayList.toArray(new ObjectAnimator[objectAnimatorArrayList.size()]);

                    AnimatorSet animatorSet = new AnimatorSet();
                    animatorSet.playTogether(objectAnimators);
                    animatorSet.setDuration(300);
                    animatorSet.addListener(new Animator.AnimatorListener()
                    {
                        @Override
                        public void onAnimationStart(Animator animation)
                        {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation)
                        {
                            final ArrayList<ObjectAnimator> objectAnimatorArrayList = new ArrayList<ObjectAnimator>();
                            ObjectAnimator anim6 = ObjectAnimator.ofFloat(homeButton, "rotation", 360f);
                            objectAnimatorArrayList.add(anim6);
                            ObjectAnimator anim7 = ObjectAnimator.ofFloat(mapButton, "rotation", 360f);
                            objectAnimatorArrayList.add(anim7);

                            ObjectAnimator anim8 = ObjectAnimator.ofFloat(autoPlayButton, "rotation", 360f);
                            objectAnimatorArrayList.add(anim8);

                            ObjectAnimator[] objectAnimators = objectAnimatorArrayList.toArray(new ObjectAnimator[objectAnimatorArrayList.size()]);

                            AnimatorSet animatorSet = new AnimatorSet();
                            animatorSet.playTogether(objectAnimators);
                            animatorSet.setDuration(300);
                            animatorSet.addListener(new Animator.AnimatorListener()
                            {
                                @Override
                                public void onAnimationStart(Animator animation)
                                {
                                }

                                @Override
                                public void onAnimationEnd(Animator animation)
                                {
                                    // animating clears only after the second stage, so a tap in
                                    // between is ignored.
                                    animating = false;
                                }

                                @Override
                                public void onAnimationCancel(Animator animation)
                                {

                                }

                                @Override
                                public void onAnimationRepeat(Animator animation)
                                {

                                }
                            });
                            animatorSet.start();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation)
                        {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation)
                        {

                        }
                    });
                    animatorSet.start();

                }
                else
                {
                    // Closing runs the reverse order: the small buttons spin back to 0 first, then
                    // everything moves home and the dim view fades.
                    ArrayList<ObjectAnimator> objectAnimatorArrayList = new ArrayList<ObjectAnimator>();

                    ObjectAnimator anim5 = ObjectAnimator.ofFloat(homeButton, "rotation", 0);
                    objectAnimatorArrayList.add(anim5);

                    ObjectAnimator anim6 = ObjectAnimator.ofFloat(mapButton, "rotation", 0);
                    objectAnimatorArrayList.add(anim6);

                    ObjectAnimator anim7 = ObjectAnimator.ofFloat(autoPlayButton, "rotation", 0);
                    objectAnimatorArrayList.add(anim7);

                    ObjectAnimator[] objectAnimators = objectAnimatorArrayList.toArray(new ObjectAnimator[objectAnimatorArrayList.size()]);

                    AnimatorSet animatorSet = new AnimatorSet();
                    animatorSet.playTogether(objectAnimators);
                    animatorSet.setDuration(300);
                    animatorSet.addListener(new Animator.AnimatorListener()
                    {
                        @Override
                        public void onAnimationStart(Animator animation)
                        {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation)
                        {

                            final LinearLayout dimView = (LinearLayout) findViewById(R.id.menuDimView);
                            ArrayList<ObjectAnimator> objectAnimatorArrayList = new ArrayList<ObjectAnimator>();
                            ObjectAnimator anim1 = ObjectAnimator.ofFloat(menuButton, "rotation", 0);
                            objectAnimatorArrayList.add(anim1);
                            ObjectAnimator anim2 = ObjectAnimator.ofFloat(dimView, "alpha", 0f);
                            objectAnimatorArrayList.add(anim2);
                            ObjectAnimator anim3 = ObjectAnimator.ofFloat(homeButton, "y", menuButton.getY() + yMenuHomeDiff);
                            objectAnimatorArrayList.add(anim3);
                            ObjectAnimator anim4 = ObjectAnimator.ofFloat(mapButton, "x", menuButton.getX() + yMenuHomeDiff);
                            objectAnimatorArrayList.add(anim4);
                            ObjectAnimator anim5 = ObjectAnimator.ofFloat(autoPlayButton, "x", menuButton.getX() + yMenuHomeDiff);
                            objectAnimatorArrayList.add(anim5);
                            ObjectAnimator anim6 = ObjectAnimator.ofFloat(autoPlayButton, "y", menuButton.getY() + yMenuHomeDiff);
                            objectAnimatorArrayList.add(anim6);

                            ObjectAnimator[] objectAnimators = objectAnimatorArrayList.toArray(new ObjectAnimator[objectAnimatorArrayList.size()]);

                            AnimatorSet animatorSet = new AnimatorSet();
                            animatorSet.playTogether(objectAnimators);
                            animatorSet.setDuration(300);
                            animatorSet.addListener(new Animator.AnimatorListener()
                            {
                                @Override
                                public void onAnimationStart(Animator animation)
                                {

                                }

                                @Override
                                public void onAnimationEnd(Animator animation)
                                {
                                    // The dim view is hidden only after its fade ends, and
                                    // animating is cleared last.
                                    dimView.setVisibility(View.INVISIBLE);
                                    animating = false;
                                }

                                @Override
                                public void onAnimationCancel(Animator animation)
                                {

                                }

                                @Override
                                public void onAnimationRepeat(Animator animation)
                                {

                                }

                            });
                            animatorSet.start();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation)
                        {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation)
                        {

                        }
                    });
                    animatorSet.start();
                }
            }
            else
            {
                // Open without animation: rotations, dim view and positions are set directly;
                // auto-play is offset from its own current position.
                if (menuMode)
                {
                    menuButton.setRotation(45f);
                    dimView.setVisibility(View.VISIBLE);
                    dimView.setAlpha(0.7f);
                    homeButton.setY(menuButton.getY() + yMenuHomeDiff - homeButton.getHeight() - FocalUtil.dpToPx(this, 50));
                    mapButton.setX(menuButton.getX() + yMenuHomeDiff - mapButton.getWidth() - FocalUtil.dpToPx(this, 50));
                    autoPlayButton.setX(autoPlayButton.getX() + yMenuHomeDiff - autoPlayButton.getWidth() - FocalUtil.dpToPx(this, 30)/sqrt);
                    autoPlayButton.setY(autoPlayButton.getY() + yMenuHomeDiff - autoPlayButton.getHeight() - FocalUtil.dpToPx(this, 30)/sqrt);
                    homeButton.setRotation(360f);
                    mapButton.setRotation(360f);
                    autoPlayButton.setRotation(360f);
                }
                else
                {
                    // Closed without animation: rotations reset, dim view hidden and the small
                    // buttons placed back behind the menu button.
                    menuButton.setRotation(0f);
                    homeButton.setRotation(0f);
                    mapButton.setRotation(0f);
                    autoPlayButton.setRotation(0f);
                    dimView.setAlpha(0f);
                    dimView.setVisibility(View.INVISIBLE);
                    homeButton.setY(menuButton.getY() + yMenuHomeDiff);
                    mapButton.setX(menuButton.getX() + yMenuHomeDiff);
                    autoPlayButton.setY(menuButton.getY() + yMenuHomeDiff);
                    autoPlayButton.setX(menuButton.getX() + yMenuHomeDiff);
                }
            }
        }
    }

    /**
     * Layout click handler for the finish button; it leaves through home like the back key.
     */
    public void finish(View view)
    {
        home(null);
    }

    @Override
    public void onBackPressed()
    {
        home(null);
    }

    /**
     * Stops the timer and releases the player before finishing so no audio or ticks outlive the
     * screen, then returns RESULT_OK with delayTrigger set to true.
     */
    public void home(View view)
    {
        delayTrigger = true;

        //Stop audio
        if (audioTimer != null)
        {
            audioTimer.cancel();
        }
        if (audioPlayer != null)
        {
            audioPlayer.stop();
            audioPlayer.release();
        }
        // Set to null even when already null, so later checks see no player.
        audioPlayer = null;

        //Pass delay flag to parent
        Intent result = new Intent();
        result.putExtra("delayTrigger", true);
        setResult(RESULT_OK, result);

        finish();
    }

    /**
     * Toggles auto-play and saves it. After each toggle the tag records the state: auto_1 for on,
     * auto_2 for off. GAHandler events are logged only for real taps, where view is not null.
     */
    public void autoPlay(View view)
    {
        SharedPreferences.Editor editor = getSharedPreferences("defaultPreference", Context.MODE_PRIVATE).edit();
        if (Integer.parseInt(autoPlayButton.getTag().toString()) == R.drawable.entermuseum_auto_1_ipad)
        {
            autoPlayButton.setImageResource(R.drawable.entermuseum_auto_2_ipad);
            autoPlayButton.setTag(R.drawable.entermuseum_auto_2_ipad);
            autoPlayAudio = false;

            //GA
            if(view != null)
            {
                GAHandler.sharedInstance(this).beaconSettingTurnOffAuto(Integer.toString(newRoom));
            }

            editor.putString("AutoPlay", "NO");
        }
        else if (Integer.parseInt(autoPlayButton.getTag().toString()) == R.drawable.entermuseum_auto_2_ipad)
        {
            autoPlayButton.setImageResource(R.drawable.entermuseum_auto_1_ipad);
            autoPlayButton.setTag(R.drawable.entermuseum_auto_1_ipad);
            autoPlayAudio = true;

            //GA
            if(view != null)
            {
                GAHandler.sharedInstance(this).beaconSettingTurnOnAuto(Integer.toString(newRoom));
            }

            editor.putString("AutoPlay", "YES");
        }
        // commit writes the preference synchronously, so the next onCreate reads the new value.
        editor.commit();
    }

    /**
     * Opens the map screen with roomList and the current index; the chosen room comes back through
     * onActivityResult under MAP_REQUEST.
     */
    public void map(View view)
    {
        Intent map = new Intent(this, MapActivity.class);
        map.putExtra("roomList", roomList);
        map.putExtra("currentRoom", currentRoom);
        startActivityForResult(map, MAP_REQUEST);
    }

    //OBJECT LIST

    public void viewPagerClick(View view)
    {
        // Handles taps on image pages: the page's parent sits inside a ViewPager. Taps on the
        // description's own pager are ignored, while a page in a list cell opens that cell's
        // description through getPositionForView.
        RelativeLayout parent = (RelativeLayout) view.getParent();
        ViewPager imageViewPager_d = (ViewPager) findViewById(R.id.imageViewPager_d);

        if (parent.getParent() != imageViewPager_d)
        {
            int index = objectListView.getPositionForView(parent);
            showDescription(index);
        }
    }

    /**
     * The next button is hidden on the last room, so currentRoom + 1 stays in range; with
     * auto-play on, the new room's first object plays.
     */
    public void nextRoom(View view)
    {
        if(autoPlayAudio)
        {
            playAudio = true;
        }
        changeRoom(currentRoom + 1, true, true);
    }

    public void previousRoom(View view)
    {
        // Setting delayTrigger makes changeRoom's delay() mute prompts for five seconds after
        // stepping back.
        delayTrigger = true;
        changeRoom(currentRoom - 1, false, true);
    }

    /**
     * Loads room index newRoom, snapshots the old list, refills header and adapter, fixes
     * navigation visibility, stops audio, moves the pin, reports the view and slides the snapshot
     * out when animated; then it plays if asked, closes description and menu and calls delay().
     * The parameter hides the newRoom field.
     */
    private void changeRoom(int newRoom, Boolean forward, Boolean animated)
    {
        currentRoom = newRoom;
        room = DataHandler.sharedInstance(this).room(roomList.rooms.get(currentRoom).room_id);
        objects = room.objects;

        // Rebuilt with the new object count so pager pages from the old room do not carry over.
        currentImage = new int[objects.size()];

        final RelativeLayout rootView = (RelativeLayout) findViewById(R.id.rootView);
        Bitmap snapshot = null;
        // The snapshot is taken before the adapter reset below, so it still shows the old room's
        // cells; the list needs a non-zero size, since Bitmap.createBitmap rejects zero
        // dimensions.
        if (animated)
        {
            snapshot = Bitmap.createBitmap(snapshotFromView(objectListView));
        }

        ((TextView) findViewById(R.id.roomNoTextView)).setText("" + (Integer.parseInt(room.ranking)-1));
        if(LocalizationSystem.getLanguage(EnterMuseumActivity_tablet.this).equals("th"))
        {
            ((TextView) findViewById(R.id.roomNameTextView)).setText(room.name_th);
        }
        else if(LocalizationSystem.getLanguage(EnterMuseumActivity_tablet.this).equals("en"))
        {
            ((TextView) findViewById(R.id.roomNameTextView)).setText(room.name_en);
        }

        String imgurl = FileHandler.sharedInstance(EnterMuseumActivity_tablet.this).roomImagePath(room.room_id, room.logo.ipad.filename);
        ((ImageView) findViewById(R.id.roomLogoImageView)).setImageBitmap(BitmapFactory.decodeFile(imgurl));

        ((EnterMuseumAdapter) objectListView.getAdapter()).reset(objects, currentImage);
        ((EnterMuseumAdapter) objectListView.getAdapter()).notifyDataSetChanged();
        // The new list starts at its first object.
        objectListView.setSelection(0);

        // Same rule as setLayout: a shown number of 0 or less hides the number and the previous
        // button.
        if((Integer.parseInt(room.ranking)-1) <= 0)
        {
            findViewById(R.id.navbar_circle).setVisibility(View.INVISIBLE);
            findViewById(R.id.roomNoTextView).setVisibility(View.INVISIBLE);
            findViewById(R.id.previousRoomButton).setVisibility(View.INVISIBLE);
        }
        else
        {
            findViewById(R.id.navbar_circle).setVisibility(View.VISIBLE);
            findViewById(R.id.roomNoTextView).setVisibility(View.VISIBLE);
            findViewById(R.id.previousRoomButton).setVisibility(View.VISIBLE);
        }

        // On the last room finish replaces next; elsewhere next shows and finish hides.
        if (currentRoom == roomList.rooms.size() - 1)
        {
            findViewById(R.id.nextRoomButton).setVisibility(View.INVISIBLE);
            findViewById(R.id.finishButton).setVisibility(View.VISIBLE);
        }
        else
        {
            findViewById(R.id.nextRoomButton).setVisibility(View.VISIBLE);
            findViewById(R.id.finishButton).setVisibility(View.INVISIBLE);
        }

        if (currentRoom == roomList.rooms.size() - 1)
        {
            findViewById(R.id.nextRoomButton).setVisibility(View.INVISIBLE);
        }
        else
        {
            findViewById(R.id.nextRoomButton).setVisibility(View.VISIBLE);
        }

        // The old room's track and timer stop here; the one-shot play below starts fresh.
        if (audioPlayer != null)
        {
            audioPlayer.stop();
            audioPlayer.release();
        }
        audioPlayer = null;
        if (audioTimer != null)
        {
            audioTimer.cancel();
        }
        audioTimer = null;

        // Pin and minimap scroll follow currentRoom, already updated above.
        setUpPinAndScroll();

        reportRoom(room.room_id);

        if (animated)
        {
            final ImageView snapView = new ImageView(this);
            snapView.setImageBitmap(snapshot);
            rootView.addView(snapView);

            // The snapshot is placed where the list begins, under the navbar and room-name bar.
            final float snapY = navbar.getHeight() + roomNameView.getHeight();
            snapView.setY(snapY);
            // After the snapshot view is added, these calls restack minimap, menu and description
            // above it; each call puts its view on top, so descriptionDimView ends highest.
            minimapScrollView.bringToFront();
            findViewById(R.id.menuDimView).bringToFront();
            homeButton.bringToFront();
            mapButton.bringToFront();
            autoPlayButton.bringToFront();
            menuButton.bringToFront();
            descriptionDimView.bringToFront();

            final Animator.AnimatorListener listener = new Animator.AnimatorListener()
            {
                @Override
                public void onAnimationStart(Animator animation)
                {

                }

                @Override
                public void onAnimationEnd(Animator animation)
                {
                    // The snapshot view is removed when the slide ends; the same listener serves
                    // both directions.
                    rootView.removeView(snapView);
                }

                @Override
                public void onAnimationCancel(Animator animation)
                {

                }

                @Override
                public void onAnimationRepeat(Animator animation)
                {

                }

            };

            if (forward)
            {
                // Forward: the list starts one screen width to the right and slides to 0 while the
                // snapshot leaves to the left over 500 ms.
                objectListView.setX(screenSize.x);

                ArrayList<ObjectAnimator> objectAnimatorArrayList = new ArrayList<ObjectAnimator>();
                ObjectAnimator anim1 = ObjectAnimator.ofFloat(objectListView, "x", 0);
                objectAnimatorArrayList.add(anim1);

                ObjectAnimator anim2 = ObjectAnimator.ofFloat(snapView, "x", -screenSize.x);
                objectAnimatorArrayList.add(anim2);

                ObjectAnimator[] objectAnimators = objectAnimatorArrayList.toArray(new ObjectAnimator[objectAnimatorArrayList.size()]);

                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.playTogether(objectAnimators);
                animatorSet.setDuration(500);
                animatorSet.addListener(listener);
                animatorSet.start();
            }
            else
            {
                // Backward mirrors it: the list enters from the left and the snapshot exits right.
                objectListView.setX(-screenSize.x);

                ArrayList<ObjectAnimator> objectAnimatorArrayList = new ArrayList<ObjectAnimator>();
                ObjectAnimator anim1 = ObjectAnimator.ofFloat(objectListView, "x", 0);
                objectAnimatorArrayList.add(anim1);

                ObjectAnimator anim2 = ObjectAnimator.ofFloat(snapView, "x", screenSize.x);
                objectAnimatorArrayList.add(anim2);

                ObjectAnimator[] objectAnimators = objectAnimatorArrayList.toArray(new ObjectAnimator[objectAnimatorArrayList.size()]);

                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.playTogether(objectAnimators);
                animatorSet.setDuration(500);
                animatorSet.addListener(listener);
                animatorSet.start();
            }
        }

        // No player is loaded at this point, so play(0) builds a new one unless the first object
        // has no audio; the flag is cleared either way.
        if (playAudio)
        {
            play(0);
            playAudio = false;
        }

        lastRejectBeacon = 0;

        // Any open description is closed before the new room is shown.
        closeDescription(null);
        // An open menu is closed by performing a click on the menu button.
        if (menuMode)
        {
            findViewById(R.id.menuButton).performClick();
        }
        // Schedules the mute only if delayTrigger was set before this call, as by minimap taps,
        // the previous button or the map result.
        delay();
    }

    /**
     * Renders targetView into a new ARGB_8888 bitmap of its current size.
     */
    private Bitmap snapshotFromView(View targetView)
    {
        Bitmap returnedBitmap = Bitmap.createBitmap(targetView.getWidth(), targetView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        // Laying the view out at origin 0,0 with its own size before draw keeps the drawing
        // aligned with the bitmap's corner.
        targetView.layout(0, 0, targetView.getWidth(), targetView.getHeight());
        targetView.draw(canvas);
        return returnedBitmap;
    }

    /**
     * Handles the map screen's answer: newRoom defaults to the current index and delayTrigger to
     * false when absent; a different room is entered without the slide.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case MAP_REQUEST:
                if (resultCode == RESULT_OK)
                {
                    int newRoom = data.getIntExtra("newRoom", currentRoom);
                    // The map screen's flag overwrites the local one, so changeRoom's delay()
                    // schedules the mute only if the map asked for it.
                    delayTrigger = data.getBooleanExtra("delayTrigger", false);

                    if (newRoom != currentRoom)
                    {
                        if(autoPlayAudio)
                        {
                            playAudio = true;
                        }
                        Boolean forward = newRoom > currentRoom;
                        changeRoom(newRoom, forward, false);
                    }
                    // If changeRoom already closed the menu, menuMode is false and this is
                    // skipped; otherwise the menu closes without animation.
                    if (menuMode)
                        menu(null);
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    //OBJECT

    private void showDescription(int index)
    {
        // Image clicks, next-object and audio updates read detailIndex later.
        detailIndex = index;

        //Init imageScrollView, imageLayout
        final HorizontalScrollView imageScrollView_d = (HorizontalScrollView) findViewById(R.id.imageScrollView_d);
        LinearLayout imageLayout_d = (LinearLayout) findViewById(R.id.imageLayout_d);

        final Obj object = objects.get(detailIndex);

        // Text, videos and audio come from the language detail, while images belong to the object
        // and are shared by both languages.
        LangDetail detail = null;
        if(LocalizationSystem.getLanguage(this).equals("th"))
        {
            detail = object.languages.th;
        }
        else if(LocalizationSystem.getLanguage(this).equals("en"))
        {
            detail = object.languages.en;
        }

        // The strip is rebuilt from scratch each time the overlay opens.
        imageLayout_d.removeAllViews();

        //No images or videos, create default image
        if (detail.videos.size() + object.images.size() == 0)
        {
            // With neither images nor videos, one placeholder fills the strip, and the strip and
            // its scroll view are narrowed to one image width.
            ImageView defaultImageView = new ImageView(EnterMuseumActivity_tablet.this);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(FocalUtil.dpToPx(this, IMAGE_WIDTH), FocalUtil.dpToPx(this, IMAGE_HEIGHT));
            defaultImageView.setPadding(FocalUtil.dpToPx(this, PADDING), 0, 0, 0);
            defaultImageView.setLayoutParams(params);
            defaultImageView.setImageResource(R.drawable.default_image);
            defaultImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            imageLayout_d.addView(defaultImageView);

            imageLayout_d.getLayoutParams().width = FocalUtil.dpToPx(this, IMAGE_WIDTH);
            imageScrollView_d.getLayoutParams().width = FocalUtil.dpToPx(this, IMAGE_WIDTH);
        }
        else
        {
            // j counts items across both loops, so only the very first item, image or video, gets
            // the wider 360 dp params with 20 dp padding on each side; later items are 340 dp with
            // 20 dp on the right.
            int j = 0;
            //Load image
            for (int i = 0; i < object.images.size(); i++)
            {
                ImageView imageView = new ImageView(EnterMuseumActivity_tablet.this);
                ViewGroup.LayoutParams params;
                if (j == 0)
                {
                    params = new ViewGroup.LayoutParams(FocalUtil.dpToPx(this, IMAGE_WIDTH + PADDING), FocalUtil.dpToPx(this, IMAGE_HEIGHT));
                    imageView.setPadding(FocalUtil.dpToPx(this, PADDING), 0, FocalUtil.dpToPx(this, PADDING), 0);
                }
                else
                {
                    params = new ViewGroup.LayoutParams(FocalUtil.dpToPx(this, IMAGE_WIDTH), FocalUtil.dpToPx(this, IMAGE_HEIGHT));
                    imageView.setPadding(0, 0, FocalUtil.dpToPx(this, PADDING), 0);
                }

                imageView.setLayoutParams(params);
                // The placeholder shows until ImageLoader fills the view from the object's image
                // file.
                imageView.setImageResource(R.drawable.default_image);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                ImageLoader.getInstance().displayImage(FileHandler.sharedInstance(EnterMuseumActivity_tablet.this).objectImageUri(object.object_id, object.images.get(i).filename), imageView);

                // Copied into a final local for the listener; it counts images only, since videos
                // come after them.
                final int position = i;

                imageView.setClickable(true);
                imageView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // detailIndex is read at click time; it still names this object while the
                        // overlay shows it.
                        showImage(detailIndex, position);
                    }
                });
                imageLayout_d.addView(imageView);

                j++;
            }
            for (int i = 0; i < detail.videos.size(); i++)
            {
                RelativeLayout layout = new RelativeLayout(EnterMuseumActivity_tablet.this);

                ViewGroup.LayoutParams params;
                if (j == 0)
                {
                    params = new ViewGroup.LayoutParams(FocalUtil.dpToPx(this, IMAGE_WIDTH + PADDING), FocalUtil.dpToPx(this, IMAGE_HEIGHT));
                    layout.setPadding(FocalUtil.dpToPx(this, PADDING), 0, FocalUtil.dpToPx(this, PADDING), 0);
                }
                else
                {
                    params = new ViewGroup.LayoutParams(FocalUtil.dpToPx(this, IMAGE_WIDTH), FocalUtil.dpToPx(this, IMAGE_HEIGHT));
                    layout.setPadding(0, 0, FocalUtil.dpToPx(this, PADDING), 0);
                }

                layout.setLayoutParams(params);
                imageLayout_d.addView(layout);

                ImageView videoIcon = new ImageView(EnterMuseumActivity_tablet.this);
                RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                params1.addRule(RelativeLayout.CENTER_IN_PARENT);
                videoIcon.setLayoutParams(params1);
                videoIcon.setImageResource(R.drawable.entermuseum_video_icon);
                videoIcon.setScaleType(ImageView.ScaleType.CENTER);
                // A black box with a video icon sits behind the web view and stays the only
                // visible part if the page fails.
                videoIcon.setBackgroundColor(Color.BLACK);
                layout.addView(videoIcon);

                final WebView video = new WebView(EnterMuseumActivity_tablet.this);
                final View videoCover = new View(EnterMuseumActivity_tablet.this);

                ViewGroup.LayoutParams params2 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                // The embed URL is the youtube string resource formatted with the video id;
                // JavaScript is enabled for the embedded player.
                String youtubeString = String.format(getString(R.string.youtube), detail.videos.get(i).vid);
                video.getSettings().setJavaScriptEnabled(true);
                video.setWebChromeClient(new WebChromeClient());
                video.loadUrl(youtubeString);

                video.setLayoutParams(params2);
                video.setVisibility(View.INVISIBLE);
                video.setWebViewClient(new WebViewClient()
                {
                    // Per-view flag: onReceivedError clears it, and onPageFinished then leaves the
                    // web view and tap cover hidden.
                    boolean noLoadError = true;

                    @Override
                    public void onPageFinished(WebView view, String url)
                    {
                        //Show the video only if no load error occurred
                        if (noLoadError)
                        {
                            video.setVisibility(View.VISIBLE);
                            videoCover.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
                    {
                        noLoadError = false;
                    }
                });

                layout.addView(video);

                // A 72 by 48 dp cover centred over the player catches taps and sends the video to
                // an external viewer instead of playing it inline.
                RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(FocalUtil.dpToPx(this, 72), FocalUtil.dpToPx(this, 48));
                params3.addRule(RelativeLayout.CENTER_IN_PARENT);
                videoCover.setLayoutParams(params3);
                final String vid = detail.videos.get(i).vid;
                videoCover.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        //GA
                        GAHandler.sharedInstance(EnterMuseumActivity_tablet.this).objectViewVideo(object.object_id, vid);
                        // ACTION_VIEW on a watch URL hands the video to whatever app handles it;
                        // force_fullscreen is an extra for that app.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + vid));
                        intent.putExtra("force_fullscreen", true);
                        startActivity(intent);
                    }
                });
                videoCover.setVisibility(View.INVISIBLE);
                layout.addView(videoCover);
                j++;
            }
        }


        // Puts the strip on the page the list cell's pager showed; the scrolls are posted so they
        // run after the new children are laid out.
        if (currentImage[detailIndex] == 0)
        {
            imageScrollView_d.post(new Runnable()
            {
                @Override
                public void run()
                {
                    imageScrollView_d.fullScroll(HorizontalScrollView.FOCUS_LEFT);
                }
            });
        }
        else if (currentImage[detailIndex] < object.images.size()+detail.videos.size() - 1)
        {
            imageScrollView_d.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Centres the page: page index times page width minus half the spare width.
                    // With a 340 px page, page 2 and a 700 px view: 680 - (700 - 340) / 2 = 500.
                    imageScrollView_d.scrollTo(FocalUtil.dpToPx(EnterMuseumActivity_tablet.this, IMAGE_WIDTH) * currentImage[detailIndex] - (imageScrollView_d.getWidth() - FocalUtil.dpToPx(EnterMuseumActivity_tablet.this, IMAGE_WIDTH)) / 2, 0);
                }
            });
        }
        else
        {
            // The last page is reached by scrolling fully right.
            imageScrollView_d.post(new Runnable()
            {
                @Override
                public void run()
                {
                    imageScrollView_d.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
                }
            });
        }

        //Init progressBar_d
        ProgressBar progressBar_d = (ProgressBar) findViewById(R.id.progressbar_d);
        //Init playButton_d
        ImageButton playButton_d = (ImageButton) findViewById(R.id.playButton_d);
        //Init timeTextView_d
        TextView timeTextView_d = (TextView) findViewById(R.id.timeTextView_d);

        //Init play track
        if (detail.audios == null || detail.audios.size() == 0)
        {
            // Play button and time are hidden for objects without audio in this language; the
            // progress bar keeps its visibility.
            playButton_d.setVisibility(View.INVISIBLE);
            timeTextView_d.setVisibility(View.INVISIBLE);
        }
        else
        {
            playButton_d.setVisibility(View.VISIBLE);
            timeTextView_d.setVisibility(View.VISIBLE);
        }
        //Set object name
        ((TextView) findViewById(R.id.objectNameTextView_d)).setText(detail.name);
        //Set descrption
        ((TextView) findViewById(R.id.objectDescription_d)).setText(Html.fromHtml(detail.description));

        //Play audio
        if (index == playingIndex && audioPlayer != null)
        {
            // The open object is the one loaded in the player, so progress and button show its
            // real state; otherwise they reset to 00.00 and not playing.
            updateAudioProgress();

            if (audioPlayer.isPlaying())
            {
                playButton_d.setSelected(true);
            }
            else
            {
                playButton_d.setSelected(false);
            }
        }
        else
        {
            progressBar_d.setProgress(0);
            timeTextView_d.setText("00.00");
            playButton_d.setSelected(false);
        }

        //Set next object button
        if (index == objects.size() - 1)
        {
            // The last object disables next, so nextObject never reads past the end.
            findViewById(R.id.next_object_d).setEnabled(false);
        }
        else
        {
            findViewById(R.id.next_object_d).setEnabled(true);
        }

        //Display description
        descriptionDimView.setVisibility(View.VISIBLE);

        // A stats request and a GAHandler event are sent on every open.
        reportObject(object.object_id, "view");
        //GA
        GAHandler.sharedInstance(this).objectDescription(object.object_id);
    }

    /**
     * Copies the strip's page back to the list cell's pager, scrolls the text to the top and hides
     * the overlay; public so the layout can call it, and view may be null.
     */
    public void closeDescription(View view)
    {
        HorizontalScrollView imageScrollView_d = (HorizontalScrollView) findViewById(R.id.imageScrollView_d);
        // Page from scroll offset, equal to ceil(scrollX / width): with width 340, scrollX 0 gives
        // 0, 340 gives 1 and 341 gives 2. This local hides the currentImage array field.
        int currentImage = (int) ((float) (imageScrollView_d.getScrollX() - 1) / FocalUtil.dpToPx(this, IMAGE_WIDTH) + 1);

        int firstListItemPosition = objectListView.getFirstVisiblePosition();
        int lastListItemPosition = firstListItemPosition + objectListView.getChildCount() - 1;

        // Only a cell on screen has a view to update; an off-screen cell is left as is.
        if (detailIndex >= firstListItemPosition && detailIndex <= lastListItemPosition)
        {

            RelativeLayout detailedCell = (RelativeLayout) objectListView.getChildAt(detailIndex - firstListItemPosition);
            ViewPager descriptionViewpager_d = (ViewPager) detailedCell.findViewById(R.id.imageViewPager);

            descriptionViewpager_d.setCurrentItem(currentImage);
        }

        ScrollView descriptionScrollView = (ScrollView) findViewById(R.id.descriptionScrollView);
        // The next opening starts at the top of the text.
        descriptionScrollView.smoothScrollTo(0, 0);

        descriptionDimView.setVisibility(View.INVISIBLE);
    }

    /**
     * Shared handler for the play button in each list cell and the one in the description. The
     * pressed button's selected state decides pause or play; the description button toggles
     * itself, while list buttons are updated inside play and pause.
     */
    public void playClick(View view)
    {
        RelativeLayout cell = (RelativeLayout) view.getParent();
        // Used only for list buttons; the description button uses detailIndex.
        int index = objectListView.getPositionForView(cell);

        ImageButton playButton = (ImageButton) view;
        ImageButton playButton_d = (ImageButton) findViewById(R.id.playButton_d);

        if (playButton.isSelected())
        {
            if (view == playButton_d)
            {
                playButton_d.setSelected(!playButton_d.isSelected());
                pause(detailIndex);
            }
            else
            {
                pause(index);
            }
        }
        else
        {
            if (view == playButton_d)
            {
                playButton_d.setSelected(!playButton_d.isSelected());
                play(detailIndex);
            }
            else
            {
                play(index);
            }
        }
    }

    /**
     * Pauses the loaded track and clears the visible cell's button; the player keeps its position,
     * so play on the same index resumes. audioPlayer must not be null here.
     */
    private void pause(int index)
    {
        int firstListItemPosition = objectListView.getFirstVisiblePosition();
        int lastListItemPosition = firstListItemPosition + objectListView.getChildCount() - 1;
        if (playingIndex >= firstListItemPosition && playingIndex <= lastListItemPosition)
        {
            RelativeLayout oldCell = (RelativeLayout) objectListView.getChildAt(playingIndex - firstListItemPosition);
            oldCell.findViewById(R.id.playButton).setSelected(false);
        }

        audioPlayer.pause();
        ((EnterMuseumAdapter) objectListView.getAdapter()).setPlaying(false);
    }

    /**
     * Plays object index: the same index with an existing player resumes, any other index replaces
     * the player, restarts the progress timer and reports the play. First the selected state moves
     * from the old cell to the new one, for cells on screen.
     */
    private void play(int index)
    {
        // An object without audio in this language (auto play's first object) has nothing to play.
        LangDetail detail = LocalizationSystem.getLanguage(this).equals("th") ? objects.get(index).languages.th : objects.get(index).languages.en;
        if (detail.audios == null || detail.audios.size() == 0)
        {
            return;
        }

        int firstListItemPosition = objectListView.getFirstVisiblePosition();
        int lastListItemPosition = firstListItemPosition + objectListView.getChildCount() - 1;

        if (playingIndex >= firstListItemPosition && playingIndex <= lastListItemPosition)
        {
            RelativeLayout oldCell = (RelativeLayout) objectListView.getChildAt(playingIndex - firstListItemPosition);
            oldCell.findViewById(R.id.playButton).setSelected(false);
        }
        if (index >= firstListItemPosition && index <= lastListItemPosition)
        {
            RelativeLayout newCell = (RelativeLayout) objectListView.getChildAt(index - firstListItemPosition);
            newCell.findViewById(R.id.playButton).setSelected(true);
        }

        // Resume path: the track, timer and completion listener from the earlier load stay in
        // place.
        if (audioPlayer != null && index == playingIndex)
        {
            audioPlayer.start();
        }
        else
        {
            // The old track is stopped if playing and released before the new player is built.
            if (audioPlayer != null && audioPlayer.isPlaying())
            {
                audioPlayer.stop();
            }
            if (audioPlayer != null)
            {
                audioPlayer.release();
            }

            audioPlayer = new MediaPlayer();

            Obj obj = objects.get(index);

            try
            {
                if(LocalizationSystem.getLanguage(this).equals("th"))
                {
                    // The first audio file of the language detail is used; FileHandler builds its
                    // path from object id and language.
                    String filepath = FileHandler.sharedInstance(EnterMuseumActivity_tablet.this).objectAudioPath(obj.object_id, "th", obj.languages.th.audios.get(0).filename);
                    audioPlayer.setDataSource(filepath);
                }
                else if(LocalizationSystem.getLanguage(this).equals("en"))
                {
                    String filepath = FileHandler.sharedInstance(EnterMuseumActivity_tablet.this).objectAudioPath(obj.object_id, "en", obj.languages.en.audios.get(0).filename);
                    audioPlayer.setDataSource(filepath);
                }

                // The previous track's timer stops with it. The timer thread does not touch views.
                // It posts to audioHandler so the update runs on the main thread.
                if (audioTimer != null)
                {
                    audioTimer.cancel();
                }
                // The first tick runs at once and then every 500 ms, matching the 500 ms steps of
                // the progress bar.
                audioTimer = new Timer();
                audioTimer.schedule(new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        audioHandler.post(audioRunnable);
                    }
                }, 0, 500);
                // Completion resets the views and frees the player through audioFinished.
                audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
                {
                    @Override
                    public void onCompletion(MediaPlayer mp)
                    {
                        audioFinished();
                    }
                });
                // prepare blocks until the local file is ready; an IOException from setDataSource
                // or prepare is printed and the rest of the try is skipped.
                audioPlayer.prepare();
                audioPlayer.start();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            playingIndex = index;
            ((EnterMuseumAdapter) objectListView.getAdapter()).setPlayingIndex(playingIndex);
            ((EnterMuseumAdapter) objectListView.getAdapter()).setPlaying(true);

            // The play is reported under the object's id to the stats endpoint and to GAHandler.
            reportObject(objects.get(playingIndex).object_id, "audio");
            //GA
            GAHandler.sharedInstance(this).objectAudio(objects.get(playingIndex).object_id);
        }
    }

    /**
     * One runnable reused by every timer tick.
     */
    final Runnable audioRunnable = new Runnable()
    {

        @Override
        public void run()
        {
            updateAudioProgress();
        }

    };

    /**
     * Writes the player's progress to the visible list cell and, when detailIndex names the same
     * object, to the description. With no player it cancels the timer and returns.
     */
    private void updateAudioProgress()
    {
        if (audioPlayer == null)
        {
            if (audioTimer != null)
            {
                audioTimer.cancel();
                audioTimer = null;
            }
            return;
        }

        // Progress and max are both in 500 ms steps: at 75,300 ms of a 180,000 ms track the bar
        // shows 150 of 360.
        int progress = (audioPlayer.getCurrentPosition() / 500);
        int max = (audioPlayer.getDuration() / 500);

        int firstListItemPosition = objectListView.getFirstVisiblePosition();
        int lastListItemPosition = firstListItemPosition + objectListView.getChildCount() - 1;
        if (playingIndex >= firstListItemPosition && playingIndex <= lastListItemPosition)
        {
            RelativeLayout playingCell = (RelativeLayout) objectListView.getChildAt(playingIndex - firstListItemPosition);
            ProgressBar bar = (ProgressBar) playingCell.findViewById(R.id.progressbar);
            bar.setMax(max);
            bar.setProgress(progress);

            TextView timeTextView = (TextView) playingCell.findViewById(R.id.timeTextView);
            // Minutes and seconds of the position, dot-separated: 75,300 ms shows 01.15.
            int min = (audioPlayer.getCurrentPosition() / 1000) / 60;
            int sec = (audioPlayer.getCurrentPosition() / 1000) % 60;
            timeTextView.setText(String.format("%02d.%02d", min, sec));
        }

        // Compared with detailIndex even when the overlay is hidden; the detail views are then
        // updated unseen.
        if (playingIndex == detailIndex)
        {
            ProgressBar bar = (ProgressBar) findViewById(R.id.progressbar_d);
            bar.setMax(max);
            bar.setProgress(progress);

            TextView timeTextView = (TextView) findViewById(R.id.timeTextView_d);
            int min = (audioPlayer.getCurrentPosition() / 1000) / 60;
            int sec = (audioPlayer.getCurrentPosition() / 1000) % 60;
            timeTextView.setText(String.format("%02d.%02d", min, sec));
        }
    }

    /**
     * Runs on track completion: resets the visible cell and the matching description to 00.00 and
     * not playing, then releases the player and stops the timer.
     */
    private void audioFinished()
    {
        int firstListItemPosition = objectListView.getFirstVisiblePosition();
        int lastListItemPosition = firstListItemPosition + objectListView.getChildCount() - 1;
        if (playingIndex >= firstListItemPosition && playingIndex <= lastListItemPosition)
        {
            RelativeLayout playingCell = (RelativeLayout) objectListView.getChildAt(playingIndex - firstListItemPosition);
            ((ProgressBar) playingCell.findViewById(R.id.progressbar)).setProgress(0);
            ((TextView) playingCell.findViewById(R.id.timeTextView)).setText("00.00");
            playingCell.findViewById(R.id.playButton).setSelected(false);
        }

        if (playingIndex == detailIndex)
        {
            ((ProgressBar) findViewById(R.id.progressbar_d)).setProgress(0);
            ((TextView) findViewById(R.id.timeTextView_d)).setText("00.00");
            findViewById(R.id.playButton_d).setSelected(false);
        }

        ((EnterMuseumAdapter) objectListView.getAdapter()).setPlaying(false);
        // With audioPlayer null, the next play of the same index builds a new player instead of
        // resuming.
        audioPlayer.release();
        audioPlayer = null;
        audioTimer.cancel();
    }

    //DESCRIPTION

    public void nextObject(View view)
    {
        // Scrolls the list to the next object first, then sets the current cell's pager to the
        // page stored in currentImage, if that cell is on screen, before opening the next
        // description.
        objectListView.setSelection(detailIndex + 1);

        int firstListItemPosition = objectListView.getFirstVisiblePosition();
        int lastListItemPosition = firstListItemPosition + objectListView.getChildCount() - 1;

        if (detailIndex >= firstListItemPosition && detailIndex <= lastListItemPosition)
        {
            RelativeLayout detailedCell = (RelativeLayout) objectListView.getChildAt(detailIndex - firstListItemPosition);
            ViewPager imageViewPager_d = (ViewPager) detailedCell.findViewById(R.id.imageViewPager);

            imageViewPager_d.setCurrentItem(currentImage[detailIndex]);
        }

        // detailIndex + 1 is in range because the next button is disabled on the last object.
        showDescription(detailIndex + 1);
    }

    /**
     * Opens the image viewer for one object at image imageNumber, passing the object itself as an
     * extra.
     */
    private void showImage(int objIndex, int imageNumber)
    {
        Intent intent = new Intent(this, ImageViewActivity.class);
        intent.putExtra("object", objects.get(objIndex));
        intent.putExtra("imageNumber", imageNumber);
        this.startActivity(intent);
    }

    /**
     * Disconnects from the beacon service; ranging was stopped in onPause.
     */
    @Override
    protected void onDestroy()
    {
        beaconManager.disconnect();
        super.onDestroy();
    }
}
