/*
 * Tests the beacon prompts on the home and room screens, and the Bluetooth checks that decide
 * whether ranging starts. Beacon scans are pushed in by hand through BeaconManager.deliver: the
 * tests expect false back when no screen is ranging, and true once a screen with content is in
 * front and ranging. Each screen is passed through shown, which records it so pauseScreens can
 * stop its ranging after the test, and which runs any pending main-looper work. Prompts are
 * reached through the latest dialog, and rooms entered from home are read from the next
 * started-for-result intent. The timed cases idle the looper to check the five-second quiet period
 * that follows a closed or rejected prompt.
 */
package com.lormerex.museumsiam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.estimote.sdk.Beacon;
import com.estimote.sdk.BeaconManager;
import com.lormerex.museumsiam.Handler.FileHandler;
import com.lormerex.museumsiam.Phone.Activity.HomeActivity;
import com.lormerex.museumsiam.Tablet.EnterMuseumActivity_tablet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Beacon prompts on the home and room screens, and the Bluetooth checks that start ranging. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en")
public class BeaconTest {
    /**
     * The region id that scans must carry; the lower-case scan at 385 shows the match ignores
     * case, and the scan at 442 shows that a different id is ignored.
     */
    private static final String UUID = "B9407F30-F5F8-466E-AFF9-25556B57FE6D";
    /**
     * The leading "+" adds the tablet qualifiers to the class-level English qualifier instead of
     * replacing it.
     */
    private static final String TABLET = "+sw800dp-w800dp-h1280dp-port";
    private final List<ActivityController<?>> shown = new ArrayList<>();

    /** Screens left in front would keep ranging into the next test's scans. */
    @After
    public void pauseScreens() {
        for (ActivityController<?> screen : shown) {
            screen.pause();
        }
    }

    private static boolean scan(String uuid, int major, int minor, int rssi) {
        // Each scan holds a single beacon with a fixed measured power of -59 and the given signal
        // strength.
        return BeaconManager.deliver(Collections.singletonList(new Beacon(uuid, major, minor, -59, rssi)));
    }

    private static boolean near(int major) {
        // A signal of -55 is strong enough to count as near, whereas the scans at 440 and 441 show
        // that -75 and 0 never raise a prompt.
        return scan(UUID, major, 1, -55);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static Dialog latest() {
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private <T extends Activity> ActivityController<T> shown(ActivityController<T> screen) {
        shown.add(screen);
        // idle(0) runs the main-looper work that is already due, such as starting ranging, without
        // moving the clock forward.
        idle(0);
        return screen;
    }

    /** Home with content, Bluetooth switched on and ranging started by a pause and resume. */
    private ActivityController<HomeActivity> home() throws Exception {
        ActivityController<HomeActivity> home = TestSupport.homeWithContent();
        // Bluetooth is switched on only after the screen was first set up, so ranging starts only
        // on the resume that follows the pause.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        return shown(home.pause().resume());
    }

    /** The room screen as home opens it, with content; with auto play each first audio lasts 1.5 s. */
    private ActivityController<EnterMuseumActivity_tablet> room(int index, boolean autoPlay) throws Exception {
        HomeActivity home = TestSupport.homeWithContent().pause().get();
        if (autoPlay) {
            // Turns on auto play, and gives each room's first object audio a fixed length of 1500
            // ms so playback can end within a test.
            home.getSharedPreferences("defaultPreference", 0).edit().putString("AutoPlay", "YES").commit();
            for (String object : new String[] {"1011", "1021"}) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio(home, object)), new ShadowMediaPlayer.MediaInfo(1500, 0));
            }
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // playAudio is false, so the room opens silently and any audio heard later comes from
        // beacon-driven room changes.
        Intent intent = new Intent().putExtra("newRoom", index).putExtra("playAudio", false);
        return shown(Robolectric.buildActivity(EnterMuseumActivity_tablet.class, intent).setup());
    }

    private static String audio(Activity screen, String object) {
        return FileHandler.sharedInstance(screen).objectAudioPath(object, "en", object + "_en.mp3");
    }

    private static Intent entered(HomeActivity home, boolean audio, int index) {
        // Only activities started for a result are read here, and reading one removes it from the
        // queue.
        ShadowActivity.IntentForResult next = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(EnterMuseumActivity_tablet.class.getName(), next.intent.getComponent().getClassName());
        assertEquals(index, next.intent.getIntExtra("newRoom", -1));
        // The default is the opposite of the expected value, so a missing playAudio extra makes
        // this check fail.
        assertEquals(audio, next.intent.getBooleanExtra("playAudio", !audio));
        return next.intent;
    }

