package com.pritetor.ctformshelper;

import android.content.Context;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Posts a form to a forms web service as one JSON object and reports the outcome through
 * formsListener, which must be set before the response arrives.
 */
public class CTFormHelper {
    private Context mContext;

    public CTFormHelperListener formsListener;

    public CTFormHelper(Context context) {
        mContext = context;
    }

    public interface CTFormHelperListener {
        /**
         * @param statusCode - The HTTP status of the answer; 0 when there was no answer.
         */
        void onFormDidSubmit(boolean successful, int statusCode);
    }

    /**
     * @param formValues - Posted as a JSON object; nested maps become nested objects.
     */
    public void submitFormAsJSON(String url, HashMap<String, Object> formValues) {
        // Each submission starts its own request queue.
        RequestQueue queue = Volley.newRequestQueue(mContext);
        // The body is fixed when this is called, so later changes to formValues do not alter what
        // is sent.
        final byte[] body = new JSONObject(formValues).toString().getBytes(StandardCharsets.UTF_8);
        Log.d("WSUrl", url);

        StringRequest strRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        // Any successful answer counts, and its body is ignored. The status is
                        // reported as 200 whatever 2xx code arrived.
                        if (formsListener != null) formsListener.onFormDidSubmit(true, 200);
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("submitFormAsJSON", error.toString());
                        if (formsListener != null) {
                            // A timeout or lost connection has no network response and reports 0.
                            formsListener.onFormDidSubmit(false, error.networkResponse == null ? 0 : error.networkResponse.statusCode);
                        }
                    }
                }
        ) {
            @Override
            public String getBodyContentType() {
                // Overridden so the body is labelled JSON rather than Volley's form encoding.
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() {
                return body;
            }
        };
        strRequest.setRetryPolicy(new DefaultRetryPolicy(30 * 1000 /* 30 seconds */, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(strRequest);
    }
}
