/*
 * Registers this device's push token with a remote server. sendRegistrationToServer starts a
 * RegisterTask, which gathers the stored token, the device's ANDROID_ID, the given barcode and
 * home library, a fixed app code, the OS release and the device model. It sends them through post
 * as a form-encoded POST on AsyncTask's background thread. Failures are logged or swallowed, so
 * callers get no result either way.
 */
package com.pritetor.prairiecat;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.pritetor.prairiecat.ctobjects.CTLibrary;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FirebaseServerUtilities
{

    private static CTLibrary currentLibrary = null;

    /**
     * Returns at once; the arguments reach doInBackground in order, barcode first, then home
     * library.
     */
    public static void sendRegistrationToServer(Context context, String userBarcode, String userHomeLibrary)
    {
        new RegisterTask(context).execute(userBarcode, userHomeLibrary);
    }

    private static void post(String endpoint, Map<String, String> params) throws IOException
    {
        URL url = null;
        try
        {
            url = new URL(endpoint);
        }
        catch (MalformedURLException e)
        {
            // A malformed URL becomes IllegalArgumentException, thrown before the try below, so it
            // leaves post and is absorbed by RegisterTask's catch.
            throw new IllegalArgumentException("invalid url: " + endpoint);
        }

        StringBuilder bodyBuilder = new StringBuilder();
        // Pairs come out in the map's iteration order, which for a HashMap is unspecified.
        // Example: token "a b" and code "x" give "token=a+b&code=x" or the reverse. Keys are not
        // encoded.
        Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();

        while (iterator.hasNext())
        {
            Map.Entry<String, String> param = iterator.next();
            // Values are URL-encoded here, so one containing & or = keeps the body's fields apart.
            bodyBuilder.append(param.getKey()).append('=').append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
            if (iterator.hasNext())
            {
                bodyBuilder.append('&');
            }
        }

        String body = bodyBuilder.toString();
        Log.v("FirebaseServerUtilities", "Posting to " + url);
        // Length is taken from the encoded bytes, not the characters, because
        // setFixedLengthStreamingMode must match exactly the bytes written.
        byte[] bytes = body.getBytes();
        HttpURLConnection conn = null;

        try
        {
            Log.e("URL", "> " + url);
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            // Fixed-length mode streams the body without buffering it, and the byte count must be
            // set before the output stream is opened.
            conn.setFixedLengthStreamingMode(bytes.length);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(bytes);
            out.close();
            Log.d("Response from Server:", conn.getResponseMessage());
            int status = conn.getResponseCode();
            // Any status other than 200 raises an IOException that the catch just below logs, so
            // post never reports a failed request to its caller.
            if (status != HttpURLConnection.HTTP_OK)
            {
                throw new IOException("Post failed with error code " + status);
            }
        }
        catch (Exception e)
        {
            Log.d("Error", e.toString());
        }
        finally
        {
            if (conn != null)
            {
                conn.disconnect();
            }

        }
    }

    private static class RegisterTask extends AsyncTask<String, Void, Void>
    {
        private Context mContext;

        public RegisterTask(Context context)
        {
            this.mContext = context;
        }

        @Override
        protected Void doInBackground(String... params)
        {
            try
            {
                String userBarcode = params[0];
                String userHomeLibrary = params[1];
                Map<String, String> parameters = new HashMap<>();
                SharedPreferences settings;

                settings = PreferenceManager.getDefaultSharedPreferences(this.mContext);
                // "0" is sent when no token has been saved yet.
                parameters.put("token", settings.getString("Token", "0"));

                // The per-device ANDROID_ID is sent as the name field.
                parameters.put("name", Settings.Secure.getString(this.mContext.getContentResolver(), Settings.Secure.ANDROID_ID));
                parameters.put("barcode", userBarcode);
                parameters.put("code", "prairiecat");
                parameters.put("homelibrary", userHomeLibrary);
                parameters.put("version", Build.VERSION.RELEASE);
                parameters.put("os", Build.MODEL);

                // Any exception from gathering values or posting is dropped by the empty catch,
                // and the task ends with null.
                FirebaseServerUtilities.post("https://services.appvendor.example/v1/register/", parameters);
            }
            catch (Exception ex)
            {
            }
            return null;
        }

        protected void onPostExecute()
        {

        }
    }
}