    @Test
    public void homePromptShowsTheRoomAndChangeRoomEntersIt() throws Exception {
        HomeActivity home = home().get();

        // Major 1002 belongs to the second room, index 1 in the intent, just as 1001 and 1003 lead
        // to indexes 0 and 2 below.
        assertTrue(scan(UUID.toLowerCase(), 1002, 1, -55));
        Dialog prompt = latest();
        assertTrue(prompt.isShowing());
        assertEquals("Hall of Crafts", text(prompt, R.id.roomName));
        near(1003); // while the prompt waits, another room's beacon changes nothing
        // While a prompt is showing, a different room's beacon does not create a second dialog.
        assertSame(prompt, latest());
        String logo = FileHandler.sharedInstance(home).roomImagePath("102", "logo_phone.png");
        // The prompt image is compared pixel by pixel against the room's phone logo decoded
        // straight from storage.
        assertTrue(((BitmapDrawable) ((ImageView) prompt.findViewById(R.id.popupImage)).getDrawable())
                .getBitmap().sameAs(BitmapFactory.decodeFile(logo)));

        prompt.findViewById(R.id.changeRoomButton).performClick();
        entered(home, false, 1);
    }

    @Test
    @Config(qualifiers = TABLET)
    public void homePromptClosedStaysAwayFiveSecondsThenPlayAudioEnters() throws Exception {
        HomeActivity home = home().get();
        near(1003);
        Dialog prompt = latest();
        // Closing the prompt starts the quiet period: a scan at 4900 ms still leaves the same
        // dialog as the latest, and at 5000 ms a new prompt appears.
        prompt.findViewById(R.id.popupCloseButton).performClick();
        assertFalse(prompt.isShowing());

        idle(4900);
        near(1003);
        assertSame(prompt, latest());
        idle(100);
        near(1003);
        assertNotSame(prompt, latest());
        assertEquals("Hall of Today", text(latest(), R.id.roomName));

        latest().findViewById(R.id.playAudioButton).performClick();
        entered(home, true, 2);
    }

    @Test
    @Config(qualifiers = TABLET)
    public void homeWithAutoPlayEntersAtOnceWithAudio() throws Exception {
        ActivityController<HomeActivity> home = TestSupport.homeWithContent();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        home.get().getSharedPreferences("defaultPreference", 0).edit().putString("AutoPlay", "YES").commit();
        shown(home.pause().resume());

        // With auto play on, home shows no prompt at all and enters room index 1 directly with
        // audio.
        near(1002);
        assertNull(latest());
        entered(home.get(), true, 1);
    }

    @Test
    public void homeIgnoresFarOrForeignBeaconsAndBeaconsWithoutContentUpdatingOrInTheBackground() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // A home screen without content is not ranging even with Bluetooth on, so the scan is
        // refused.
        shown(Robolectric.buildActivity(HomeActivity.class).setup());
        assertFalse(near(1001));

        ActivityController<HomeActivity> home = home();
        // These scans are all accepted yet prompt nothing: a weak or zero signal, a foreign region
        // id, a beacon with a different minor, and a major that no room has.
        assertTrue(scan(UUID, 1001, 1, -75));
        assertTrue(scan(UUID, 1001, 1, 0));
        assertFalse(scan("B9407F30-F5F8-466E-AFF9-25556B57FE6E", 1001, 1, -55));
        assertTrue(scan(UUID, 1001, 2, -55));
        assertTrue(near(1009)); // no room has this beacon
        assertNull(latest());

        // Once home is paused, it stops ranging and the scan is refused.
        home.pause();
        assertFalse(near(1001));

