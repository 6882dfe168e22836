// Stand-in for Google Analytics (com.google.android.gms.analytics, not served by any registry):
// the entry point that hands out trackers.
package com.google.android.gms.analytics;

import android.content.Context;

/** One instance per process; makes trackers that log their hits. */
public class GoogleAnalytics {
    private static GoogleAnalytics sInstance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
