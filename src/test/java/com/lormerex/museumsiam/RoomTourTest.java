/*
 * Parameterized Robolectric tests of the room screen, reached by downloading content through home
 * and pressing its enter button, run on a phone and on a tablet in both orientations. The static
 * home and room controllers and the entered intent are set by enter(), reenter() and open(), read
 * by the static helpers and by MapTest, and destroyed and cleared in end() after each test.
 * enter() must run first, because reenter() and open() use home. The remaining helpers click and
 * idle the main looper, read list rows and image resources, fetch stats from the stub server, scan
 * recorded analytics hits and deliver a ranged beacon, and the tests below use them to check
 * rooms, the overlay, audio, auto play, scrolling and videos.
 */
package com.lormerex.museumsiam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.estimote.sdk.Beacon;
import com.estimote.sdk.BeaconManager;
import com.lormerex.museumsiam.Handler.FileHandler;
import com.lormerex.museumsiam.Handler.GAHandler;
import com.lormerex.museumsiam.Phone.Activity.HomeActivity;
import com.lormerex.museumsiam.Phone.Activity.ImageViewActivity;
import com.lormerex.museumsiam.SupportingFiles.FocalScrollView;
import com.lormerex.museumsiam.SupportingFiles.ListScrollDistanceCalculator;
import com.lormerex.museumsiam.Tablet.EnterMuseumActivity_tablet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/** The room screen as home's enter button opens it, on a phone and a tablet in both orientations. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RoomTourTest {
    /**
     * One run per qualifier string: a 360 dp phone, and an 800 dp tablet in portrait and in
     * landscape.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> configs() {
        return Arrays.asList(new Object[][] {{"en-w360dp-h640dp-port"},
                {"en-sw800dp-w800dp-h1280dp-port"}, {"en-sw800dp-w800dp-h1280dp-land"}});
    }

    private final String qualifiers;
    /**
     * Static so the static helpers and MapTest share them; enter() and open() set them and end()
     * clears them.
     */
    static ActivityController<HomeActivity> home;
    static ActivityController<EnterMuseumActivity_tablet> room;
    /**
     * The intent home started for the room screen, kept so a result can be matched to it and so
     * tests can reopen the room with extra values.
     */
    static Intent entered;

    public RoomTourTest(String qualifiers) {
        this.qualifiers = qualifiers;
    }

    @Before
    public void configure() {
        // Applied before any activity of the test is built, so every screen is created with this
        // run's qualifiers.
        RuntimeEnvironment.setQualifiers(qualifiers);
        // The shadow Bluetooth adapter reports itself as enabled to any code that checks it.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** Ends the activities, so their beacon managers disconnect. */
    @After
    public void end() {
        // The room is ended before home, and destroy() skips a null controller and one whose
        // activity is already destroyed.
        for (ActivityController<?> c : Arrays.asList(room, home)) {
            destroy(c);
        }
        room = null;
        home = null;
    }

    static void destroy(ActivityController<?> c) {
        // Goes through pause, stop and destroy in lifecycle order.
        if (c != null && !c.get().isDestroyed()) c.pause().stop().destroy();
    }

    /** Downloads the content through home, then opens the room screen with home's enter button. */
    static EnterMuseumActivity_tablet enter() throws Exception {
        home = TestSupport.homeWithContent();
        return reenter();
    }

    static EnterMuseumActivity_tablet reenter() throws Exception {
        // The enter button starts the room screen for result; the popped intent is kept in
        // entered.
        home.get().findViewById(R.id.enterMuseumButton).performClick();
        entered = startedFrom(home.get(), EnterMuseumActivity_tablet.class);
        return open(entered);
    }

    /** The room screen for an intent home made; the host knows each audio file's duration (1.5 s). */
    static EnterMuseumActivity_tablet open(Intent intent) throws Exception {
        // Only one room screen lives at a time, and home is paused as it would be when covered.
        destroy(room);
        home.pause();
        // Registers a 1500 ms duration with ShadowMediaPlayer for every audio file under each
        // object's "th" and "en" folders, so players on those paths report that duration.
        // listFiles returns null for a missing language folder, which is treated as empty.
        for (File object : new File(FileHandler.sharedInstance(home.get()).path("objects")).listFiles()) {
            for (String lang : new String[] {"th", "en"}) {
                File[] audios = new File(object, lang).listFiles();
                for (File audio : audios == null ? new File[0] : audios) {
                    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.getPath()),
                            new ShadowMediaPlayer.MediaInfo(1500, 0));
                }
            }
        }
        room = Robolectric.buildActivity(EnterMuseumActivity_tablet.class, intent).setup();
        // Runs 100 ms of looper time so work posted during startup has run before the screen is
        // returned.
        TestSupport.idleFor(100);
        return room.get();
    }

    /**
     * Pops activities started for result until one targets the given class; any started before it
     * are discarded.
     */
    static Intent startedFrom(Activity activity, Class<?> target) {
        Intent intent;
        do {
            intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        } while (!intent.getComponent().getClassName().equals(target.getName()));
        return intent;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Idles without advancing the clock, so work the click posted runs, but delayed work does
        // not.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles first so the list has laid out its rows. getChildAt is indexed from the first visible
     * row, so the position is shifted by it; the result is null for a row that is not laid out.
     */
    static View row(Activity a, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = a.findViewById(R.id.objectListView);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** The resource an image view shows. */
    static int image(Activity a, int id) {
        // Returns the resource id the image view's current drawable was created from.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Whether the first object's play button shows it playing. */
    static boolean playing(Activity a) {
        return row(a, 0).findViewById(R.id.playButton).isSelected();
    }

    static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static int stat(String type, String id) throws Exception {
        TestSupport.startServer();
        // The server is started first, because this helper can be the first thing a test calls.
        // Counts are read as in EventTest: an absent type or id gives 0.
        try (InputStream in = new URL(TestSupport.URL_BASE + "stats").openStream()) {
            JSONObject counts = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("counts");
            return counts.has(type) ? counts.getJSONObject(type).optInt(id) : 0;
        }
    }

    static boolean hit(String action, String label) {
        // "&ea" and "&el" are the Google Analytics hit keys for event action and event label; true
        // when any recorded hit has both the given action and the given label.
        for (Map<String, String> hit : GAHandler.t.hits) {
            if (action.equals(hit.get("&ea")) && label.equals(hit.get("&el"))) return true;
        }
        return false;
    }

    /** The room screen has finished with RESULT_OK and delayTrigger for home. */
    static Intent assertReturnsHome(EnterMuseumActivity_tablet a) {
        // Finishing with RESULT_OK and delayTrigger true is how the room screen tells home to
        // delay its beacon prompts.
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("delayTrigger", false));
        return shadowOf(a).getResultIntent();
    }

    /** A NEAR beacon of a room is ranged: whether the screen prompts for it. */
    static boolean beaconPrompt(Activity screen, int major) {
        // Delivers one ranged beacon with this major, minor 1 and the fixed UUID. A prompt counts
        // only when a showing dialog's base context is the given screen, because a dialog's
        // context wraps the activity that owns it.
        BeaconManager.deliver(Collections.singletonList(new Beacon(
                "B9407F30-F5F8-466E-AFF9-25556B57FE6D", major, 1, -59, -59)));
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && ((ContextWrapper) dialog.getContext()).getBaseContext() == screen) return true;
        }
        return false;
    }

    @Test
    public void roomScreenShowsRoomObjectsAndPagers() throws Exception {
        // Read before entering, because entering the first room records a view of room 101.
        int views = stat("VIEW_ROOM", "101");
        EnterMuseumActivity_tablet a = enter();

        assertEquals("Hall of Beginnings", text(a, R.id.roomNameTextView));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.roomNoTextView).getVisibility());
        // The room logo is decoded to a bitmap 240 px wide.
        assertEquals(240, ((BitmapDrawable) ((ImageView) a.findViewById(R.id.roomLogoImageView)).getDrawable()).getBitmap().getWidth());
        ListView list = a.findViewById(R.id.objectListView);
        assertEquals(2, list.getAdapter().getCount());
        View first = row(a, 0);
        assertEquals("Clay Pot", ((TextView) first.findViewById(R.id.objectNameTextView)).getText().toString());
        ViewPager pager = first.findViewById(R.id.imageViewPager);
        assertEquals(2, pager.getAdapter().getCount());
        // The page control is visible because Clay Pot has two images.
        assertEquals(View.VISIBLE, first.findViewById(R.id.imagePageControl).getVisibility());
        final ImageView page = (ImageView) ((ViewGroup) pager.getChildAt(0)).findViewById(R.id.image);
        // Waits until the first page's image has been replaced by the loaded picture, so it no
        // longer shows the default placeholder.
        TestSupport.idleUntil(() -> shadowOf(page.getDrawable()).getCreatedFromResId() != R.drawable.default_image);
        TestSupport.idleUntil(() -> stat("VIEW_ROOM", "101") > views);

        // A page change is remembered for that object only, and a row bound again shows it.
        pager.setCurrentItem(1);
        // getView builds fresh rows: object 0 comes back on page 1, and object 1 is still on page
        // 0.
        assertEquals(1, ((ViewPager) list.getAdapter().getView(0, null, list).findViewById(R.id.imageViewPager)).getCurrentItem());
        assertEquals(0, ((ViewPager) list.getAdapter().getView(1, null, list).findViewById(R.id.imageViewPager)).getCurrentItem());

        // The name follows the language chosen on home.
        click(a, R.id.homeButton);
        home.resume();
        // Home's Thai button switches the language; reentering then shows the room name in Thai.
        click(home.get(), R.id.thButton);
        assertEquals("ห้องจุดเริ่มต้น", text(reenter(), R.id.roomNameTextView));
    }

    @Test
    public void roomChangeAndReturnHome() throws Exception {
        EnterMuseumActivity_tablet a = enter();
        click(a, R.id.nextRoomButton);
        assertEquals("Hall of Crafts", text(a, R.id.roomNameTextView));
        // The room number label appears from the second room on; in the first room it is
        // INVISIBLE.
        assertEquals("1", text(a, R.id.roomNoTextView));
        assertEquals(View.VISIBLE, a.findViewById(R.id.previousRoomButton).getVisibility());
        assertEquals("Hand Loom", ((TextView) row(a, 0).findViewById(R.id.objectNameTextView)).getText().toString());
        click(a, R.id.nextRoomButton);
        assertEquals("Hall of Today", text(a, R.id.roomNameTextView));
        // Hall of Today has three objects.
        assertEquals(3, ((ListView) a.findViewById(R.id.objectListView)).getAdapter().getCount());
        click(a, R.id.previousRoomButton);
        assertEquals("Hall of Crafts", text(a, R.id.roomNameTextView));
        // Back on the last room, where the finish button replaces next.
        click(a, R.id.nextRoomButton);
        click(a, R.id.finishButton);
        Intent result = assertReturnsHome(a);

        // Home keeps beacon prompts quiet for 5 s.
        destroy(room);
        shadowOf(home.get()).receiveResult(entered, Activity.RESULT_OK, result);
        home.resume();
        TestSupport.idleFor(100);
        // A beacon with major 1002 gives no prompt until the 5000 ms quiet period has passed.
        assertFalse(beaconPrompt(home.get(), 1002));
        advance(5000);
        assertTrue(beaconPrompt(home.get(), 1002));
    }

    @Test
    public void roomBounds() throws Exception {
        EnterMuseumActivity_tablet a = enter();
        // In the first room, previous, the navbar circle and finish are hidden, while next is
        // shown.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.previousRoomButton).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.navbar_circle).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.nextRoomButton).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.finishButton).getVisibility());

        // Entering at the last room (as a beacon on home does) offers finish, not next.
        click(a, R.id.homeButton);
        home.resume();
        // The newRoom extra 2 opens the room screen at room index 2, the last of the three.
        Intent last = new Intent(home.get(), EnterMuseumActivity_tablet.class).putExtra("newRoom", 2);
        a = open(last);
        assertEquals("Hall of Today", text(a, R.id.roomNameTextView));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.nextRoomButton).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.finishButton).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.previousRoomButton).getVisibility());
        // Two steps back reach the first room, where the controls return to the first room's
        // state.
        click(a, R.id.previousRoomButton);
        click(a, R.id.previousRoomButton);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.previousRoomButton).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.roomNoTextView).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.nextRoomButton).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.finishButton).getVisibility());
    }

    @Test
    public void descriptionAndImageView() throws Exception {
        EnterMuseumActivity_tablet a = enter();
        // Read before the tap, so the wait below needs only one more view of object 1011.
        int views = stat("VIEW_OBJECT", "1011");
        ViewPager pager = row(a, 0).findViewById(R.id.imageViewPager);
        // Tapping an image page of the first row opens the description overlay for that object.
        pager.getChildAt(0).findViewById(R.id.image).performClick();

        assertEquals(View.VISIBLE, a.findViewById(R.id.descriptionDimView).getVisibility());
        assertEquals("Clay Pot", text(a, R.id.objectNameTextView_d));
        assertTrue(text(a, R.id.objectDescription_d).length() > 0);
        // The overlay's strip holds one view for each of Clay Pot's two images.
        assertEquals(2, ((ViewGroup) a.findViewById(R.id.imageLayout_d)).getChildCount());
        assertEquals(View.VISIBLE, a.findViewById(R.id.playButton_d).getVisibility());
        assertTrue(hit("view_description", "1011"));
        TestSupport.idleUntil(() -> stat("VIEW_OBJECT", "1011") > views);

        click(a, R.id.next_object_d);
        assertEquals("Bronze Drum", text(a, R.id.objectNameTextView_d));
        assertEquals(3, ((ViewGroup) a.findViewById(R.id.imageLayout_d)).getChildCount());
        // The room has only two objects, so next is disabled on the second one.
        assertFalse(a.findViewById(R.id.next_object_d).isEnabled());

        ((ViewGroup) a.findViewById(R.id.imageLayout_d)).getChildAt(1).performClick();
        Intent image = shadowOf(a).getNextStartedActivity();
        assertEquals(ImageViewActivity.class.getName(), image.getComponent().getClassName());
        ImageViewActivity viewer = Robolectric.buildActivity(ImageViewActivity.class, image).setup().get();
        Object view = viewer.findViewById(R.id.imageView);
        assertTrue(ReflectionHelpers.getField(view, "uri").toString().endsWith("objects/1012/1012_2.png"));
        // The viewer allows zooming up to 6x.
        assertEquals(6f, ((com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView) view).getMaxScale(), 0);
        // The image hit's label joins the object id and the image name with an underscore.
        assertTrue(hit("view_image", "1012_1012_2"));
        ((ViewGroup) viewer.findViewById(R.id.imageView).getParent()).getChildAt(1).performClick();
        assertTrue(viewer.isFinishing());

        click(a, R.id.closeButton_d);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.descriptionDimView).getVisibility());
        ListView list = a.findViewById(R.id.objectListView);
        // A row tap opens the overlay for that row's object.
        list.performItemClick(row(a, 1), 1, 1);
        assertEquals("Bronze Drum", text(a, R.id.objectNameTextView_d));
    }

    @Test
    public void audioGuide() throws Exception {
        EnterMuseumActivity_tablet a = enter();
        View first = row(a, 0);
        View play = first.findViewById(R.id.playButton);
        // Another object's track stops the progress timer of the one before.
        row(a, 1).findViewById(R.id.playButton).performClick();
        // The progress timer of object 2's playback, read from the activity's private field.
        Timer before = ReflectionHelpers.getField(a, "audioTimer");
        play.performClick();
        // java.util.Timer.schedule throws IllegalStateException once a timer has been cancelled,
        // so this proves starting object 1 cancelled object 2's timer.
        assertThrows(IllegalStateException.class, () -> before.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 0));
        assertTrue(play.isSelected());
        assertTrue(hit("play_audio", "1011"));
        // After 1000 ms of a 1500 ms track, the bar is expected to move in half-second steps: max
        // 1500 / 500 = 3 and progress 1000 / 500 = 2.
        advance(1000);
        TestSupport.idleUntil(() -> "00.01".equals(((TextView) first.findViewById(R.id.timeTextView)).getText().toString()));
        ProgressBar bar = first.findViewById(R.id.progressbar);
        assertEquals(3, bar.getMax());
        assertEquals(2, bar.getProgress());
        // A second tap pauses playback.
        play.performClick();
        assertFalse(play.isSelected());

        // The overlay of the playing object shows the paused track and resumes it.
        ((ListView) a.findViewById(R.id.objectListView)).performItemClick(first, 0, 0);
        View overlayPlay = a.findViewById(R.id.playButton_d);
        assertFalse(overlayPlay.isSelected());
        assertEquals(2, ((ProgressBar) a.findViewById(R.id.progressbar_d)).getProgress());
        overlayPlay.performClick();
        assertTrue(overlayPlay.isSelected());
        assertTrue(play.isSelected());
        // A further 1000 ms passes the 500 ms left on the track, so completion resets both
        // buttons, both times and the progress.
        advance(1000);
        assertFalse(overlayPlay.isSelected());
        assertFalse(play.isSelected());
        assertEquals("00.00", text(a, R.id.timeTextView_d));
        assertEquals(0, ((ProgressBar) a.findViewById(R.id.progressbar_d)).getProgress());
        assertEquals("00.00", ((TextView) first.findViewById(R.id.timeTextView)).getText().toString());

        // Auto play from the menu: the next room starts its first object's audio.
        click(a, R.id.closeButton_d);
        click(a, R.id.menuButton);
        advance(700);
        click(a, R.id.autoPlayButton);
        // The _1 icon marks auto play as on, and the choice is stored in the "AutoPlay" preference
        // as "YES".
        assertEquals(R.drawable.entermuseum_auto_1_ipad, image(a, R.id.autoPlayButton));
        assertEquals("YES", TestSupport.preference(a, "AutoPlay"));
        click(a, R.id.nextRoomButton);
        assertTrue(hit("play_audio", "1021"));
        assertTrue(playing(a));

        // A room whose first object has no audio plays nothing.
        Path next = new File(FileHandler.sharedInstance(a).path("rooms/103.json")).toPath();
        JSONObject json = new JSONObject(new String(Files.readAllBytes(next), StandardCharsets.UTF_8));
        JSONArray objects = json.getJSONArray("objects");
        JSONObject audioFirst = objects.getJSONObject(0);
        objects.put(0, objects.get(1)).put(1, audioFirst);
        Files.write(next, json.toString().getBytes(StandardCharsets.UTF_8));
        click(a, R.id.nextRoomButton);
        assertEquals("Street Food Cart", ((TextView) row(a, 0).findViewById(R.id.objectNameTextView)).getText().toString());
        assertFalse(playing(a));

        // Back also finishes with RESULT_OK and delayTrigger for home.
        a.onBackPressed();
        assertReturnsHome(a);
    }

    @Test
    public void autoPlayStateAndPreference() throws Exception {
        EnterMuseumActivity_tablet a = enter();
        // Auto play starts off: the _2 icon is shown and the preference is "NO".
        assertEquals(R.drawable.entermuseum_auto_2_ipad, image(a, R.id.autoPlayButton));
        assertEquals("NO", TestSupport.preference(a, "AutoPlay"));
        assertFalse(playing(a));
        // Two toggles bring auto play back to off; the third, before going home, leaves it on.
        click(a, R.id.autoPlayButton);
        click(a, R.id.autoPlayButton);
        assertEquals(R.drawable.entermuseum_auto_2_ipad, image(a, R.id.autoPlayButton));
        assertEquals("NO", TestSupport.preference(a, "AutoPlay"));
        click(a, R.id.autoPlayButton);
        click(a, R.id.homeButton);

        // Kept on: entering a room plays its first object.
        home.resume();
        a = reenter();
        assertEquals(R.drawable.entermuseum_auto_1_ipad, image(a, R.id.autoPlayButton));
        assertTrue(playing(a));
        click(a, R.id.autoPlayButton);
        assertEquals("NO", TestSupport.preference(a, "AutoPlay"));
        click(a, R.id.homeButton);

        // Off, but asked to play (home's beacon "play audio").
        home.resume();
        // The playAudio extra makes the screen play its first object even with auto play off.
        a = open(new Intent(entered).putExtra("playAudio", true));
        assertTrue(playing(a));
    }

    @Test
    public void scrollDistanceFromFirstVisibleRow() {
        Context context = RuntimeEnvironment.getApplication();
        ListView list = new ListView(context);
        // The 20 null strings only set the item count; every row is a 300x100 view.
        list.setAdapter(new ArrayAdapter<String>(context, 0, new String[20]) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = new View(context);
                row.setLayoutParams(new AbsListView.LayoutParams(300, 100));
                return row;
            }
        });
        // With 4 px dividers each row starts 104 px below the one before; the list shows 300 px.
        list.setDividerHeight(4);
        list.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 300, 300);
        final List<String> seen = new ArrayList<>();
        ListScrollDistanceCalculator calculator = new ListScrollDistanceCalculator();
        calculator.setScrollDistanceListener(new ListScrollDistanceCalculator.ScrollDistanceListener() {
            @Override
            public void onScrollDistanceChanged(int delta, int totalDelta) {
                seen.add(delta + "/" + totalDelta);
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                seen.add("state " + scrollState);
            }
        });
        list.setOnScrollListener(calculator);
        // Deltas are reported with the opposite sign of the scroll, and the total is their running
        // sum: -50, then -50 - 260 = -310, then -310 + 100 = -210. The 260 px scroll carries past
        // whole rows, so the first visible row changes during it.
        list.scrollListBy(50);
        list.scrollListBy(260);
        list.scrollListBy(-100);
        // A direct idle-state call is passed on to the listener as "state 0".
        calculator.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertEquals(Arrays.asList("-50/-50", "-260/-310", "100/-210", "state 0"), seen);
    }

    @Test
    public void scrollViewReportsOnceWhenScrollingStops() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        FocalScrollView scroll = new FocalScrollView(screen);
        View content = new View(screen);
        // 2000 px of content in a 300 px view gives the scroll view room to scroll.
        content.setMinimumHeight(2000);
        scroll.addView(content);
        screen.setContentView(scroll);
        scroll.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        scroll.layout(0, 0, 300, 300);
        final int[] stops = {0};
        scroll.setScrollDistanceListener(new FocalScrollView.ScrollViewListener() {
            @Override
            public void onScrollChanged(int l, int t, int oldl, int oldt) {
            }

            @Override
            public void onScrollStopped() {
                stops[0]++;
            }
        });
        // Scrolls 50 ms apart keep it moving, so no stop is reported yet.
        scroll.scrollTo(0, 100);
        advance(50);
        scroll.scrollTo(0, 200);
        advance(50);
        assertEquals(0, stops[0]);
        // After 500 ms without a scroll, exactly one stop has been reported.
        advance(500);
        assertEquals(1, stops[0]);
    }

    @Test
    public void objectVideos() throws Exception {
        EnterMuseumActivity_tablet a = enter();
        // The second room's first object has two images plus a video.
        click(a, R.id.nextRoomButton);
        // The URL the video page should load, built from the R.string.youtube format and the video
        // id.
        String url = String.format(a.getString(R.string.youtube), "Qw7tLm2xK9a");
        ViewPager pager = row(a, 0).findViewById(R.id.imageViewPager);
        assertEquals(3, pager.getAdapter().getCount());
        // Jumps to the third page without smooth scrolling, so it is created at once.
        pager.setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        WebView video = null;
        // The pager's children are not in page order, so the video page is found by the URL its
        // WebView last loaded.
        for (int i = 0; i < pager.getChildCount(); i++) {
            WebView web = pager.getChildAt(i).findViewById(R.id.webView);
            if (url.equals(shadowOf(web).getLastLoadedUrl())) video = web;
        }
        assertVideoOpens(a, video, ((View) video.getParent()).findViewById(R.id.webViewCover));

        // The description's strip has the video after the images.
        ((ListView) a.findViewById(R.id.objectListView)).performItemClick(row(a, 0), 0, 0);
        // In the overlay strip the video's slot comes after the two images; within that slot,
        // child 1 is the WebView and child 2 its cover.
        ViewGroup slot = (ViewGroup) ((ViewGroup) a.findViewById(R.id.imageLayout_d)).getChildAt(2);
        video = (WebView) slot.getChildAt(1);
        assertEquals(url, shadowOf(video).getLastLoadedUrl());
        assertVideoOpens(a, video, slot.getChildAt(2));
    }

    /** Once the page has loaded, a tap on the cover opens the video and is recorded. */
    static void assertVideoOpens(Activity a, WebView video, View cover) {
        // Clears the recorded hits, so the check below reflects only this tap.
        GAHandler.t.hits.clear();
        // Calls the WebView client's onPageFinished directly, as if the video page had finished
        // loading.
        shadowOf(video).getWebViewClient().onPageFinished(video, shadowOf(video).getLastLoadedUrl());
        assertEquals(View.VISIBLE, cover.getVisibility());
        cover.performClick();
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The cover starts ACTION_VIEW for the video's watch URL, and the hit's label joins the
        // object id and the video id.
        assertEquals("http://www.youtube.com/watch?v=Qw7tLm2xK9a", intent.getDataString());
        assertTrue(hit("view_video", "1021_Qw7tLm2xK9a"));
    }
}
