/*
 * Parameterized Robolectric tests of the room screen's menu, of MapActivity opened from it, and of
 * the minimap, each run paired with the map image expected for its qualifiers. Set-up, teardown,
 * room entry and the static home and room controllers come from a RoomTourTest built with the same
 * qualifiers. openMap pops the map's for-result intent, pauses the room and builds MapActivity.
 * returnFrom hands the map's result back to the room and resumes it, standing in for the
 * framework's activity-result round trip. openMap must therefore come first, because it sets
 * mapIntent.
 */
package com.lormerex.museumsiam;

import static com.lormerex.museumsiam.RoomTourTest.advance;
import static com.lormerex.museumsiam.RoomTourTest.click;
import static com.lormerex.museumsiam.RoomTourTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.lormerex.museumsiam.Phone.Activity.MapActivity;
import com.lormerex.museumsiam.Tablet.EnterMuseumActivity_tablet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

/** The menu, MapActivity and the minimap of the room screen, on a phone and a tablet. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class MapTest {
    /**
     * Each row is {qualifiers, expected map file}; name "{0}" labels each run by its qualifiers.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> configs() {
        return Arrays.asList(new Object[][] {{"en-w360dp-h640dp-port", "map_iphonev.png"},
                {"en-sw800dp-w800dp-h1280dp-port", "map_ipadv.png"}, {"en-sw800dp-w800dp-h1280dp-land", "map_ipadh.png"}});
    }

    /**
     * Built with the same qualifiers, so configure() applies them and end() destroys the shared
     * static controllers after each test.
     */
    private final RoomTourTest tour;
    private final String map;
    /**
     * Set by openMap to the intent started for result, so returnFrom can match the result to that
     * request.
     */
    private Intent mapIntent;

    public MapTest(String qualifiers, String map) {
        tour = new RoomTourTest(qualifiers);
        this.map = map;
    }

    @Before
    public void configure() {
        tour.configure();
    }

    @After
    public void end() {
        tour.end();
    }

    /** Opens the menu and its map button's MapActivity. */
    MapActivity openMap(EnterMuseumActivity_tablet a) {
        click(a, R.id.menuButton);
        // Waits out the menu's slide-in animation before clicking its map button.
        advance(700);
        click(a, R.id.mapButton);
        // Discards any other activities started for result until the MapActivity intent is found.
        mapIntent = RoomTourTest.startedFrom(a, MapActivity.class);
        // Pausing the room mimics its being covered by the map screen.
        RoomTourTest.room.pause();
        return Robolectric.buildActivity(MapActivity.class, mapIntent).setup().get();
    }

    void returnFrom(MapActivity m) {
        // Delivers the result code and intent the map screen set to the room's result handling,
        // matched to mapIntent, then resumes the room as returning to it would.
        shadowOf(RoomTourTest.room.get()).receiveResult(mapIntent, shadowOf(m).getResultCode(), shadowOf(m).getResultIntent());
        RoomTourTest.room.resume();
    }

    @Test
    public void menuMapAndMinimap() throws Exception {
        EnterMuseumActivity_tablet a = RoomTourTest.enter();
        click(a, R.id.menuButton);
        assertEquals(View.VISIBLE, a.findViewById(R.id.menuDimView).getVisibility());
        advance(700);
        // After the animation the menu's home button sits above the menu button, so the menu has
        // opened upward.
        assertTrue(a.findViewById(R.id.homeButton).getY() < a.findViewById(R.id.menuButton).getY());
        // Tapping the dim view closes the menu, and after the animation the dim view is hidden.
        click(a, R.id.menuDimView);
        advance(700);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.menuDimView).getVisibility());

        MapActivity m = openMap(a);
        // The image view keeps its source in a private "uri" field, read by reflection; it must
        // end in the map file for this screen size and orientation.
        assertTrue(ReflectionHelpers.getField(m.findViewById(R.id.mapImageView), "uri").toString().endsWith("map/" + map));
        ViewGroup targets = m.findViewById(R.id.controlView);
        assertEquals(3, targets.getChildCount());
        // The pin's tip is on the current room's target.
        View pin = m.findViewById(R.id.pinImageView);
        // The pin's tip is the horizontal centre of its bottom edge.
        float x = pin.getX() + pin.getLayoutParams().width / 2f;
        float y = pin.getY() + pin.getLayoutParams().height;
        View current = targets.getChildAt(0);
        assertTrue(x > current.getX() && x < current.getX() + current.getLayoutParams().width);
        assertTrue(y > current.getY() && y < current.getY() + current.getLayoutParams().height);

        // The third target picks another room, so the map finishes with a result naming it.
        targets.getChildAt(2).performClick();
        assertTrue(m.isFinishing());
        returnFrom(m);
        assertEquals("Hall of Today", text(a, R.id.roomNameTextView));
        advance(700);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.menuDimView).getVisibility());

        // The minimap: a column on the right in landscape, off screen in portrait.
        View minimap = a.findViewById(R.id.minimapScrollView);
        int width = a.getResources().getDisplayMetrics().widthPixels;
        // Only the landscape tablet map has the minimap inside the screen width; in the other runs
        // its x is at or past the right edge.
        assertEquals(map.equals("map_ipadh.png"), minimap.getX() < width);
        // The minimap entry with view id 1 opens the second room.
        a.findViewById(R.id.minimapLayout).findViewById(1).performClick();
        assertEquals("Hall of Crafts", text(a, R.id.roomNameTextView));

        click(a, R.id.menuButton);
        advance(700);
        click(a, R.id.homeButton);
        // The menu's home button ends the room screen with RESULT_OK for home.
        RoomTourTest.assertReturnsHome(a);
    }

    @Test
    public void mapResultHandling() throws Exception {
        EnterMuseumActivity_tablet a = RoomTourTest.enter();
        MapActivity m = openMap(a);
        // The current room's target gives no result; back from the map changes nothing.
        ((ViewGroup) m.findViewById(R.id.controlView)).getChildAt(0).performClick();
        assertFalse(m.isFinishing());
        // A cancelled result with null data leaves the room unchanged and the menu still open.
        shadowOf(a).receiveResult(mapIntent, Activity.RESULT_CANCELED, null);
        assertEquals("Hall of Beginnings", text(a, R.id.roomNameTextView));
        assertEquals(View.VISIBLE, a.findViewById(R.id.menuDimView).getVisibility());

        // A chosen room comes in at once (no slide), with the menu shut and beacon prompts quiet for 5 s.
        ((ViewGroup) m.findViewById(R.id.controlView)).getChildAt(1).performClick();
        returnFrom(m);
        assertEquals("Hall of Crafts", text(a, R.id.roomNameTextView));
        // The object list is already at x == 0, so the room change took effect without a slide
        // animation.
        assertEquals(0f, a.findViewById(R.id.objectListView).getX(), 0);
        advance(700);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.menuDimView).getVisibility());
        // A beacon with major 1003 gives no prompt while the quiet period lasts, but does once
        // 5000 ms have passed.
        assertFalse(RoomTourTest.beaconPrompt(a, 1003));
        advance(5000);
        assertTrue(RoomTourTest.beaconPrompt(a, 1003));
    }
}
