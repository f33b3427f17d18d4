/*
 * Small working replacement for Shutterbug's FetchableImageView, which no registry here serves:
 * an ImageView that shows a placeholder, downloads and decodes the image at a URL on a background
 * thread, then shows it and tells the listener on the main thread. A view that is given another
 * URL before a download ends ignores the older result.
 */
package com.applidium.shutterbug;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FetchableImageView extends ImageView {
    private FetchableImageViewListener listener;
    private String currentUrl;

    public interface FetchableImageViewListener {
        void onImageFetched(Bitmap bitmap, String url);

        void onImageFailure(String url);
    }

    public FetchableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(FetchableImageViewListener listener) {
        this.listener = listener;
    }

    public void setImage(String url, Bitmap placeholder) {
        setImageBitmap(placeholder);
        fetch(url);
    }

    public void setImage(String url, int placeholderResource) {
        setImageResource(placeholderResource);
        fetch(url);
    }

    /**
     * Each call starts a new thread and downloads again. Nothing is cached, unlike Shutterbug,
     * which keeps fetched images.
     */
    private void fetch(final String url) {
        currentUrl = url;
        new Thread(() -> {
            Bitmap bitmap = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
                try (InputStream in = connection.getInputStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                } finally {
                    connection.disconnect();
                }
            } catch (Exception e) {
                bitmap = null;
            }
            final Bitmap fetched = bitmap;
            new Handler(Looper.getMainLooper()).post(() -> deliver(url, fetched));
        }).start();
    }

    private void deliver(String url, Bitmap bitmap) {
        if (!url.equals(currentUrl)) {
            return;
        }
        if (bitmap == null) {
            if (listener != null) listener.onImageFailure(url);
            return;
        }
        setImageBitmap(bitmap);
        if (listener != null) listener.onImageFetched(bitmap, url);
    }
}
