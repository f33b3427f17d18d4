/*
 * Opens a curbside pickup page in an in-app WebView by POSTing the chosen patron's barcode,
 * password, login method and the current library's curbside code to a remote URL. A progress
 * dialog is first shown in onCreate. The WebView client shows it again when each page starts and
 * dismisses it when that page finishes, and load errors appear as short toasts. The Back key walks
 * back through the WebView history and closes the activity once none remains.
 */
package com.pritetor.prairiecat;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewStub;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.pritetor.ctaccountsmanager.CTPatronAccount;
import com.pritetor.prairiecat.ctactivities.CTBaseActivity;
import com.google.gson.Gson;

import org.apache.http.util.EncodingUtils;

public class WebViewActivity extends CTBaseActivity{
    /**
     * Shared between onCreate and the client callbacks, which show and dismiss this one dialog
     * instance.
     */
    ProgressDialog pd;
    WebView webView;

    //------------------------------------------------------------------------------------------
    //    onCreate()
    //------------------------------------------------------------------------------------------

    @Override
            protected void onCreate(Bundle savedInstanceState) {
        // The stub is inflated into activity_main, and screenName is set, before super.onCreate,
        // so both are in place when the base class's onCreate runs.
        setContentView(R.layout.activity_main);
        ViewStub stub = findViewById(R.id.includeLayout);
        stub.setLayoutResource(R.layout.layout_webview);
        stub.inflate();
        screenName = "Curbside";
        super.onCreate(savedInstanceState);

        // The last argument makes the dialog indeterminate, a spinner with no progress value.
        pd =  ProgressDialog.show(this, "Loading Curbside", "", true);
        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);

        // A local class, so its callbacks reach pd through the enclosing activity instance.
        class MyWebViewClient extends WebViewClient {
            @SuppressWarnings("deprecation")
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Toast.makeText(getBaseContext(), description, Toast.LENGTH_SHORT).show();
            }

            /**
             * On API 23 and up this newer callback forwards its fields to the older overload, so
             * both paths end in the same toast.
             */
            @TargetApi(android.os.Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
                onReceivedError(view, rerr.getErrorCode(), rerr.getDescription().toString(), req.getUrl().toString());
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Runs for every page start, including navigations inside the WebView, so the
                // spinner reappears on each new load.
                pd.show();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                pd.dismiss();
            }
        }
        webView.setWebViewClient(new MyWebViewClient());

        // The intent must carry an extras bundle; only logMethod may be absent, and it then
        // defaults to "0".
        String logMethod = getIntent().getExtras().getString("logMethod","0");

        // The CHOSENACCOUNT extra must hold a CTPatronAccount as JSON; the barcode and password
        // below come from it.
        CTPatronAccount chosenPatron = new Gson().fromJson(getIntent().getStringExtra("CHOSENACCOUNT"), CTPatronAccount.class);

        // The barcode and password are URL-encoded, so a '&', '=' or '+' in them stays in its field.
        String postData="barcode="+Uri.encode(chosenPatron.barcode)+"&password="+Uri.encode(chosenPatron.password)+"&logMethod="+logMethod+"&orgCode="+currentLibrary.curbsideCode;


        // postUrl sends postData as a form POST body. The curbside code goes both in the query
        // string and in the orgCode field, and a barcode such as "a&b" travels as "a%26b".
        webView.postUrl("https://curbside.provider.example/?code="+currentLibrary.curbsideCode+"&mobile=1",EncodingUtils.getBytes(postData,"UTF-8"));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes Back, so the system never closes the activity while history
        // remains.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                finish(); // close activity
            }

            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior
        return super.onKeyDown(keyCode, event);
    }


} // END - WebViewActivity
