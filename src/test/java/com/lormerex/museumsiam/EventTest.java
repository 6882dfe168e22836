/*
 * Robolectric tests of the event screen, reached the way a user reaches it: by clicking
 * HomeActivity's event button. open() builds whichever activity class the resulting intent names,
 * so the same test bodies cover phone and tablet layouts, and each body is run by a phone test and
 * a tablet test. loaded() waits for the load to finish. Helpers then read the shown AdapterView
 * (the tablet grid or the list), its Event items and their ids, label text, and the per-event view
 * counts the stub server reports on its stats endpoint. The controller field keeps the last built
 * screen, so a test can apply a configuration change to it after a shared body has run.
 */
package com.lormerex.museumsiam;

import static com.lormerex.museumsiam.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.google.gson.Gson;
import com.lormerex.museumsiam.Handler.GAHandler;
import com.lormerex.museumsiam.Model.Event;
import com.lormerex.museumsiam.Phone.Activity.HomeActivity;
import com.lormerex.museumsiam.Phone.Activity.ImageViewActivity;
import com.lormerex.museumsiam.Phone.Adapter.NowEventAdapter;
import com.lormerex.museumsiam.Phone.Adapter.PastEventAdapter;
import com.lormerex.museumsiam.SupportingFiles.LocalizationSystem;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

