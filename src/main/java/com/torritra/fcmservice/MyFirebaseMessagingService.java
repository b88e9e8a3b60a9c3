/*
 * Receives Firebase Cloud Messaging pushes, reads string fields from the data payload and posts a
 * system notification whose tap opens a screen chosen by the payload's type code.
 * onMessageReceived copies the data map into a JSONObject, fills local strings and passes them to
 * sendNotification. sendNotification builds the target Intent, wraps it in a one-shot
 * PendingIntent, registers the shared channel through createChannels on Android O and later, then
 * posts the notification unless it belongs to the chat already on screen. The context and
 * generalHelper fields are set at the start of each onMessageReceived, so the helper methods
 * depend on that call having run first.
 */
package com.torritra.fcmservice;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.torritra.R;
import com.torritra.activity.AttendeeProfileActivity;
import com.torritra.activity.BusinessCardListActivity;
import com.torritra.activity.FeedPostInfoActivity;
import com.torritra.activity.MainActivityWithSidePanel;
import com.torritra.activity.SingleUserChatActivity;
import com.torritra.activity.SplashActivity;
import com.torritra.api.AllApiCalls;
import com.torritra.helper.GeneralHelper;

import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Firebase library calls onMessageReceived once for each incoming message, and that call is
 * the only entry point that reaches sendNotification.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Set to this service at the start of every message, then used by the other methods to reach
     * resources and system services.
     */
    private Context context;
    private GeneralHelper generalHelper;
    private String TAG = "NotificationMsg";
    /**
     * Shared between methods: createChannels creates it lazily when null, and the Lollipop branch
     * of handleNotification assigns it.
     */
    private NotificationManager mNotificationManager;
    private String previousNotificationId = "";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        context = this;
        generalHelper = new GeneralHelper(this);
        Log.e(TAG, "From: " + remoteMessage.getFrom());

        // Each field starts as an empty string, so a key missing from the payload reaches
        // sendNotification as "" rather than null.
        String screen = "", id = "", targetId = "", tab = "", feedType = "", message = "", title = "", type = "",user_id="",profileImg="",firstname="",lastname="";

        // With no data, every field stays empty and the message is still posted; type "" matches
        // no code, so the tap opens SplashActivity.
        if (remoteMessage.getData().size() > 0) {
            Log.e(TAG, "Message data payload: " + remoteMessage.getData());
            try {

                // Each key is checked with has() first, so a JSONException can only come from
                // getString; fields read before a failure keep their values and the rest stay
                // empty.
                JSONObject jsonObject = new JSONObject(remoteMessage.getData());
                if (jsonObject.has("type"))
                    type = jsonObject.getString("type");
                if (jsonObject.has("title"))
                    title = jsonObject.getString("title");
                if (jsonObject.has("body"))
                    message = jsonObject.getString("body");

                if (jsonObject.has("feedType"))
                    feedType = jsonObject.getString("feedType");

                if (jsonObject.has("screen"))
                    screen = jsonObject.getString("screen");
                if (jsonObject.has("id"))
                    id = jsonObject.getString("id");

                if (jsonObject.has("targetId"))
                    targetId = jsonObject.getString("targetId");
                if (jsonObject.has("tab"))
                    tab = jsonObject.getString("tab");

                if (jsonObject.has("firstName"))
                    firstname = jsonObject.getString("firstName");

                if (jsonObject.has("lastName"))
                    lastname = jsonObject.getString("lastName");

                if (jsonObject.has("thumb"))
                    profileImg = jsonObject.getString("thumb");
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, "Message data payload error: " + e.getMessage());
            }
        }

        // Only logged; the title and body shown come from the data keys "title" and "body", not
        // from this notification part.
        if (remoteMessage.getNotification() != null) {
            Log.e(TAG, "Message data Notification Body: " + remoteMessage.getNotification().getBody());
        }

        Log.e("Perfect_message", "Title = " + title + " Message = " + message + " screen = " + type+"User id "+user_id+" First name "+firstname+" Last name "+lastname+"profile name "+profileImg);
        // The screen value is passed along, but routing in sendNotification is decided by type
        // alone.
        sendNotification(title, message, screen, type, id, targetId, feedType,firstname,lastname,profileImg, tab);
    }

    private void sendNotification(String title, String messageBody, String screen, String type, String id, String targetId, String feedType,String firstname,String lastname,String profileimage, String tab) {
        AllApiCalls allApiCalls = AllApiCalls.singleInstance(context);
        Intent intent;
        // Type codes: "1" opens a feed post, "2" an attendee profile, "5" a single chat, "3" and
        // "6" the main panel, "4" the business card list, and any other value SplashActivity.
        if (type.equalsIgnoreCase("1")) {
            intent = new Intent(this, FeedPostInfoActivity.class);
            intent.putExtra("screen_from", "notification_list");
            intent.putExtra("posttype", feedType);
            intent.putExtra("feedId", id);
        } else if (type.equalsIgnoreCase("2")) {
            intent = new Intent(this, AttendeeProfileActivity.class);
            intent.putExtra("screen_from", "notification");
            // The payload's id, not its targetId, is sent under the targetId extra for profiles.
            intent.putExtra("targetId", id);
        } else if (type.equalsIgnoreCase("5")) {
            intent = new Intent(this, SingleUserChatActivity.class);
            intent.putExtra("type","5");
            // Chat messages carry both ids: id becomes chat_id, which is also compared with the
            // open chat below, and targetId is passed as is.
            intent.putExtra("chat_id",id);
            intent.putExtra("firstName",firstname);
            intent.putExtra("lastName",lastname);
            intent.putExtra("thumb",profileimage);
            intent.putExtra("targetId", targetId);
        }else if (type.equalsIgnoreCase("3")) {
            intent = new Intent(this, MainActivityWithSidePanel.class);
            intent.putExtra("type","3");
            intent.putExtra("tab",tab);
        }
        else if (type.equalsIgnoreCase("4")) {
            intent = new Intent(this, BusinessCardListActivity.class);
            intent.putExtra("type","4");
            intent.putExtra("tab",tab);
        }else if (type.equalsIgnoreCase("6")) {

            intent = new Intent(this, MainActivityWithSidePanel.class);
            intent.putExtra("type","6");
        } else {
            intent = new Intent(this, SplashActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        // The app name serves as the visible name of the notification channel.
        NOTIFICATION_CHANNEL = context.getResources().getString(R.string.app_name);
        // The current time in milliseconds is cast to int, keeping only its low 32 bits, so the
        // result may be negative and repeats about every 49.7 days (2^32 ms).
        Calendar myCalendar = Calendar.getInstance();
        long currentTimeMillis = myCalendar.getTimeInMillis();
        // Used as both the notification id and the PendingIntent request code, so messages a
        // millisecond apart get ids one apart and appear as separate notifications with separate
        // intents.
        int notificationNo = (int) currentTimeMillis;

        // Added on top of the flags set above; if the target activity is already in the task, the
        // activities above it are closed.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);


        // FLAG_ONE_SHOT lets this PendingIntent be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationNo, intent,
                PendingIntent.FLAG_ONE_SHOT);

        // All notifications share one channel, so the user's settings for it apply to each of them
        String NOTIFICATION_CHANNEL_ID = "torritra_notifications";
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder;
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // On O and later a notification needs an existing channel, so createChannels runs before
        // the builder is given the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannels(NOTIFICATION_CHANNEL, NOTIFICATION_CHANNEL_ID);
            notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(getNotificationIcon())
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                    .setContentTitle(Html.fromHtml(title))
                    .setContentText(Html.fromHtml(messageBody))
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setContentIntent(pendingIntent);
        } else {
            // Before O there are no channels, and the priority set here decides how prominently
            // the notification shows.
            notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(getNotificationIcon())
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                    .setContentTitle(Html.fromHtml(title))
                    .setContentText(Html.fromHtml(messageBody))
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setContentIntent(pendingIntent);
        }

        // Chat messages are not shown while that same chat is open
        if (type.equalsIgnoreCase("5")){
            if (null==allApiCalls){
                allApiCalls = AllApiCalls.singleInstance(context);
            }
            // While a chat screen is open, the message is posted only when its id differs from
            // that chat's id.
            if (allApiCalls.isSingleChatOpen){
                if (!allApiCalls.getChat_id().equalsIgnoreCase(id)){
                    notificationManager.notify(notificationNo, notificationBuilder.build());
                }
            }
            else {
                notificationManager.notify(notificationNo, notificationBuilder.build());
            }
        }
        else {
            notificationManager.notify(notificationNo, notificationBuilder.build());
        }

    }

    /**
     * Returns true unless this app's package is found in the foreground; the default of true
     * covers the case where no match is found.
     */
    private boolean isAppIsInBackground(Context context) {
        boolean isInBackground = true;
        android.app.ActivityManager am = (android.app.ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Above KITKAT_WATCH it scans running processes marked IMPORTANCE_FOREGROUND and checks
        // their package lists.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.KITKAT_WATCH) {
            List<android.app.ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
            for (android.app.ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
                if (processInfo.importance == android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    for (String activeProcess : processInfo.pkgList) {
                        if (activeProcess.equals(context.getPackageName())) {
                            isInBackground = false;
                        }
                    }
                }
            }
        } else {
            // On older versions it asks for at most one task, the most recent, and compares the
            // package of its top activity.
            List<android.app.ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
            ComponentName componentInfo = taskInfo.get(0).topActivity;
            if (componentInfo.getPackageName().equals(context.getPackageName())) {
                isInBackground = false;
            }
        }
        return isInBackground;
    }


    /**
     * Posts a notification titled with the app name, with sound, vibration and auto-cancel; any
     * exception is caught and logged.
     */
    private void handleNotification(String message, String title, String screen, String type, String notificationTime, String notificationId, String action, String notificationAction) {

        try {
            Intent resultIntent;
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            // The SplashActivity intent carries the type under "screen", plus notificationId and
            // notificationAction; SINGLE_TOP with CLEAR_TOP reuses an existing SplashActivity at
            // the top of the task.
            resultIntent = new Intent(context, SplashActivity.class);
            resultIntent.setAction(action);
            resultIntent.putExtra("screen", type);
            resultIntent.putExtra("notificationId", notificationId);
            resultIntent.putExtra("notificationAction", notificationAction);
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            stackBuilder.addNextIntent(resultIntent);
            stackBuilder.addParentStack(MainActivityWithSidePanel.class);
            stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

            // From Lollipop the notification is tinted with the accent color; the older branch
            // sets the launcher icon as its small icon instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                Notification notification = new NotificationCompat.Builder(context)
                        .setColor(getResources().getColor(R.color.colorAccent)).setColorized(true)
                        .setAutoCancel(true)
                        .setWhen(generalHelper.getCurrentTimeInTimeZone())
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setContentTitle(getResources().getString(R.string.app_name))
                        .build();

                // Flags and defaults are ORed into the built Notification, adding sound, vibration
                // and auto-cancel to what the builder set.
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                notification.defaults |= Notification.DEFAULT_SOUND;
                notification.defaults |= Notification.DEFAULT_VIBRATE;
                // Assigns the shared field, so a later createChannels call reuses this manager.
                mNotificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
                System.out.println("Notification generated==> 222");
                Calendar myCalendar = Calendar.getInstance();
                long currentTimeMillis = myCalendar.getTimeInMillis();
                int notificationNo = (int) currentTimeMillis;
                mNotificationManager.notify(notificationNo, notification);
            } else {

                Notification notification = new NotificationCompat.Builder(context)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setAutoCancel(true)
                        .setWhen(generalHelper.getCurrentTimeInTimeZone())
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setContentTitle(getResources().getString(R.string.app_name))
                        .build();

                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                notification.defaults |= Notification.DEFAULT_SOUND;
                notification.defaults |= Notification.DEFAULT_VIBRATE;
                // Declared locally, so it shadows the field and leaves it unchanged in this
                // branch.
                NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
                System.out.println("Notification generated==> 1111");
                Calendar myCalendar = Calendar.getInstance();
                long currentTimeMillis = myCalendar.getTimeInMillis();
                int notificationNo = (int) currentTimeMillis;
                mNotificationManager.notify(notificationNo, notification);
            }
        } catch (Exception e) {
            e.printStackTrace();
            generalHelper.printLog("Err_notification", e.getMessage() + " ");
        }
    }

    //========================== Notification Code Start from here ==============================
    private String NOTIFICATION_CHANNEL = "";

    /**
     * Registers a high-importance channel with lights, vibration, badge and public lock-screen
     * visibility; once a channel with this id exists, Android keeps the user's settings for it, so
     * later changes here do not alter it.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public void createChannels(String CHANNEL_NAME, String CHANNEL_ID) {
        // Creates the manager only when the field is still null; the channel is still created on
        // every call.
        if (mNotificationManager == null)
            this.mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH);

        notificationChannel.enableLights(true);
        notificationChannel.enableVibration(true);
        notificationChannel.setLightColor(Color.parseColor("#0dbaf2"));
        notificationChannel.setShowBadge(true);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        mNotificationManager.createNotificationChannel(notificationChannel);
    }


    /**
     * From Lollipop on, Android draws small icons from their alpha channel only, so a separate
     * drawable is used there and the launcher mipmap on older versions.
     */
    private int getNotificationIcon() {
        boolean useWhiteIcon = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.notification_icon : R.mipmap.ic_launcher;
    }
    //========================== Notification Code End here ==============================
}
