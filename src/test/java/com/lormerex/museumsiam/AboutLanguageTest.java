/*
 * Robolectric tests that drive HomeActivity and AboutActivity through real clicks and main-looper
 * idling, then check the on-screen text, selection states, layout positions, the intents started
 * and the analytics hits recorded. The chosen language is stored by LocalizationSystem and
 * outlives a single screen, so a test that switches language and then builds another HomeActivity
 * checks that it persists. AboutActivity is never built directly: openAbout clicks Home's about
 * button and builds the screen from the intent Home started. The tests read hits from the shared
 * tracker through lastHit, and resetAnalytics clears the shared analytics handler before each
 * test.
 */
package com.lormerex.museumsiam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.lormerex.museumsiam.Handler.FileHandler;
import com.lormerex.museumsiam.Handler.GAHandler;
import com.lormerex.museumsiam.Model.About;
import com.lormerex.museumsiam.Model.AboutLang;
import com.lormerex.museumsiam.Phone.Activity.AboutActivity;
import com.lormerex.museumsiam.Phone.Activity.HomeActivity;
import com.lormerex.museumsiam.SupportingFiles.FocalUtil;
import com.lormerex.museumsiam.SupportingFiles.LocalizationSystem;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en")
public class AboutLanguageTest {
    /** Every key the code passes to localizedString. */
    private static final String[] KEYS = {"welcome_to_museum_siam", "enter_museum", "event", "about",
            "downloading...", "setting_language", "internetLabel", "internetDescription", "dismiss",
            "bluetoothLabel", "bluetoothDescription", "changeRoomButton", "playAudioButton", "update_title",
            "update_description", "update_description2", "update_now", "update_later", "location", "share",
            "Past", "Now", "Upcoming", "website", "previous_room", "next_room", "Finish"};
    /**
     * (?s) lets the dot cross line breaks, so a multi-line string matches as soon as any one
     * character falls in the Thai block U+0E00–U+0E7F. For example "กิจกรรม" matches and "Event"
     * does not.
     */
    private static final String THAI = "(?s).*[\\u0E00-\\u0E7F].*";

    @Before
    public void resetAnalytics() {
        // Drops the handler an earlier test left behind, so the next screen does not carry that
        // test's instance into this one.
        GAHandler.sharedInstance = null;
    }

    private static void idle(long millis) {
        // Moves the paused main looper's clock forward and runs every message due by then, which
        // is how delayed posts such as hiding the dim view get to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String text(Activity activity, int id) {
        // The cast fails with a ClassCastException if the id belongs to a view that is not a
        // TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Map<String, String> lastHit() {
        // Reads the newest entry in the tracker's recorded hits, so it throws if nothing has been
        // sent yet.
        return GAHandler.t.hits.get(GAHandler.t.hits.size() - 1);
    }

    /** Home's about button starts AboutActivity; it is built from that intent. */
    private static ActivityController<AboutActivity> openAbout(HomeActivity home) {
        home.findViewById(R.id.aboutButton).performClick();
        // Taking the next started intent also removes it from the queue, so a second call would
        // see the intent started after this one.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(AboutActivity.class, intent).setup();
    }

