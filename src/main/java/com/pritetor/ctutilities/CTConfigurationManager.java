/*
 * Stores a device name and a device token in the app's default SharedPreferences, and loads JSON
 * configuration files. A copy saved in internal storage is preferred over the bundled raw resource
 * with the same base name. downloadConfigurationFromUrl fetches a file with Volley and writes it
 * to internal storage under that name, so later calls to the two JSONConfigurationFile methods
 * read the downloaded copy instead of the resource. The setters write with commit, so each value
 * is stored before they return.
 */
package com.pritetor.ctutilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.json.JSONArray;
import org.json.JSONObject;

public class CTConfigurationManager {
    private static final String KEY_DEVICETOKEN = "DEVICE TOKEN";
    private static final String KEY_DEVICENAME = "DEVICE NAME";

    private Context mContext;
    private RequestQueue queue;
    SharedPreferences mPrefs;
    /**
     * A single editor is taken at construction and reused by every setter.
     */
    SharedPreferences.Editor mPrefsEditor;

    public CTConfigurationManager(Context context) {
        mContext = context;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        mPrefsEditor = mPrefs.edit();
    }

    /**
     * Stores the device's manufacturer and model as the default device name.
     */
    public void initializeDefaults() {
        // Joins the manufacturer and the model with a single space, and overwrites any stored
        // name, including one set by setDeviceName.
        String defaultName = Build.MANUFACTURER + " " + Build.MODEL;
        mPrefsEditor.putString(KEY_DEVICENAME, defaultName).commit();
    }

    // PUBLIC SETTER METHODS
    public void setDeviceName(String deviceName) {
        mPrefsEditor.putString(KEY_DEVICENAME, deviceName).commit();
    }

    public void setDeviceToken(String deviceToken) {
        mPrefsEditor.putString(KEY_DEVICETOKEN, deviceToken).commit();
    }

    // PUBLIC GETTER METHODS
    public String getDeviceName() {
        // Returns an empty string when nothing has been stored yet.
        return mPrefs.getString(KEY_DEVICENAME, "");
    }

    public String getDeviceToken() {
        return mPrefs.getString(KEY_DEVICETOKEN, "");
    }

    /**
     * Returns true if the defaults for the CTConfigurationManager
     * have not been configured.
     */
    public boolean deviceDefaultsConfigured() {
        // True when either value is still empty. A stored name alone is not enough; the token must
        // be set as well.
        return ( (getDeviceName().length() == 0) || (getDeviceToken().length() == 0) );
    }

    /**
     * @param filename - The JSON filename without path information.
     *                 (e.g., { "place_hours.json" }).
     * @return A JSONArray object from the provided filename, falling back to
     *         the raw resource of the same name.
     */
    public JSONArray JSONConfigurationFileAsArray(String filename) {

        JSONArray jsonArray = new JSONArray();

        try {
            // Any failure here, such as a missing file or text that is not a JSON array, falls
            // through to the raw-resource branch.
            InputStream in = mContext.openFileInput(filename);

            if (in != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                String str;
                StringBuilder buf = new StringBuilder();
                // readLine drops the line breaks, so lines are joined directly. The JSON still
                // parses because line breaks between tokens are only whitespace.
                while ((str = reader.readLine()) != null) {
                    buf.append(str);
                }

                in.close();
                jsonArray = new JSONArray(buf.toString());
            }
        }
        catch (Exception e) {
            Log.e("Error", e.toString());

            try
            {
                Resources resources = mContext.getResources();
                // Every occurrence of .json is removed to form the resource name, so
                // place_hours.json becomes place_hours, which is looked up in the raw folder of
                // the app's package.
                filename = filename.replace(".json", "");
                int resourceId = resources.getIdentifier(filename, "raw", mContext.getApplicationContext().getPackageName());

                InputStream stream = resources.openRawResource(resourceId);
                // The resource is read into a buffer sized by available() and decoded with the
                // platform default charset.
                int size = stream.available();
                byte[] buffer = new byte[size];
                stream.read(buffer);
                stream.close();
                jsonArray = new JSONArray(new String(buffer));
            } catch (Exception jsonException) {
                Log.e("Error", jsonException.toString());
            }
        }

        // Returns an empty array when neither source could be read or parsed.
        return jsonArray;
    }

    /**
     * @param filename - The JSON filename without path information (e.g., { "departments.json" }).
     * @return A JSONObject object from the provided filename, falling back to
     *         the raw resource of the same name.
     */
    public JSONObject JSONConfigurationFileAsObject(String filename) {
        // Uses the same lookup order and fallback as JSONConfigurationFileAsArray, but parses a
        // JSON object and returns an empty one when both sources fail.
        JSONObject jsonObject = new JSONObject();

        try {
            InputStream in = mContext.openFileInput(filename);

            if (in != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                String str;
                StringBuilder buf = new StringBuilder();
                while ((str = reader.readLine()) != null) {
                    buf.append(str);
                }

                in.close();
                jsonObject = new JSONObject(buf.toString());
            }
        }
        catch (Exception e) {
            Log.e("Error", e.toString());

            try
            {
                Resources resources = mContext.getResources();
                filename = filename.replace(".json", "");
                int resourceId = resources.getIdentifier(filename, "raw", mContext.getApplicationContext().getPackageName());

                InputStream stream = resources.openRawResource(resourceId);
                int size = stream.available();
                byte[] buffer = new byte[size];
                stream.read(buffer);
                stream.close();
                jsonObject = new JSONObject(new String(buffer));
            } catch (Exception jsonException) {
                Log.e("Error", jsonException.toString());
            }
        }

        return jsonObject;
    }

    public void downloadConfigurationFromUrl(final String configFileName, String configURL) {
        // The Volley queue is created on the first download and reused by later ones.
        if (queue == null) queue = Volley.newRequestQueue(mContext);

        // The file name is appended directly to configURL, so configURL must end with a slash. A
        // base ending in /config/ plus departments.json gives /config/departments.json.
        StringRequest strRequest = new StringRequest(Request.Method.GET, configURL + configFileName,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // MODE_PRIVATE replaces any existing file with that name, so the
                            // latest successful download is the one the loaders read.
                            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(mContext.openFileOutput(configFileName, Context.MODE_PRIVATE));
                            outputStreamWriter.write(response);
                            outputStreamWriter.close();
                        }
                        catch (IOException e) {
                            Log.e("Exception", "File write failed: " + e.toString());
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Failures are only logged: the caller gets no callback, and any file
                        // saved earlier stays in place.
                        Log.e("VolleyError", error.toString());
                    }
                }
        );

        queue.add(strRequest);
    }
}
