// Stand-in for Google Analytics (com.google.android.gms.analytics, not served by any registry):
// sends a hit by logging it (tag "Analytics") and keeping it in the public list hits.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Hit keys: "&tid" tracking id, "&t" hit type ("screenview" or "event"), "&cd" screen name
 * (screen views), "&ec", "&ea", "&el" event category, action and label.
 */
public class Tracker {
    /** Every hit sent through this tracker, oldest first. */
    public final List<Map<String, String>> hits = new ArrayList<>();

    private final String mTrackingId;
    private String mScreenName;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    /** Screen name carried by the screen-view hits sent from now on. */
    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new LinkedHashMap<>();
        hit.put("&tid", mTrackingId);
        hit.putAll(params);
        if ("screenview".equals(hit.get("&t")) && mScreenName != null) {
            hit.put("&cd", mScreenName);
        }
        hits.add(hit);
        Log.i("Analytics", hit.toString());
    }
}
