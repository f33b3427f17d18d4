/*
 * Tests the push messaging service and the boot receiver. The manifest must route the messaging
 * event to FirebaseInstanceIDService. A new token must be saved and registered with StandInServer,
 * and only a message with a notification payload may be shown. A boot broadcast must start beacon
 * monitoring, and the Bluetooth service must ask to be restarted.
 */
package com.pritetor.prairiecat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import standin.StandInServer;

/** J26 push messages, J27 boot. */
public class PushAndBootTest extends AppTestCase {

    @Test
    public void newTokenIsStoredAndRegisteredAndNotificationMessagesAreShown() {
        Application app = RuntimeEnvironment.getApplication();
        List<ResolveInfo> services = app.getPackageManager().queryIntentServices(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0);
        // queryIntentServices resolves against the manifest, so this confirms the service is
        // declared for the messaging action.
        assertEquals(FirebaseInstanceIDService.class.getName(), services.get(0).serviceInfo.name);
        FirebaseInstanceIDService push = Robolectric.buildService(FirebaseInstanceIDService.class).create().get();

        push.onNewToken("token-42");
        assertEquals("token-42", PreferenceManager.getDefaultSharedPreferences(app).getString("Token", ""));
        // The registration is not checked at once. The test waits until a registration carrying
        // this token appears, then checks that the first one has the library code.
        idleUntil(() -> StandInServer.registrations().stream().anyMatch(r -> "token-42".equals(r.get("token"))));
        Map<String, String> registration = StandInServer.registrations().get(0);
        assertEquals("prairiecat", registration.get("code"));

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification body becomes the text, and the title shown is the app name.
        push.onMessageReceived(new RemoteMessage("library", new RemoteMessage.Notification("Your hold is ready")));
        assertEquals(1, shadowOf(notifications).size());
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Your hold is ready", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("PrairieCat", shown.extras.getString(Notification.EXTRA_TITLE));

        // A message with no notification payload shows nothing, so the count stays at one.
        push.onMessageReceived(new RemoteMessage("library", null));
        assertEquals(1, shadowOf(notifications).size());
    }

    @Test
    public void bootStartsBeaconMonitoring() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper delivers the broadcast to its receiver before the started service
        // is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(BeaconsMonitoringService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        BluetoothMonitoringService bluetooth = Robolectric.buildService(BluetoothMonitoringService.class).create().get();
        // START_STICKY asks the system to recreate the service after it is killed. A null intent
        // is what onStartCommand receives on such a restart.
        assertEquals(Service.START_STICKY, bluetooth.onStartCommand(null, 0, 1));
    }
}