        // Storing an older update stamp makes the resume find newer content and open the update
        // dialog.
        home.get().getSharedPreferences("defaultPreference", 0).edit().putString("last_update", "2026-01-01 00:00:00").commit();
        home.resume();
        TestSupport.idleUntil(() -> latest() != null);
        Dialog update = latest();
        // Neither the open update dialog nor the download that "now" starts is replaced by a
        // beacon prompt.
        near(1001);
        assertSame(update, latest());
        update.findViewById(R.id.nowButton).performClick();
        assertFalse(update.isShowing());
        near(1001);
        assertSame(update, latest());
        // Waits for the download to finish, so the work it started does not run on into the next
        // test.
        TestSupport.idleUntil(() -> "2026-06-01 00:00:00".equals(TestSupport.preference(home.get(), "last_update")));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void roomScreenPromptsOnlyForLaterRoomsAndHomeLeavesTheQuietFlag() throws Exception {
        // The room screen is opened at index 1, which is major 1002.
        ActivityController<EnterMuseumActivity_tablet> room = room(1, false);
        // Beacons of the current room and of an earlier room are accepted but prompt nothing; only
        // a later room prompts.
        assertTrue(near(1001));
        assertTrue(near(1002));
        assertNull(latest());

        near(1003);
        assertEquals("Hall of Today", text(latest(), R.id.roomName));
        assertTrue(near(1002));
        assertTrue(near(1009)); // no room has this beacon
        // Changing room on the room screen updates its own title in place instead of starting
        // another screen.
        latest().findViewById(R.id.changeRoomButton).performClick();
        assertEquals("Hall of Today", ((TextView) room.get().findViewById(R.id.roomNameTextView)).getText().toString());

        room.get().findViewById(R.id.homeButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(room.get()).getResultCode());
        // Leaving by the home button returns OK with delayTrigger set, so home can hold back its
        // next prompt.
        assertTrue(shadowOf(room.get()).getResultIntent().getBooleanExtra("delayTrigger", false));
        room.pause();
        assertFalse(near(1003));
    }

    @Test
    public void roomScreenWithAutoPlayChangesRoomWhenNoAudioPlays() throws Exception {
        EnterMuseumActivity_tablet room = room(0, true).get();

        // Room 0's 1500 ms audio is still playing, so the next room is offered through a prompt
        // instead of being entered.
        near(1002); // the first room's audio still plays: ask first
        Dialog prompt = latest();
        assertEquals("Hall of Crafts", text(prompt, R.id.roomName));
        prompt.cancel();
        // After 5000 ms both the quiet period and the 1500 ms audio are over, so the same beacon
        // now changes room without any dialog and plays that room's first audio.
        idle(5000); // quiet period over, audio finished
        near(1002);
        assertSame(prompt, latest());
        assertEquals("Hall of Crafts", ((TextView) room.findViewById(R.id.roomNameTextView)).getText().toString());
        // The player is read from the screen's private audioPlayer field to check what it is now
        // playing.
        MediaPlayer audio = ReflectionHelpers.getField(room, "audioPlayer");
        assertTrue(audio.isPlaying());
        assertEquals(DataSource.toDataSource(audio(room, "1021")), shadowOf(audio).getDataSource());
    }

    @Test
    @Config(qualifiers = TABLET)
    public void bluetoothMissingShowsDialogOffAsksToEnableOnRangesWhileShown() throws Exception {
        // Without Bluetooth hardware, home shows the Bluetooth dialog instead of ranging.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        TestSupport.homeWithContent().pause();
        assertEquals("Bluetooth", text(latest(), R.id.dialogLabel));

        ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        ActivityController<HomeActivity> home = shown(Robolectric.buildActivity(HomeActivity.class).setup());
        // With Bluetooth present but switched off, home asks to enable it using request code 1331,
        // and scans stay refused until then.
        ShadowActivity.IntentForResult request = shadowOf(home.get()).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertEquals(1331, request.requestCode);
        assertFalse(near(1001));

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // After Bluetooth is on, a pause and resume start ranging; the scan at -75 is accepted but
        // shows nothing, and a second pause stops ranging.
        home.pause().resume();
        idle(0);
        assertTrue(scan(UUID, 1001, 1, -75));
        home.pause();
        assertFalse(scan(UUID, 1001, 1, -75));
    }

    @Test
    public void quietPeriodLastsFiveSecondsAfterTheLatestRejection() throws Exception {
        ActivityController<HomeActivity> home = home();
        near(1001);
        // The first rejection happens at time 0, when the prompt is backed out of.
        latest().onBackPressed();
        home.get().findViewById(R.id.enterMuseumButton).performClick();
        Intent entered = entered(home.get(), false, 0);

        idle(2000);
        EnterMuseumActivity_tablet room = shown(Robolectric.buildActivity(EnterMuseumActivity_tablet.class, entered).setup()).get();
        room.onBackPressed();
        // The room screen's result, delivered 2000 ms later, counts as a second rejection. If the
        // quiet period ran from the first rejection it would end at 5000 ms, but the same dialog
        // is still the latest at 2000 + 4900 = 6900 ms, and only at 7000 ms does a new prompt
        // appear.
        shadowOf(home.get()).receiveResult(entered, shadowOf(room).getResultCode(), shadowOf(room).getResultIntent());

        Dialog rejected = latest();
        idle(4900);
        near(1001);
        assertSame(rejected, latest());
        idle(100);
        near(1001);
        assertNotSame(rejected, latest());
    }
}
