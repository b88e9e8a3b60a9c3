/*
 * Feeds each object of the push system property to MyFirebaseMessagingService as a data message,
 * prints the notification it posted with its channel and the tap's target and extras, then starts
 * that target screen. Screens form a chain: the previous one is paused before the next is set up,
 * so foreground state such as the open chat carries over between payloads, and a later payload for
 * an open chat can post nothing.
 */
package com.torritra.fcmservice;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

/**
 * Plays the push host: hands each data payload of -Dpush (a JSON array) to the service as the
 * Firebase SDK does, prints what it posted, and opens the screen that the notification's tap opens.
 * Run it with: mvn -B -q test -Dtest=PushExample -Dpush='[{"type":"1","id":"7"}]'
 */
@RunWith(RobolectricTestRunner.class)
public class PushExample {

    @Test
    public void run() throws Exception {
        String push = System.getProperty("push");
        // Without the property the run only prints a hint and passes, so an ordinary test run does
        // nothing here.
        if (push == null) {
            System.out.println("Give the data payloads as a JSON array: -Dpush='[{\"type\":\"1\",\"id\":\"7\",\"title\":\"New post\"}]'");
            return;
        }
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        ActivityController<? extends Activity> screen = null;
        JSONArray payloads = new JSONArray(push);
        for (int i = 0; i < payloads.length(); i++) {
            // Spaces payloads a few milliseconds apart, as the test's deliver helper does.
            Thread.sleep(3);
            JSONObject payload = payloads.getJSONObject(i);
            Bundle bundle = new Bundle();
            bundle.putString("from", "example");
            for (Iterator<String> keys = payload.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Every JSON value is copied into the bundle as a string, next to the from key
                // that stands for the sender.
                bundle.putString(key, payload.getString(key));
            }
            List<Notification> before = Shadows.shadowOf(manager).getAllNotifications();
            service.onMessageReceived(new RemoteMessage(bundle));
            List<Notification> after = Shadows.shadowOf(manager).getAllNotifications();
            // What remains after removing the earlier notifications is only what this payload
            // posted.
            after.removeAll(before);
            if (after.isEmpty()) {
                System.out.println((i + 1) + ": no notification posted");
                continue;
            }
            Notification notification = after.get(0);
            Intent intent = Shadows.shadowOf(notification.contentIntent).getSavedIntent();
            // A TreeMap sorts the extras by key so the printed line has a stable order, e.g.
            // {feedId=7, posttype=image, screen_from=notification_list} for a feed payload with
            // type 1, id 7 and feedType image.
            TreeMap<String, Object> extras = new TreeMap<>();
            for (String key : intent.getExtras().keySet()) {
                extras.put(key, intent.getExtras().get(key));
            }
            System.out.println((i + 1) + ": posted \"" + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + "\" / \"" + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + "\" on channel " + notification.getChannelId()
                    + " (" + manager.getNotificationChannel(notification.getChannelId()).getName() + "); tap opens "
                    + intent.getComponent().getShortClassName() + " " + extras);
            if (screen != null) {
                // Pausing the last screen first lets a chat screen clear its open flag before the
                // next screen takes over.
                screen.pause();
            }
            // The component's class name is loaded and set up as an activity, so its onResume runs
            // with the tap intent just as a real tap would start it.
            screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup();
        }
    }
}
