/*
 * Receives Firebase Cloud Messaging events for the app. A new token is saved under "Token" in the
 * default shared preferences, then a registration with the server is started that reads it from
 * there. A message with a notification payload becomes a local notification showing its body,
 * which opens HomeActivity when tapped.
 */
package com.pritetor.prairiecat;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Random;

public class FirebaseInstanceIDService extends FirebaseMessagingService
{
    private static final String TAG = "FirebaseIIDService";

    @Override
    public void onNewToken(String token)
    {
        super.onNewToken(token);
        Log.d(TAG, "Refreshed token");
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = settings.edit();
        // commit writes synchronously before returning, so the token is stored before the
        // registration task reads "Token" on its background thread.
        editor.putString("Token", token).commit();
        // Barcode and home library go as empty strings, so this registration carries only the
        // token and device details.
        FirebaseServerUtilities.sendRegistrationToServer(this, "", "");
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        super.onMessageReceived(remoteMessage);
        Log.d(TAG, "From: " + remoteMessage.getFrom());
        // Data-only messages carry no notification payload
        if (remoteMessage.getNotification() == null)
        {
            return;
        }
        Log.d(TAG, "Notification Message Body: " + remoteMessage.getNotification().getBody());

        this.sendNotification(remoteMessage.getNotification().getBody());
    }

    private void sendNotification(String messageBody)
    {
        Context context = getApplicationContext();
        Intent intent = new Intent(context, HomeActivity.class);
        PendingIntent pendingIntent;

        // FLAG_IMMUTABLE exists from API 23 (M); older versions get FLAG_UPDATE_CURRENT instead.
        // Both use request code 0 and the same intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        else
            pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The package name serves as the notification channel id.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, getPackageName());

        // Auto-cancel removes the notification once tapped; the big-text style lets a long body
        // show in full when expanded.
        notificationBuilder
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody))
                .setContentTitle(getString(R.string.app_name))
                .setContentText(messageBody)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);

        // A random id makes each notification very likely distinct, so a new one does not replace
        // an earlier one still showing.
        Random random = new Random();
        notificationManager.notify(random.nextInt(), notificationBuilder.build());
    }
}
