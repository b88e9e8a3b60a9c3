/*
 * Drives MyFirebaseMessagingService the way the Firebase SDK does, by handing it a RemoteMessage
 * built from a Bundle, and reads Robolectric's shadow NotificationManager to see what got posted.
 * Each check compares the posted list before and after one message, then reads the tap's saved
 * Intent to learn which screen opens and with which extras. The chat test also runs
 * SingleUserChatActivity through its lifecycle, because its onResume and onPause flip the shared
 * AllApiCalls state that decides whether a chat message is shown.
 */
package com.torritra.fcmservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.torritra.activity.AttendeeProfileActivity;
import com.torritra.activity.BusinessCardListActivity;
import com.torritra.activity.FeedPostInfoActivity;
import com.torritra.activity.MainActivityWithSidePanel;
import com.torritra.activity.SingleUserChatActivity;
import com.torritra.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    /**
     * JUnit builds a new test object for each test method, so each test gets its own freshly
     * created service and the manager taken from it.
     */
    private final MyFirebaseMessagingService service =
            Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    private final NotificationManager manager =
            (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

    /** Delivers a data message as the Firebase SDK does; returns the notification it posted, or null. */
    private Notification deliver(String... keysAndValues) throws InterruptedException {
        Thread.sleep(3); // notifications are keyed by the millisecond clock
        Bundle bundle = new Bundle();
        bundle.putString("from", "sender");
        // Arguments come as key, value pairs, so an odd count would index past the end of the
        // array.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        List<Notification> before = posted();
        service.onMessageReceived(new RemoteMessage(bundle));
        List<Notification> after = posted();
        // Removing the earlier notifications leaves only what this message posted; an empty rest
        // means the service stayed silent, and the helper returns null.
        after.removeAll(before);
        return after.isEmpty() ? null : after.get(0);
    }

    private List<Notification> posted() {
        return Shadows.shadowOf(manager).getAllNotifications();
    }

    private static Intent tap(Notification notification) {
        // The content intent is a PendingIntent; its shadow hands back the Intent it wraps, which
        // names the screen a tap would start.
        return Shadows.shadowOf(notification.contentIntent).getSavedIntent();
    }

    private static void assertOpens(Class<?> screen, Intent intent, String... extras) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        for (int i = 0; i < extras.length; i += 2) {
            // The key is passed as the failure message, so a mismatch names the extra that
            // differs.
            assertEquals(extras[i], extras[i + 1], intent.getStringExtra(extras[i]));
        }
    }

    @Test
    public void feedMessagePostsNotificationThatOpensThePost() throws Exception {
        Notification notification = deliver("type", "1", "id", "7", "feedType", "image",
                "title", "<b>New</b> post", "body", "Ann <i>shared</i> a photo");

        assertEquals("New post", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Ann shared a photo", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        NotificationChannel channel = manager.getNotificationChannel(notification.getChannelId());
        assertEquals("Torritra", channel.getName());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        // A second message of another type lands on the same channel, and the count below shows
        // that only one channel was ever created.
        assertEquals(notification.getChannelId(), deliver("type", "6").getChannelId());
        assertEquals(1, manager.getNotificationChannels().size());
        assertOpens(FeedPostInfoActivity.class, tap(notification), "feedId", "7", "posttype", "image",
                "screen_from", "notification_list");
    }

    @Test
    public void typePicksTheScreenAndItsExtras() throws Exception {
        // The payload's id, 9, becomes the targetId extra; the payload's own targetId of 1 is not
        // what the screen gets.
        assertOpens(AttendeeProfileActivity.class, tap(deliver("type", "2", "id", "9", "targetId", "1")),
                "targetId", "9", "screen_from", "notification");
        assertOpens(MainActivityWithSidePanel.class, tap(deliver("type", "3", "tab", "2")), "type", "3", "tab", "2");
        assertOpens(BusinessCardListActivity.class, tap(deliver("type", "4", "tab", "1")), "type", "4", "tab", "1");
        assertOpens(SingleUserChatActivity.class, tap(deliver("type", "5", "id", "42", "firstName", "Ann",
                        "lastName", "Lee", "thumb", "a.png", "targetId", "8")),
                "chat_id", "42", "firstName", "Ann", "lastName", "Lee", "thumb", "a.png", "targetId", "8");
        assertOpens(MainActivityWithSidePanel.class, tap(deliver("type", "6")), "type", "6");
        // With no type at all, the tap falls back to the splash screen, and its flags must be
        // exactly new task plus clear top.
        Intent splash = tap(deliver("title", "Hello"));
        assertOpens(SplashActivity.class, splash);
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, splash.getFlags());
    }

    @Test
    public void openChatSilencesOnlyItsOwnMessages() throws Exception {
        Notification chat = deliver("type", "5", "id", "42", "body", "Hi");
        // setup runs create, start and resume, so onResume stores chat id 42 from the tap intent
        // in AllApiCalls and marks the chat as open.
        ActivityController<SingleUserChatActivity> screen =
                Robolectric.buildActivity(SingleUserChatActivity.class, tap(chat)).setup();

        // A message for the open chat posts nothing, while chat 43 still notifies.
        assertNull(deliver("type", "5", "id", "42", "body", "again"));
        assertEquals("other", deliver("type", "5", "id", "43", "body", "other")
                .extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Pausing clears the open flag, so chat 42 notifies again.
        screen.pause();
        assertEquals("back", deliver("type", "5", "id", "42", "body", "back")
                .extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