    /** Action and URI (or shared text) of the next started intent, looking inside a chooser. */
    private static String next(Activity activity) {
        // Assumes an intent was started; with none, the null intent makes the next line throw.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
            // Share actions arrive wrapped in a chooser, so the real action and data are taken
            // from the wrapped EXTRA_INTENT.
            intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        // Produces "action data", falling back to the shared text when there is no data URI, for
        // example "android.intent.action.CALL tel:021234567".
        return intent.getAction() + " " + (intent.getData() != null ? intent.getData() : intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    private static void click(Activity activity, int id) {
        ((View) activity.findViewById(id).getParent()).performClick();
        idle(400);
    }

    @Test
    public void languageSwitchChangesTextsAndFontsAndLastsIntoOtherScreens() {
        // The text size is captured before the switch so the test can later check that the English
        // size comes back exactly.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TextView title = home.findViewById(R.id.titleTextView);
        float enSize = title.getTextSize();
        assertTrue(home.findViewById(R.id.enButton).isSelected());

        home.findViewById(R.id.thButton).performClick();
        assertEquals("th", LocalizationSystem.getLanguage(home));
        assertEquals("เข้าชมพิพิธภัณฑ์", text(home, R.id.enterMuseumButton_text));
        // The 0.01 delta only tolerates float rounding, so Thai must use a visibly different title
        // size.
        assertNotEquals(enSize, title.getTextSize(), 0.01f);
        assertTrue(home.findViewById(R.id.thButton).isSelected());
        assertFalse(home.findViewById(R.id.enButton).isSelected());
        View dim = home.findViewById(R.id.settingLanguageDimView);
        assertEquals(View.VISIBLE, dim.getVisibility());
        // The dim overlay must still show at 450 ms and be gone by 550 ms, which places its hide
        // delay somewhere between the two.
        idle(450);
        assertEquals(View.VISIBLE, dim.getVisibility());
        idle(100);
        assertEquals(View.INVISIBLE, dim.getVisibility());
        assertEquals("language", lastHit().get("&ec"));
        assertEquals("change_language", lastHit().get("&ea"));
        assertEquals("th", lastHit().get("&el"));

        // A fresh HomeActivity has to read the stored language, so Thai text here proves the
        // choice persists across screens.
        HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertTrue(again.findViewById(R.id.thButton).isSelected());
        assertEquals("กิจกรรม", text(again, R.id.eventButton_text));
        AboutActivity about = openAbout(again).get();
        assertEquals("เกี่ยวกับเรา", text(about, R.id.navbarTextView));
        assertEquals("แผนที่", text(about, R.id.mapButton_text));

        // Switching back on the second screen must restore the English text and the exact title
        // size that was measured at the start.
        again.findViewById(R.id.enButton).performClick();
        assertEquals("Enter museum", text(again, R.id.enterMuseumButton_text));
        assertEquals(enSize, ((TextView) again.findViewById(R.id.titleTextView)).getTextSize(), 0.01f);
        assertEquals("en", lastHit().get("&el"));
    }

    @Test
    public void aboutPageWithMapAndSharePanelsAndItsIntents() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Home's setup has already copied the about page into app storage before About is opened.
        assertTrue(new File(home.getFilesDir(), "about/about.html").exists());
        AboutActivity about = openAbout(home).get();
        WebView webView = about.findViewById(R.id.webView);
        // The page is loaded as data with a base URL, so the loaded HTML is checked for the
        // setLanguage function and the Android.fanpage bridge call.
        String page = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("function setLanguage(lang)"));
        assertTrue(page.contains("Android.fanpage("));
        assertEquals("About", text(about, R.id.navbarTextView));
        assertEquals("Share", text(about, R.id.shareButton_text));
        ImageView mapImage = about.findViewById(R.id.mapImageView);
        assertEquals(R.drawable.about_map, shadowOf(mapImage.getDrawable()).getCreatedFromResId());
        // The page load is simulated by hand; 150 ms later the spinner is gone and the current
        // language has been pushed into the page through a javascript: URL.
        webView.getWebViewClient().onPageFinished(webView, "");
        idle(150);
        assertEquals(View.GONE, about.findViewById(R.id.progressbar).getVisibility());
        assertEquals("javascript:setLanguage('en');", shadowOf(webView).getLastLoadedUrl());

        View mapButton = about.findViewById(R.id.mapButton_image);
        // Both the map panel and the share panel open at the bottom edge of the button bar, so
        // every position check below is measured from this value.
        int below = about.findViewById(R.id.buttonView).getBottom();
        click(about, R.id.mapButton_image);
        assertTrue(mapButton.isSelected());
        assertEquals(View.VISIBLE, mapImage.getVisibility());
        // An open map sits right under the buttons and pushes the web view down by exactly the
        // map's height, for example below 200 with a 300 px map puts the web view at 500.
        assertEquals(below, mapImage.getY(), 1);
        assertEquals(below + mapImage.getHeight(), webView.getY(), 1);
        mapImage.performClick();
        // The place name is not checked, and the coordinates only need to begin with the latitude
        // and longitude from the about data, followed by zoom 16.
        assertTrue(next(about).matches("android.intent.action.VIEW https://www.google.co.th/maps/place/.*/@13.7566\\d*,100.5018\\d*,16z"));
        assertEquals("googlemap", lastHit().get("&ea"));
        // A second click on the same button closes the map, and the web view moves back up to the
        // bottom of the buttons.
        click(about, R.id.mapButton_image);
        assertFalse(mapButton.isSelected());
        assertEquals(View.INVISIBLE, mapImage.getVisibility());
        assertEquals(below, webView.getY(), 1);
        // With no panel open, a new page height still sets the scroll content's height.
        about.setHeight(900);
        // The expected height is the offset below the buttons plus 900 dp converted to pixels with
        // the same helper the screen uses.
        assertEquals(below + FocalUtil.dpToPx(about, 900), about.findViewById(R.id.scrollViewLayout).getLayoutParams().height);

        ViewGroup shareView = about.findViewById(R.id.shareView);
        click(about, R.id.shareButton_image);
        assertTrue(about.findViewById(R.id.shareButton_image).isSelected());
        assertEquals(View.VISIBLE, shareView.getVisibility());
        assertEquals(below, shareView.getY(), 1);
        // The shared link may be any http(s) address, as long as it ends in the English mobile
        // index page.
        String shared = "http\\S*/mobile/index_en.html";
        // The share panel's children are taken by position: the first two open share links in a
        // browser view, and the third sends the link as text.
        shareView.getChildAt(0).performClick();
        assertTrue(next(about).matches("android.intent.action.VIEW https://www.facebook.com/sharer/sharer.php\\?u=" + shared));
        assertEquals("share_facebook", lastHit().get("&ea"));
        shareView.getChildAt(1).performClick();
        assertTrue(next(about).matches("android.intent.action.VIEW http://twitter.com/share\\?text=" + shared));
        assertEquals("share_twitter", lastHit().get("&ea"));
        shareView.getChildAt(2).performClick();
        assertTrue(next(about).matches("android.intent.action.SEND " + shared));
        assertEquals("share_email", lastHit().get("&ea"));

        // tel, website and fanpage are called directly, the way the page's script bridge would
        // call them.
        about.tel("021234567");
        assertEquals("android.intent.action.CALL tel:021234567", next(about));
        assertEquals("tel", lastHit().get("&ea"));
        about.website("www.heritagehouse.example");
        assertEquals("android.intent.action.VIEW http://www.heritagehouse.example", next(about));
        assertEquals("website", lastHit().get("&ea"));
        about.fanpage("heritagehouse.example");
        // The expected link is built from the facebookPageID string resource, not from the
        // argument that was passed in.
        assertEquals("android.intent.action.VIEW https://www.facebook.com/" + about.getString(R.string.facebookPageID), next(about));
        assertEquals("fanpage", lastHit().get("&ea"));
    }

