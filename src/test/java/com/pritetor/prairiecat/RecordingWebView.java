package com.pritetor.prairiecat;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's web view, keeping the last form posted, as a browser would send it. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    public String postedUrl;
    public String postedData;

    /**
     * Replaces the real post so tests can read what would have been sent.
     */
    @Implementation
    protected void postUrl(String url, byte[] postData) {
        postedUrl = url;
        // Each post overwrites both fields, and bytes are read with the platform default charset.
        postedData = new String(postData);
    }
}
