/*
 * Checks home as first built under English, before any content is downloaded: the three buttons
 * carry their English labels and are enabled, the grey background is shown while the blue one is
 * hidden, and the update button is GONE.
 */
package com.lormerex.museumsiam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.lormerex.museumsiam.Handler.GAHandler;
import com.lormerex.museumsiam.Phone.Activity.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en")
public class HomeStartTest {

    @Test
    public void startsWithoutContent() {
        // Clears the static shared instance first, so it does not carry over from another test in
        // the same JVM.
        GAHandler.sharedInstance = null;
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

        // The labels come from the English resources selected by the "en" qualifier on the class.
        assertEquals("Enter museum", ((TextView) home.findViewById(R.id.enterMuseumButton_text)).getText().toString());
        assertEquals("Events", ((TextView) home.findViewById(R.id.eventButton_text)).getText().toString());
        assertEquals("About", ((TextView) home.findViewById(R.id.aboutButton_text)).getText().toString());
        assertEquals(View.VISIBLE, home.findViewById(R.id.greyBackground).getVisibility());
        assertEquals(View.INVISIBLE, home.findViewById(R.id.blueBackground).getVisibility());
        assertTrue(home.findViewById(R.id.enterMuseumButton).isEnabled());
        assertTrue(home.findViewById(R.id.eventButton).isEnabled());
        assertTrue(home.findViewById(R.id.aboutButton).isEnabled());
        // GONE rather than INVISIBLE: the update button takes up no layout space when there is
        // nothing to update.
        assertEquals(View.GONE, home.findViewById(R.id.updateButton).getVisibility());
    }
}
