/*
 * Turns incoming Firebase messages that carry a data payload into one system notification whose
 * tap starts the app at WelcomeActivity. onMessageReceived reads title and body with fallbacks,
 * showNotification builds the launch intent, channel and notification, and buildExtras puts the
 * words after "by" from the body into the aicamName extra. Messages with an empty data map produce
 * no notification.
 */
package com.teltario.aicam.aicam_android;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.teltario.aicam.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    public MyFirebaseMessagingService() {
    }

    /**
     * Collecting starts after the first word beginning with "by" and stops at a word beginning
     * with "in" that sits third from last. Example: "Motion detected by Front Door in 2 min" gives
     * 8 words, and "in" is at index 5 = 8 - 3, so the result is "Front Door". Later words
     * beginning with "by" are dropped, and an "in" word in any other position is kept. A null
     * body, or one with no "by" word, gives an empty name.
     */
    private Bundle buildExtras(String messageBody) {
        StringBuilder strBuf = new StringBuilder();
        if(messageBody != null) {
            String[] s = messageBody.split(" ");
            boolean isBeginStore = false;
            for (int i = 0; i < s.length; i++) {
                if (s[i].startsWith("by")) {
                    isBeginStore = true;

                } else if (s[i].startsWith("in") && i == s.length - 3) {
                    // stop before the trailing "in ..." part of the message
                    break;

                } else if (isBeginStore) {
                    strBuf.append((strBuf.length() == 0) ? s[i] : (" " + s[i]));
                }
            }
        }
        Bundle extras = new Bundle();
        extras.putString( "aicamName", strBuf.toString());
        String tmpMsg = "[" + MyFirebaseMessagingService.class.getSimpleName() + "] aicamName: " + strBuf.toString();
        return extras;
    }

    /**
     * API 21 and later get the white drawable, older versions the launcher mipmap.
     */
    private int notificationIcon() {
        boolean isLollipopAbove = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        if(isLollipopAbove)
            return R.drawable.ic_launcher_white;
        else
            return R.mipmap.ic_launcher;
    }

    /**
     * msg must be non-null because its length is read; onMessageReceived passes "" instead of
     * null.
     */
    private void showNotification(String title, String msg) {
        Intent intent = new Intent(getBaseContext(), WelcomeActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory( Intent.CATEGORY_LAUNCHER );
        // CLEAR_TASK combined with NEW_TASK clears the app's existing task before WelcomeActivity
        // starts.
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        intent.setFlags(flags);

        intent.putExtras(buildExtras(msg));

        // Every notification uses request code 0, so FLAG_CANCEL_CURRENT cancels the earlier
        // PendingIntent and the newest extras are used.
        PendingIntent pending = PendingIntent.getActivity(getBaseContext(), 0 , intent, PendingIntent.FLAG_CANCEL_CURRENT);

        Context context = getBaseContext();

		/* finalize build */
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, getString(R.string.notification_channel_default));
        mBuilder.setSmallIcon(notificationIcon());
        mBuilder.setContentTitle(title);
        mBuilder.setContentText(msg);
        mBuilder.setAutoCancel(false);
        // -1 is Notification.DEFAULT_ALL: default sound, vibration and lights.
        mBuilder.setDefaults(-1);
        mBuilder.setContentIntent(pending);
        // Bodies longer than 10 characters get BigTextStyle so the full text shows when expanded.
        if(msg.length() > 10) {
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            style.bigText(msg);
            mBuilder.setStyle(style);
        }

        NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without a NotificationManager nothing is posted.
        if (mNotifyMgr == null)
            return;

        // From API 26 a channel with the builder's channel id has to exist; re-creating an
        // existing channel does not change its importance, so this runs on each message.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel mChannel = new NotificationChannel(getString(R.string.notification_channel_default), "AiCam Alarm", NotificationManager.IMPORTANCE_DEFAULT);
            mNotifyMgr.createNotificationChannel(mChannel);
        }

        // The fixed id 0 makes each new notification replace the previous one instead of stacking.
        mNotifyMgr.notify(0, mBuilder.build());
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String tmp = "onMessageReceived:"+remoteMessage.getFrom();
        tmp = "onMessageReceived getData():"+remoteMessage.getData();

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Map<String,String> body = remoteMessage.getData();
            String title = null, bodyStr = null;

            // A missing title or body falls back to a fixed title or an empty string, so
            // showNotification never receives null.
            title = (body.get("title") == null)? "Vendor AiCam Alarm" : body.get("title");
            bodyStr = (body.get("body") == null)? "" : body.get("body");
            showNotification(title, bodyStr);
        }
    }
}
