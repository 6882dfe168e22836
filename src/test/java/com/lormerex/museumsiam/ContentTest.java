/*
 * Tests the first download and later updates of museum content against a stub web service that
 * TestSupport starts before each test. The home screen's enter button starts the first download,
 * and a resume with an older stored update stamp makes the update check offer newer content.
 * Progress, button states and dialogs are checked until the stored stamp reaches NEWEST. The
 * downloads helper reads the service's own counter, which shows how many content downloads really
 * reached it. Reflection calls the private didReceiveUpdate to feed in update answers the service
 * never sends, and the error tests check that every kind of failed download ends in the internet
 * dialog with no content stored.
 */
package com.lormerex.museumsiam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lormerex.museumsiam.Handler.DataHandler;
import com.lormerex.museumsiam.Handler.FileHandler;
import com.lormerex.museumsiam.Handler.GAHandler;
import com.lormerex.museumsiam.Model.Room;
import com.lormerex.museumsiam.Phone.Activity.HomeActivity;
import com.lormerex.museumsiam.SupportingFiles.LocalizationSystem;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedMessageQueue;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/** First download and updates of the museum content (jobs 3 and 4) against the stub web service. */
@RunWith(RobolectricTestRunner.class)
public class ContentTest {
    /**
     * The phone and tablet qualifier sets pick the device form for each test, and with it the form
     * of the Bluetooth check that follows a download.
     */
    private static final String PHONE = "w360dp-h640dp-port";
    private static final String TABLET = "sw800dp-w800dp-h1280dp-port";
    /**
     * The update stamp that the stub service reports as its newest; tests wait for last_update to
     * reach it before checking results.
     */
    private static final String NEWEST = "2026-06-01 00:00:00";

    @Before
    public void start() throws Exception {
        // The service is started before every test, since serviceStoppedShowsInternetDialog stops
        // it for a while.
        TestSupport.startServer();
        GAHandler.sharedInstance = null;
    }

