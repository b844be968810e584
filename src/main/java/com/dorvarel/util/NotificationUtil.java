/*
 * Turns a JSON push payload into a posted system notification. It also keeps a preference flag for
 * whether pushes are wanted and an event-bus call that asks the home screen to refresh.
 * displayNotification reads title, msg and action from the payload and picks the drawer activity
 * for signed-in users, or the launch activity otherwise. It attaches the raw payload to that
 * intent, creates the "push" channel where the platform needs one and posts under a random id. A
 * payload that is not valid JSON is only logged, and nothing is shown.
 */
package com.dorvarel.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.elvovia.util.PrefUtility;
import com.androidquery.util.AQUtility;
import com.dorvarel.activity.LaunchActivity;
import com.dorvarel.activity.NavDrawerActivity;
import com.dorvarel.android.R;
import com.dorvarel.data.EventBusMessage;

import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationUtil {

    /**
     * Event code carried by the EventBusMessage in postRefreshHomeFragmentNotice; subscribers
     * match on this value.
     */
    public static int REFRESH_HOME_NOTICE = 7188;

    public static void setReceivePush(boolean b) {
        PrefUtility.put("is.notice", b);
    }

    public static boolean canReceivePush() {
        // The default is true, so pushes count as enabled until setReceivePush(false) has been
        // stored.
        return PrefUtility.getBoolean("is.notice", true);
    }

    public static void displayNotification(Context context, String pushMessage) {
        try {
            JSONObject jsonObject = new JSONObject(pushMessage);
            String urlAction = jsonObject.optString("action");
            jsonObject.optString("url");
            String message = jsonObject.optString("msg");
            // optString returns an empty string for missing keys, so absent fields show as blank
            // text rather than throwing.
            String title = jsonObject.optString("title");

            AQUtility.debug("show notification", message);

            Intent launchIntent;
            if (ProfileManager.getDefault().isSignedIn()) {
                AQUtility.debug("launch drawer");
                launchIntent = new Intent(context, NavDrawerActivity.class);
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                // The ticket id is read only when action is "ticket". Otherwise, or when that id
                // is empty, the intent is flagged to show messages instead.
                String ticketId = "";
                if ("ticket".equals(urlAction)) {
                    ticketId = jsonObject.optString("ticketId");
                }

                if (TextUtils.isEmpty(ticketId)) {
                    launchIntent.putExtra("intent.show.message", true);
                } else {
                    launchIntent.putExtra("intent.ticket.id", ticketId);
                }

            } else {
                AQUtility.debug("launch welcome");
                launchIntent = new Intent(context, LaunchActivity.class);
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            }
            launchIntent.putExtra("pushMessage", pushMessage);

            BitmapFactory.decodeResource(context.getResources(),
                    R.mipmap.dorvarel_appicon_1024_android);
            // Intents that differ only in extras count as equal. With request code 0,
            // FLAG_CANCEL_CURRENT therefore replaces any earlier pending intent, and the new one
            // carries this payload.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            // Fallback accent colour, kept if the resource lookup throws.
            int colorF = 0xFFFF3737;
            try {
                colorF = context.getResources().getColor(R.color.app_primary_color1);
            } catch (Exception e) {
            }

            String channelId = "push";
            // Notification channels exist only from API 26 on. Creating a channel whose id already
            // exists does not make a duplicate.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                        new NotificationChannel(channelId, context.getString(R.string.lbl_notifications), NotificationManager.IMPORTANCE_DEFAULT));
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                    .setColor(colorF)
                    .setSmallIcon(getNotificationIcon())
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setContentIntent(contentIntent);

            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

            Notification notification = builder.build();
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Random r = new Random();
            // nextInt(8999) yields 0 to 8998, so ids fall between 1000 and 9998. Separate ids let
            // several notifications stay visible, and a repeated id replaces the earlier one.
            int i1 = r.nextInt(8999) + 1000;
            notificationManager.notify(i1, notification);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    private static int getNotificationIcon() {
        // From Lollipop on, the small icon uses the final3 mipmap; earlier versions use the 1024
        // app icon.
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.mipmap.dorvarel_appicon_final3 : R.mipmap.dorvarel_appicon_1024_android;
    }

    public static void postRefreshHomeFragmentNotice() {
        EventBus.getDefault().post(new EventBusMessage(REFRESH_HOME_NOTICE));
    }
}
