/*
 * Sends analytics hits through one Google Analytics Tracker taken from the MuseumSiam application
 * object. sharedInstance creates the single GAHandler lazily on its first call, storing that
 * call's context and fetching the APP_TRACKER tracker; later calls return the same instance and
 * ignore their argument. Every other method reads t, so sharedInstance must have run first, which
 * callers ensure by reaching the methods through sharedInstance(...). Each of those methods sends
 * one hit: a screen view, or an event with a fixed category and action, some with a label naming
 * the room, object, language or period.
 */
package com.lormerex.museumsiam.Handler;

import android.content.Context;

import com.lormerex.museumsiam.MuseumSiam;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class GAHandler {
    /**
     * Lazily created instance; public and static, so it can also be read directly, and it is null
     * before the first sharedInstance call.
     */
    public static GAHandler sharedInstance;
    /**
     * Context from the first sharedInstance call; contexts passed on later calls are never stored.
     */
    static Context context;
    /**
     * Tracker behind every send; it stays null until sharedInstance runs, so a hit method called
     * earlier throws NullPointerException.
     */
    public static Tracker t;

    public static GAHandler sharedInstance(Context context) {
        if (sharedInstance == null) {
            sharedInstance = new GAHandler();
            GAHandler.context = context;
            // The application context is cast to MuseumSiam, so this throws ClassCastException if
            // the running application class is a different one.
            t = ((MuseumSiam) GAHandler.context.getApplicationContext()).getTracker(MuseumSiam.TrackerName.APP_TRACKER);
        }
        return sharedInstance;
    }

    /**
     * The Tracker keeps this name for later hits, so it must be set before sendActivity, as the
     * activities' onResume does.
     */
    public void setScreen(String screen) {
        t.setScreenName(screen);
    }

    /**
     * The screen view carries whatever screen name was last set with setScreen.
     */
    public void sendActivity() {
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public void beaconChangeRoom(String room) {
        t.send(new HitBuilders.EventBuilder()
                .setCategory("beacon")
                .setAction("change_room")
                .setLabel(room).build());
    }

    public void beaconChangeRoomAndPlayAudio(String room) {
        t.send(new HitBuilders.EventBuilder()
                .setCategory("beacon")
                .setAction("change_room_and_play")
                .setLabel(room).build());
    }

    public void beaconIgnore(String room) {
        t.send(new HitBuilders.EventBuilder()
                .setCategory("beacon")
                .setAction("ignore")
                .setLabel(room).build());
    }

    public void beaconSettingTurnOnAuto(String room) {
        t.send(new HitBuilders.EventBuilder()
                .setCategory("beacon")
                .setAction("turn_on_auto").build());
    }

    public void beaconSettingTurnOffAuto(String room) {
        t.send(new HitBuilders.EventBuilder()
                .setCategory("beacon")
                .setAction("turn_off_auto").build());
    }

    public void objectDescription(String object) {
        t.send(new HitBuilders.EventBuilder()
                .setCategory("object")
                .setAction("view_description")
                .setLabel(object).build());
    }

    public void objectAudio(String object) {
        t.send(new HitBuilders.EventBuilder()
                .setCategory("object")
                .setAction("play_audio")
                .setLabel(object).build());
    }

    public void objectView(String object, String image) {
        // split takes a regex, so the dot is escaped, and the label keeps only the text before the
        // first dot: "vase.large.jpg" with object "12" gives label "12_vase". An empty name leaves
        // filename "", and a name made only of dots splits to an empty array, so filename also
        // stays "".
        String[] array = image.split("\\.");
        String filename = "";
        if (array.length > 0) filename = array[0];

        t.send(new HitBuilders.EventBuilder()
                .setCategory("object")
                .setAction("view_image")
                .setLabel(object + "_" + filename).build());
    }

    public void objectViewVideo(String object, String video) {
        t.send(new HitBuilders.EventBuilder()
                .setCategory("object")
                .setAction("view_video")
                .setLabel(object + "_" + video).build());
    }

    /**
     * The action embeds the period: "now" gives "view_now_description", and eventViewImage builds
     * "view_now_image" the same way.
     */
    public void eventDescription(String object, String period) {
        t.send(new HitBuilders.EventBuilder()
                .setCategory("event")
                .setAction("view_" + period + "_description")
                .setLabel(object).build());
    }

    public void eventViewImage(String object, String period) {
        t.send(new HitBuilders.EventBuilder()
                .setCategory("event")
                .setAction("view_" + period + "_image")
                .setLabel(object).build());
    }

    public void aboutTel() {
        t.send(new HitBuilders.EventBuilder()
                .setCategory("about")
                .setAction("tel").build());
    }

    public void aboutWebsite() {
        t.send(new HitBuilders.EventBuilder()
                .setCategory("about")
                .setAction("website").build());
    }

    public void aboutFanpage() {
        t.send(new HitBuilders.EventBuilder()
                .setCategory("about")
                .setAction("fanpage").build());
    }

    public void aboutGoogleMap() {
        t.send(new HitBuilders.EventBuilder()
                .setCategory("about")
                .setAction("googlemap").build());
    }

    public void aboutShareFacebook() {
        t.send(new HitBuilders.EventBuilder()
                .setCategory("about")
                .setAction("share_facebook").build());
    }

    public void aboutShareTwitter() {
        t.send(new HitBuilders.EventBuilder()
                .setCategory("about")
                .setAction("share_twitter").build());
    }

    public void aboutShareEmail() {
        t.send(new HitBuilders.EventBuilder()
                .setCategory("about")
                .setAction("share_email").build());
    }

    public void updateImmediate() {
        t.send(new HitBuilders.EventBuilder()
                .setCategory("update")
                .setAction("update_immediate").build());
    }


    public void updateManual() {
        t.send(new HitBuilders.EventBuilder()
                .setCategory("update")
                .setAction("update_manual").build());
    }

    public void changeLanguage(String lang) {
        t.send(new HitBuilders.EventBuilder()
                .setCategory("language")
                .setAction("change_language")
                .setLabel(lang).build());
    }
}
