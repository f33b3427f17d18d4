/*
 * Runs a GET search against the events service and keeps the latest results in one list.
 * executeWithQueryAndLibrary builds the URL from the API version, library code, query and library,
 * then queues it on a Volley queue created on first use. The response listener clears the events
 * list, refills it from the JSON and passes that same list to eventsListener; getCachedEvents
 * returns it as well. Unreadable answers are reported with status 200, HTTP errors with their body
 * and status, and no answer as "Unknown Error" with status 0.
 */
package com.pritetor.cteventsmanager;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Wraps the events web service: searches the library's events through Volley and reports back
 * through eventsListener, which must be set before a search's response arrives.
 */
public class CTEventManager {
    private Context mContext;
    private String mApiVersion;
    private String mLibraryCode;
    /**
     * The one list shared by getCachedEvents and didReceiveEvents. It is cleared when a response
     * arrives, so an answer that fails partway leaves only the events parsed before the failure.
     */
    private List<CTEvent> events;
    private RequestQueue queue;

    public CTEventsListener eventsListener;

    public CTEventManager(Context context) {
        mContext = context;
        events = new ArrayList<>();
    }

    /**
     * @param version - The web service API version used in request URLs.
     * @param code - The library code sent with every request.
     */
    public void setAPIVersion(String version, String code) {
        mApiVersion = version;
        mLibraryCode = code;
    }

    public interface CTEventsListener {
        void didReceiveEvents(List<CTEvent> events);
        void didFailWithError(String errorString, int statusCode);
    }

    /**
     * Returns the list that each search clears and refills, not a copy.
     */
    public List<CTEvent> getCachedEvents() {
        return events;
    }

    /**
     * @param query - Search terms; empty lists every event.
     * @param library - Limits the events to one library; empty for all.
     */
    public void executeWithQueryAndLibrary(String query, String library) {
        // Precondition: setAPIVersion must have been given non-empty values. This throws before
        // anything is queued.
        if (mApiVersion.length() == 0 || mLibraryCode.length() == 0) {
            throw new IllegalArgumentException("API version or library code not set.");
        }

        if (queue == null) queue = Volley.newRequestQueue(mContext);
        // Only query and library go through Uri.encode, so "story time" becomes "story%20time";
        // the library code is inserted as it is.
        String strReq = "https://webservices.library-api.example/" + mApiVersion + "/events/?code=" + mLibraryCode
                + "&query=" + Uri.encode(query) + "&library=" + Uri.encode(library);
        Log.d("WSUrl", strReq);

        StringRequest strRequest = new StringRequest(Request.Method.GET, strReq,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // Clearing first means results from one search never mix with those of
                            // the next.
                            events.clear();
                            JSONArray results = new JSONObject(response).getJSONArray("events");

                            for (int i = 0; i < results.length(); i++) {
                                JSONObject eventJSON = results.getJSONObject(i);
                                CTEvent event = new CTEvent();
                                event.title = eventJSON.getString("title");
                                event.summary = eventJSON.getString("summary");
                                event.date = eventJSON.getString("date");
                                event.time = eventJSON.getString("time");
                                event.location = eventJSON.getString("location");
                                event.library = eventJSON.getString("library");
                                event.link = eventJSON.getString("link");
                                event.iCalStart = eventJSON.getString("iCalStart");
                                event.iCalEnd = eventJSON.getString("iCalEnd");
                                events.add(event);
                            }

                            // Passes the list itself, so the next search clears what the listener
                            // holds.
                            if (eventsListener != null) eventsListener.didReceiveEvents(events);
                        } catch (Exception e) {
                            Log.e("performRequestEvents", e.toString());
                            // Status 200 marks an answer that came back but could not be parsed.
                            if (eventsListener != null) eventsListener.didFailWithError(e.toString(), 200);
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // With no listener, errors are dropped.
                        if (eventsListener == null) return;
                        try {
                            // networkResponse is null when no response came, and the resulting
                            // exception leads to "Unknown Error" with status 0.
                            String errorString = new String(error.networkResponse.data, "UTF-8");
                            eventsListener.didFailWithError(errorString, error.networkResponse.statusCode);
                        } catch (Exception e) {
                            eventsListener.didFailWithError("Unknown Error", 0);
                        }
                    }
                }
        );
        // Allows 30 seconds per attempt, with Volley's default retry count and backoff multiplier.
        strRequest.setRetryPolicy(new DefaultRetryPolicy(30 * 1000 /* 30 seconds */, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(strRequest);
    }
}
