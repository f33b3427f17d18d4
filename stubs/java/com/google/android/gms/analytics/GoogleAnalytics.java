/*
 * Stand-in for the Google Analytics SDK, which no registry here serves: it hands out trackers
 * that send nothing anywhere.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /**
     * The property id is ignored, unlike in the SDK.
     */
    public Tracker newTracker(String propertyId) {
        return new Tracker();
    }
}