    @Test
    @Config(qualifiers = PHONE)
    public void firstDownloadOnPhoneWithoutBluetoothShowsBluetoothDialog() throws Exception {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // After a first download on a phone without Bluetooth, the Bluetooth dialog is what
        // remains on screen.
        HomeActivity home = firstDownload();
        assertEquals(LocalizationSystem.localizedString("bluetoothLabel", home), label(ShadowDialog.getLatestDialog()));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    @Config(qualifiers = TABLET)
    public void firstDownloadOnTabletWithBluetoothOffAsksToEnableIt() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        HomeActivity home = firstDownload();
        // On a tablet with Bluetooth off, the first download ends in a request to enable it and no
        // dialog at all.
        Intent request = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    private HomeActivity firstDownload() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The click starts the download at once: the progress bar shows and the button stays
        // disabled until the data is stored.
        home.findViewById(R.id.enterMuseumButton).performClick();
        ProgressBar progress = home.findViewById(R.id.enterMuseumButton_progressbar);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertFalse(home.findViewById(R.id.enterMuseumButton).isEnabled());
        // "YES" in hasData marks that content is stored; the checks after it expect the bar to
        // read 100 and the blue background to replace the grey one.
        TestSupport.idleUntil(() -> "YES".equals(TestSupport.preference(home, "hasData")));

        assertEquals(100, progress.getProgress());
        assertEquals(View.INVISIBLE, progress.getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.blueBackground).getVisibility());
        assertEquals(View.INVISIBLE, home.findViewById(R.id.greyBackground).getVisibility());
        assertTrue(home.findViewById(R.id.enterMuseumButton).isEnabled());
        assertEquals(NEWEST, TestSupport.preference(home, "last_update"));
        DataHandler data = DataHandler.sharedInstance(home);
        assertEquals(3, data.roomList().rooms.size());
        assertEquals("Hall of Beginnings", data.room("101").name_en);
        // A non-empty Thai audio file proves that the archive's media was unpacked, not just its
        // JSON.
        assertTrue(new File(FileHandler.sharedInstance(home).objectAudioPath("1011", "th", "1011_th.mp3")).length() > 0);
        return home;
    }

    @Test
    @Config(qualifiers = TABLET)
    public void updateNowDownloadsTheChangesWithProgress() throws Exception {
        ActivityController<HomeActivity> controller = TestSupport.homeWithContent();
        HomeActivity home = controller.get();
        FileHandler files = FileHandler.sharedInstance(home);
        File image = new File(files.objectImagePath("1012", "1012_3.png"));
        // Removing one image and overwriting room 101 with stale JSON lets the test prove the
        // update restores both.
        assertTrue(image.delete());
        write(files.path("rooms/101.json"), "{\"room_id\":\"101\",\"name_en\":\"Old\"}");
        Dialog dialog = offerUpdate(controller);

        int before = downloads();
        dialog.findViewById(R.id.nowButton).performClick();
        ProgressBar progress = home.findViewById(R.id.enterMuseumButton_progressbar);
        assertEquals(View.VISIBLE, progress.getVisibility());
        TestSupport.idleUntil(() -> NEWEST.equals(TestSupport.preference(home, "last_update")));
        // Exactly one more download must reach the service, and the extra 300 ms wait makes sure
        // no second one follows.
        TestSupport.idleUntil(() -> downloads() == before + 1);
        TestSupport.idleFor(300);
        assertEquals(before + 1, downloads());
        assertEquals(100, progress.getProgress());
        assertEquals(View.GONE, home.findViewById(R.id.updateButton).getVisibility());
        assertTrue(image.length() > 0);
        assertEquals("Hall of Beginnings", DataHandler.sharedInstance(home).room("101").name_en);

        // Nothing newer: the check hides the button and offers nothing.
        View button = home.findViewById(R.id.updateButton);
        // The button is forced visible so the next resume has to hide it again, which happens when
        // no newer content is found.
        button.setVisibility(View.VISIBLE);
        controller.pause().resume();
        TestSupport.idleUntil(() -> button.getVisibility() == View.GONE);
        // No new dialog may appear when nothing is newer, so the latest dialog is still the one
        // from before.
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    @Config(qualifiers = PHONE)
    public void updateLaterPostponesAndTheUpdateButtonDownloads() throws Exception {
        ActivityController<HomeActivity> controller = TestSupport.homeWithContent();
        HomeActivity home = controller.get();
        Dialog dialog = offerUpdate(controller);
        // "Later" closes the dialog without downloading anything.
        dialog.findViewById(R.id.laterButton).performClick();
        assertFalse(dialog.isShowing());

        View button = home.findViewById(R.id.updateButton);
        // The button is hidden by hand so the next resume has to show it again, while the check
        // must not reopen the dialog.
        button.setVisibility(View.GONE);
        controller.pause().resume();
        TestSupport.idleUntil(() -> button.getVisibility() == View.VISIBLE);
        assertSame(dialog, ShadowDialog.getLatestDialog());

        int before = downloads();
        // The update button downloads the same way "now" does, and hides itself once it is done.
        button.performClick();
        TestSupport.idleUntil(() -> NEWEST.equals(TestSupport.preference(home, "last_update")));
        TestSupport.idleUntil(() -> downloads() == before + 1);
        assertEquals(View.GONE, button.getVisibility());
    }

    /** With content from 2026-01-01, a resume finds the newer content: update button and dialog. */
    private static Dialog offerUpdate(ActivityController<HomeActivity> controller) throws Exception {
        HomeActivity home = controller.get();
        // The stored stamp is set older than NEWEST, so the check that runs on resume offers the
        // update.
        home.getSharedPreferences("defaultPreference", Activity.MODE_PRIVATE).edit()
                .putString("last_update", "2026-01-01 00:00:00").commit();
        controller.pause().resume();
        TestSupport.idleUntil(() -> home.findViewById(R.id.updateButton).getVisibility() == View.VISIBLE);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(LocalizationSystem.localizedString("update_title", home),
                ((TextView) dialog.findViewById(R.id.updateHeader_text)).getText().toString());
        return dialog;
    }

    /**
     * The update check's rule for each answer form (reached here through didReceiveUpdate, as the
     * stub service speaks only the "data" form); "now" on the older form goes through
     * DataHandler.update and leaves the new room readable.
     */
    @Test
    @Config(qualifiers = PHONE)
    public void updateRulesForBothFormsAndOlderFormApplies() throws Exception {
        HomeActivity home = TestSupport.homeWithContent().get();
        // didReceiveUpdate is private, so it is reached through reflection with the answer already
        // parsed as JSON.
        Method receive = HomeActivity.class.getDeclaredMethod("didReceiveUpdate", JSONObject.class);
        receive.setAccessible(true);
        View button = home.findViewById(R.id.updateButton);
        String zip = "[{\"url\":\"" + TestSupport.URL_BASE + "files/1/full-20260601000000.zip\"}]";
        // Three answers that must offer nothing: a "data" answer of size 0 even with a file
        // listed, a "data" answer with a size but no files, and an older-form answer whose lists
        // are empty.
        String[] none = {"{\"data\":{\"updated_at\":\"x\",\"size\":0,\"files\":" + zip + "}}",
                "{\"data\":{\"updated_at\":\"x\",\"size\":9,\"files\":[]}}",
                "{\"room_list\":{},\"rooms\":[],\"objects\":[],\"maps\":{},\"about\":{},\"time\":\"x\"}"};
        for (String answer : none) {
            receive.invoke(home, new JSONObject(answer));
            assertEquals(answer, View.GONE, button.getVisibility());
        }
        assertEquals(null, ShadowDialog.getLatestDialog());

        String content = TestSupport.URL_BASE + "content/1/objects/1011/";
        // An older-form answer with a new room whose image and Thai audio are served from existing
        // files but stored under the new object's names.
        String room = "{\"room_id\":\"104\",\"name_en\":\"New Room\",\"objects\":[{\"object_id\":\"1041\","
                + "\"images\":[{\"url\":\"" + content + "1011_1.png\",\"filename\":\"1041_1.png\"}],"
                + "\"languages\":{\"th\":{\"name\":\"n\",\"videos\":[],\"audios\":[{\"url\":\"" + content
                + "th/1011_th.mp3\",\"filename\":\"1041_th.mp3\"}]}}}]}";
        receive.invoke(home, new JSONObject("{\"rooms\":[" + room + "],\"time\":\"2026-07-01 00:00:00\"}"));
        assertEquals(View.VISIBLE, button.getVisibility());
        ShadowDialog.getLatestDialog().findViewById(R.id.nowButton).performClick();
        // "Now" on the older form stores the answer's own time as last_update, so the test waits
        // for that value.
        TestSupport.idleUntil(() -> "2026-07-01 00:00:00".equals(TestSupport.preference(home, "last_update")));

        Room added = DataHandler.sharedInstance(home).room("104");
        assertEquals("New Room", added.name_en);
        assertEquals("1041", added.objects.get(0).object_id);
        FileHandler files = FileHandler.sharedInstance(home);
        // The new object's image and audio must both exist under the new names with real bytes in
        // them.
        assertTrue(new File(files.objectImagePath("1041", "1041_1.png")).length() > 0);
        assertTrue(new File(files.objectAudioPath("1041", "th", "1041_th.mp3")).length() > 0);
        assertEquals(View.GONE, button.getVisibility());
    }

    /** The service stops after its updates answer: the zip download fails → internet dialog. */
    @Test
    @Config(qualifiers = PHONE)
    public void serviceStoppedShowsInternetDialog() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ShadowPausedMessageQueue queue = Shadow.extract(Looper.getMainLooper().getQueue());
        home.findViewById(R.id.enterMuseumButton).performClick();
        // The updates answer is posted to the main looper; it runs only once the looper is idled.
        int queued = queue.internalGetSize();
        for (int i = 0; i < 500 && queue.internalGetSize() == queued; i++) {
            Thread.sleep(10);
        }
        // The service is stopped only after the updates answer arrived, so the failure hits the
        // zip download rather than the update check.
        TestSupport.stopServer();
        try {
            // -1 proves that nothing answers any more; any count means some other process is
            // serving the same port, and the test could not fail the download.
            assertEquals("the stub service on 18471 belongs to another process", -1, downloads());
            TestSupport.idleUntil(() -> internetDialogShown(home));
            assertNotEquals("YES", TestSupport.preference(home, "hasData"));
        } finally {
            // The service is restarted even if an assertion fails, so the tests that follow still
            // have it.
            TestSupport.startServer();
        }
    }

    /** No network, a missing zip, a refused connection or a file that is no zip: internet dialog, no content. */
    @Test
    @Config(qualifiers = TABLET)
    public void downloadErrorsShowInternetDialog() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // With no active network the click shows the internet dialog at once, without any looper
        // idling.
        shadowOf(home.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        home.findViewById(R.id.enterMuseumButton).performClick();
        assertTrue(internetDialogShown(home));
        ShadowDialog.getLatestDialog().dismiss();

        // A missing archive, a refused connection, and a JSON file handed over as if it were an
        // archive.
        String[] urls = {TestSupport.URL_BASE + "files/1/missing.zip", "http://127.0.0.1:1/content.zip",
                TestSupport.URL_BASE + "content/1/room_list.json"};
        for (String url : urls) {
            // downloadAll is called directly for each bad address, and each must end in the
            // internet dialog.
            DataHandler.sharedInstance(home).downloadAll(url, home);
            TestSupport.idleUntil(() -> internetDialogShown(home));
            ShadowDialog.getLatestDialog().dismiss();
        }
        assertNotEquals("YES", TestSupport.preference(home, "hasData"));
        // None of these failures may leave a room list behind.
        assertEquals(null, DataHandler.sharedInstance(home).roomList());
    }

    private static boolean internetDialogShown(HomeActivity home) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog must be showing and carry the internet label in the current language; a
        // hidden or different dialog does not count.
        return dialog != null && dialog.isShowing()
                && LocalizationSystem.localizedString("internetLabel", home).equals(label(dialog));
    }

    private static String label(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.dialogLabel)).getText().toString();
    }

    private static void write(String path, String text) throws Exception {
        FileOutputStream out = new FileOutputStream(path);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    /** The DOWNLOAD_MUSEUM stats of museum 1 on the service, -1 when it does not answer. */
    private static int downloads() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(TestSupport.URL_BASE + "stats").openConnection();
            // The 500 ms connect timeout keeps a stopped service from stalling the test before -1
            // is returned.
            connection.setConnectTimeout(500);
            InputStream in = connection.getInputStream();
            // The \A delimiter makes the scanner return the whole response as one token, which is
            // then parsed as JSON.
            JSONObject counts = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getJSONObject("counts");
            in.close();
            // Returns 0 when the counter has no download entry yet, and optInt likewise gives 0
            // when museum 1 has no count.
            return counts.has("DOWNLOAD_MUSEUM") ? counts.getJSONObject("DOWNLOAD_MUSEUM").optInt("1") : 0;
        } catch (Exception e) {
            return -1;
        }
    }
}