/** Events (phone EventActivity, tablet EventActivity_tablet) against the stub web service. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-w360dp-h640dp-port")
public class EventTest {
    private static final String TABLET = "en-sw800dp-w800dp-h1280dp-port";
    private static final String TABLET_LAND = "en-sw800dp-w1280dp-h800dp-land";
    /**
     * Set by open() to the controller of the event screen, so a test such as the grid-columns one
     * can reach the live activity after a shared body returns.
     */
    private ActivityController<? extends Activity> controller;

    /** The event screen as HomeActivity's event button starts it. */
    private Activity open() throws Exception {
        // Clears the static shared instance before home is built, so it does not carry over from
        // an earlier test in the same JVM.
        GAHandler.sharedInstance = null;
        // setup() drives create, start, postCreate, resume and visible, so home's buttons are laid
        // out and clickable.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.eventButton).performClick();
        // Robolectric records the start request instead of launching it; getNextStartedActivity
        // pops that intent so its target class and extras can be used.
        Intent intent = shadowOf(home).getNextStartedActivity();
        TestSupport.startServer(); // late: a server reused from another worktree's JVM may have gone meanwhile
        // Builds the class the intent names, with home's intent, so the test follows whichever
        // event activity home chose for the current screen qualifiers.
        controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        return controller.get();
    }

    /**
     * Waits, by repeatedly idling the looper through TestSupport.idleUntil, until the progress bar
     * is INVISIBLE, which these tests take as the sign that the event lists have arrived.
     */
    private Activity loaded() throws Exception {
        final Activity a = open();
        idleUntil(() -> a.findViewById(R.id.progressbar).getVisibility() == View.INVISIBLE);
        return a;
    }

    /** The list the selected tab shows: the tablet grid when visible, else the list. */
    private static AdapterView<?> shown(Activity a) {
        // findViewById returns null when the layout has no eventGridView, as on a phone, so the
        // list is returned there; on a tablet the grid wins only while it is VISIBLE.
        View grid = a.findViewById(R.id.eventGridView);
        return (AdapterView<?>) (grid != null && grid.getVisibility() == View.VISIBLE ? grid : a.findViewById(R.id.eventListView));
    }

    /**
     * Collects every adapter item as an Event in adapter order; shown(a) is looked up again each
     * time, so a tab switch between calls is reflected.
     */
    private static List<Event> events(Activity a) {
        List<Event> events = new ArrayList<>();
        for (int i = 0; i < shown(a).getAdapter().getCount(); i++) {
            events.add((Event) shown(a).getAdapter().getItem(i));
        }
        return events;
    }

    private static List<String> ids(Activity a) {
        List<String> ids = new ArrayList<>();
        for (Event e : events(a)) {
            ids.add(e.event_id);
        }
        return ids;
    }

    /**
     * Builds a fresh row with getView(position, null, list) and passes position as both position
     * and id, so the item-click listener fires as for a user tap, even when that row is not laid
     * out.
     */
    private static void tap(Activity a, int position) {
        AdapterView<?> list = shown(a);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /**
     * Runs 600 ms of main-looper time, so posted animation steps and delayed runnables due within
     * that window execute before the next assertion.
     */
    private static void animate() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private static boolean panelShown(Activity a) {
        // Layouts that have a dim view report the panel by that view's visibility; layouts without
        // one count the panel as shown when descriptionView has slid to y == 0.
        View dim = a.findViewById(R.id.descriptionDimView);
        return dim != null ? dim.getVisibility() == View.VISIBLE : a.findViewById(R.id.descriptionView).getY() == 0;
    }

    /**
     * Reads the stub server's stats JSON, using the "\A" delimiter so Scanner returns the whole
     * stream as one token. For a body such as {"counts":{"VIEW_EVENT":{"2":3}}}, views("2") is 3.
     * An absent VIEW_EVENT gives 0, and optInt gives 0 for an absent id.
     */
    private static int views(String id) throws Exception {
        try (Scanner s = new Scanner(new URL(TestSupport.URL_BASE + "stats").openStream(), "UTF-8")) {
            JSONObject counts = new JSONObject(s.useDelimiter("\\A").next()).getJSONObject("counts");
            return counts.has("VIEW_EVENT") ? counts.getJSONObject("VIEW_EVENT").optInt(id) : 0;
        }
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    // ---------------------------------------------------------------- load and tabs

    private void loadsAndSwitchesTabs() throws Exception {
        // The stub data places events 1, 2 and 3 under "now", 4 under "past" and 5 under
        // "upcoming"; every id list below relies on that.
        Activity a = loaded();
        assertEquals(View.VISIBLE, a.findViewById(R.id.buttonView).getVisibility());
        // Delta 0 requires the tab bar's top to sit exactly on the navbar's bottom edge.
        assertEquals(a.findViewById(R.id.navbar).getBottom(), a.findViewById(R.id.buttonView).getY(), 0); // tabs under the navbar
        assertTrue(a.findViewById(R.id.nowButton).isSelected());
        assertTrue(shown(a).getAdapter() instanceof NowEventAdapter);
        assertEquals(Arrays.asList("1", "2", "3"), ids(a));
        // Switching tabs swaps the adapter's class, not just its items; the final click back to
        // "now" checks that the first list is restored.
        a.findViewById(R.id.pastButton).performClick();
        assertTrue(shown(a).getAdapter() instanceof PastEventAdapter);
        assertEquals(Arrays.asList("4"), ids(a));
        a.findViewById(R.id.upcomingButton).performClick();
        assertEquals(Arrays.asList("5"), ids(a));
        a.findViewById(R.id.nowButton).performClick();
        assertEquals(Arrays.asList("1", "2", "3"), ids(a));
    }

    @Test
    public void phoneLoadsAndSwitchesTabs() throws Exception {
        loadsAndSwitchesTabs();
    }

    /** A 600 dp tablet: under 650 dp wide (portrait) one column, else two; an 800 dp tablet has two either way. */
    @Test
    @Config(qualifiers = "en-sw600dp-w600dp-h960dp-port")
    public void tabletLoadsAndSwitchesTabsGridColumnsByOrientation() throws Exception {
        // Runs the full tab check first, then reuses the same activity through controller for the
        // grid checks.
        loadsAndSwitchesTabs();
        Activity a = controller.get();
        a.findViewById(R.id.pastButton).performClick();
        // On this tablet a tab switch hides the list and shows the grid instead, so shown() now
        // returns the grid.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.eventListView).getVisibility());
        animate();
        assertEquals(1, ((GridView) a.findViewById(R.id.eventGridView)).getNumColumns());
        // "+land" is appended to the current qualifiers, and configurationChange delivers the
        // resulting configuration to the screen through its controller.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(a.getResources().getConfiguration());
        animate();
        assertEquals(2, ((GridView) a.findViewById(R.id.eventGridView)).getNumColumns());
    }

    // ---------------------------------------------------------------- description and link

    private void descriptionLinkAndStat() throws Exception {
        Activity a = loaded();
        // The count is read before the tap, so the wait below can require exactly one more view.
        int before = views("2"); // event 2 is opened by this test only
        // Position 1 of the "now" list is event 2.
        tap(a, 1);
        animate();
        assertTrue(panelShown(a));
        assertEquals("Family Weekend Workshop", text(a, R.id.eventNameTextView_d));
        assertEquals("https://www.example.org/events/2", text(a, R.id.eventLinkTextView_d));
        // trim() removes any whitespace around the description text, so the comparison covers only
        // the two lines.
        assertEquals("Make your own clay pot.\nEvery Saturday and Sunday.", text(a, R.id.eventDescription_d).trim());
        // The stat is waited for rather than read once, because the count reaches the server only
        // after the tap.
        idleUntil(() -> views("2") == before + 1);
        // Clicking the link starts an ACTION_VIEW intent for the event's URL, which is popped and
        // checked below.
        a.findViewById(R.id.eventLinkTextView_d).performClick();
        Intent browser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.example.org/events/2", browser.getDataString());
        // The close button hides the panel again after its animation, checked through panelShown.
        a.findViewById(R.id.closeButton_d).performClick();
        animate();
        assertTrue(!panelShown(a));
    }

    @Test
    public void phoneDescriptionLinkAndStat() throws Exception {
        descriptionLinkAndStat();
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletDescriptionLinkAndStat() throws Exception {
        descriptionLinkAndStat();
    }

    // ---------------------------------------------------------------- cover image

    private void coverOpensImageView() throws Exception {
        final Activity a = loaded();
        // Position 0 is event 1, whose cover is a 320x180 image served by the stub.
        tap(a, 0);
        final ImageView cover = a.findViewById(R.id.imageView_d);
        // setImageBitmap(null) leaves an empty BitmapDrawable until the cover has loaded.
        idleUntil(() -> cover.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) cover.getDrawable()).getBitmap() != null);
        // Clicking the cover starts ImageViewActivity, passing the marker extra "eventImage", the
        // Event itself as a Serializable, and "now" for the tab it came from.
        cover.performClick();
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(ImageViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("eventImage", intent.getStringExtra("eventImage"));
        assertEquals("1", ((Event) intent.getSerializableExtra("detailEvent")).event_id);
        assertEquals("now", intent.getStringExtra("eventTime"));
        // The image screen is built from that same intent, so it receives the extras exactly as
        // sent.
        ActivityController<ImageViewActivity> image = Robolectric.buildActivity(ImageViewActivity.class, intent).setup();
        final SubsamplingScaleImageView view = image.get().findViewById(R.id.imageView);
        // getSWidth stays 0 until the source image has been decoded, so the wait ends once the
        // 320x180 cover is loaded.
        idleUntil(() -> view.getSWidth() > 0);
        assertEquals(320, view.getSWidth());
        assertEquals(180, view.getSHeight());
        ((ViewGroup) view.getParent()).getChildAt(1).performClick(); // the close button
        assertTrue(image.get().isFinishing());
        tap(a, 2); // event 3 has no cover
        // Tapping the event with an empty cover swaps the panel's image to the default_image
        // resource.
        assertEquals(R.drawable.default_image, shadowOf(cover.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void phoneCoverOpensImageView() throws Exception {
        coverOpensImageView();
    }

    @Test
    @Config(qualifiers = TABLET_LAND)
    public void tabletCoverOpensImageView() throws Exception {
        coverOpensImageView();
    }

    // ---------------------------------------------------------------- no network

    private void noNetworkShowsInternetDialog() throws Exception {
        // A null active network makes the connectivity manager report no connection for the screen
        // about to open.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Activity a = open();
        // Runs 300 ms of looper time so the dialog shown after startup is already on screen when
        // checked.
        TestSupport.idleFor(300);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("No internet connection", ((TextView) dialog.findViewById(R.id.dialogLabel)).getText().toString());
        // With nothing loaded, the progress bar stays visible and the tab bar stays hidden.
        assertEquals(View.VISIBLE, a.findViewById(R.id.progressbar).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.buttonView).getVisibility());
        // The dialog's button dismisses it.
        dialog.findViewById(R.id.dialogButton).performClick();
        assertTrue(!dialog.isShowing());
    }

    @Test
    public void phoneNoNetworkShowsInternetDialog() throws Exception {
        noNetworkShowsInternetDialog();
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletNoNetworkShowsInternetDialog() throws Exception {
        noNetworkShowsInternetDialog();
    }

    // ---------------------------------------------------------------- rules

    private static String date(Activity a, BaseAdapter adapter, int position) {
        // Inflates a row from the given adapter, which need not be the one attached, using the
        // shown list as parent, and returns its date label.
        return ((TextView) adapter.getView(position, null, shown(a)).findViewById(R.id.dateTextView)).getText().toString();
    }

    @Test
    @Config(qualifiers = "th-w360dp-h640dp-port")
    public void dateRangeInBuddhistEraInThaiAndGregorianInEnglish() throws Exception {
        Activity a = loaded();
        a.findViewById(R.id.pastButton).performClick();
        // Under Thai the year is in the Buddhist era, 543 years ahead of the Gregorian year: the
        // past event's 1999 range appears as 2542.
        assertEquals("01/03/2542 - 30/04/2542", date(a, (BaseAdapter) shown(a).getAdapter(), 0));
        a.findViewById(R.id.upcomingButton).performClick();
        assertEquals("10/01/2633 - 28/02/2633", date(a, (BaseAdapter) shown(a).getAdapter(), 0));
        LocalizationSystem.setLanguage("en", a);
        // After switching to English, a freshly built row of the same adapter shows the Gregorian
        // year: 2633 - 543 = 2090.
        assertEquals("10/01/2090 - 28/02/2090", date(a, (BaseAdapter) shown(a).getAdapter(), 0));
        // An event whose end_time "x" cannot be parsed must yield an empty date label rather than
        // an exception.
        Event bad = new Gson().fromJson("{\"cover\":\"\",\"start_time\":\"2000-01-01\",\"end_time\":\"x\","
                + "\"languages\":{\"en\":{\"name\":\"n\",\"description\":\"d\"}}}", Event.class);
        assertEquals("", date(a, new PastEventAdapter(a, Arrays.asList(bad), 360), 0));
    }

    @Test
    public void emptyCoverShowsDefaultImageInBothAdapters() throws Exception {
        Activity a = loaded();
        List<Event> now = events(a);
        // An arbitrary list width, used to check the cells' sizing arithmetic.
        int width = 700;
        // Both adapters are built over the "now" events; position 2 is event 3, whose cover is
        // empty, so both must fall back to default_image.
        for (BaseAdapter adapter : new BaseAdapter[]{new NowEventAdapter(a, now, width), new PastEventAdapter(a, now, width)}) {
            ImageView image = adapter.getView(2, null, shown(a)).findViewById(R.id.imageView);
            assertEquals(R.drawable.default_image, shadowOf(image.getDrawable()).getCreatedFromResId());
        }
        // now cells take the list's width, the height kept to the cover's (or the default image's) proportions
        View cell = new NowEventAdapter(a, now, width).getView(0, null, shown(a)).findViewById(R.id.imageView);
        assertEquals(width, cell.getLayoutParams().width);
        // Event 1's cover is 320x180, so the height is 700 * 180 / 320 = 126000 / 320 = 393 in
        // integer division.
        assertEquals(width * 180 / 320, cell.getLayoutParams().height);
        cell = new NowEventAdapter(a, now, width).getView(2, null, shown(a)).findViewById(R.id.imageView);
        // Event 3 shows the default image, whose 340:216 proportions give 700 * 216 / 340 = 151200
        // / 340 = 444 in integer division.
        assertEquals(width * 216 / 340, cell.getLayoutParams().height);
    }
}