    @Test
    @Config(qualifiers = "sw800dp-w800dp-h1280dp-port")
    public void tabletAboutMapFollowsOrientation() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ActivityController<AboutActivity> controller = openAbout(home);
        ImageView mapImage = controller.get().findViewById(R.id.mapImageView);
        assertEquals(R.drawable.about_map_ipad_v, shadowOf(mapImage.getDrawable()).getCreatedFromResId());
        int portraitHeight = mapImage.getLayoutParams().height;

        // The "+" adds landscape to the current qualifiers, and configurationChange then delivers
        // that configuration to the running screen.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
        assertEquals(R.drawable.about_map_ipad_h, shadowOf(mapImage.getDrawable()).getCreatedFromResId());
        // Rotating must both swap in the horizontal map image and change the map's height.
        assertNotEquals(portraitHeight, mapImage.getLayoutParams().height);
        click(controller.get(), R.id.mapButton_image);
        assertTrue(controller.get().findViewById(R.id.mapButton_image).isSelected());
        assertEquals(View.VISIBLE, mapImage.getVisibility());
    }

    @Test
    public void everyScreenResumeSendsItsScreenView() {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        Tracker tracker = ((MuseumSiam) RuntimeEnvironment.getApplication()).getTracker(MuseumSiam.TrackerName.APP_TRACKER);
        // The analytics handler must use the very tracker the application hands out for the app
        // tracker name.
        assertEquals(tracker, GAHandler.t);
        assertEquals("screenview", lastHit().get("&t"));
        assertEquals(home.get().getString(R.string.HomeActivity), lastHit().get("&cd"));

        // Home is paused before About opens, just as happens on a real navigation, so resuming it
        // later counts as a fresh screen view.
        home.pause();
        AboutActivity about = openAbout(home.get()).get();
        assertEquals("screenview", lastHit().get("&t"));
        assertEquals(about.getString(R.string.AboutActivity), lastHit().get("&cd"));
        int before = tracker.hits.size();
        home.resume();
        // Exactly one hit is expected on resume, and it names Home again.
        assertEquals(before + 1, tracker.hits.size());
        assertEquals(home.get().getString(R.string.HomeActivity), lastHit().get("&cd"));
    }

    @Test
    @Config(qualifiers = "th")
    public void languageDefaultsToDeviceLocaleAndEveryKeyHasTextInBoth() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals("th", LocalizationSystem.getLanguage(home));
        assertTrue(home.findViewById(R.id.thButton).isSelected());
        for (String lang : new String[]{"th", "en"}) {
            LocalizationSystem.setLanguage(lang, home);
            // The asset file is parsed directly, so a missing key fails here even if the lookup
            // falls back to some other text.
            JSONObject file = new JSONObject(new String(home.getAssets().open("localization/" + lang + ".json").readAllBytes(), "UTF-8"));
            for (String key : KEYS) {
                assertTrue(lang + " " + key, file.has(key));
                // Thai lookups must contain Thai characters and English lookups must not, so an
                // English value left in th.json would fail this check.
                assertEquals(lang + " " + key, lang.equals("th"), LocalizationSystem.localizedString(key, home).matches(THAI));
            }
        }
    }

    @Test
    public void aboutJsonKeyPathForEachLanguage() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        FileHandler files = FileHandler.sharedInstance(home);
        // getJSONLocalData walks the listed keys in order, place → about → languages → code, and
        // maps whatever object it reaches onto the given class.
        String path = files.path("about/about");
        assertEquals("about.html", ((About) files.getJSONLocalData(path, About.class, "place", "about")).filename);
        AboutLang th = (AboutLang) files.getJSONLocalData(path, AboutLang.class, "place", "about", "languages", "th");
        AboutLang en = (AboutLang) files.getJSONLocalData(path, AboutLang.class, "place", "about", "languages", "en");
        assertTrue(th.name.matches(THAI));
        assertFalse(en.name.matches(THAI));
        assertEquals("13.7566", en.lat);
        // The longitude is compared between the two languages, so both language entries must carry
        // the same map position.
        assertEquals(en.lng, th.lng);
    }
}
