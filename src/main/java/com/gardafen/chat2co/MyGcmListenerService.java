/*
 * Turns push messages into either a status-bar notification or a full-screen incoming-call screen,
 * but only while a user is logged in and the app is not marked as running. onMessageReceived
 * copies the payload's string fields, reads send_time as seconds, and passes them to
 * showNotification. Text messages and stale or undated calls become notification id 1. A call less
 * than a minute old starts CallPopupActivity instead, unless the chat is flagged busy.
 */
package com.gardafen.chat2co;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.google.android.gms.gcm.GcmListenerService;
import com.gardafen.chat2co.utils.CommonUtilities;
import com.vdurmont.emoji.EmojiParser;

public class MyGcmListenerService extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {

        // A logged-out user gets nothing, whatever the payload holds.
        if (!CommonUtilities.isLogin()) return;

        // A null flag counts as not running; while the flag is true this method does nothing.
        if (Chat2Application.appIsRunning == null || !Chat2Application.appIsRunning) {

            if (data == null) return;

            // Payloads without an action key are dropped, and every other field falls back to an
            // empty string when absent.
            if (data.getString("action") != null) {

                String action = data.getString("action", "");
                String message = data.getString("message", "");
                String room = data.getString("room", "");
                String from_id = data.getString("from_id", "");
                String from_name = data.getString("from_name", "");
                String from_avatar = data.getString("from_avatar", "");
                String caller_type = data.getString("caller_type", "");

                double send_time = 0;

                // send_time stays 0 when absent, which later makes any call count as missed. A
                // non-numeric value makes parseDouble throw NumberFormatException out of this
                // method.
                if (data.getString("send_time") != null) {
                    send_time = Double.parseDouble(data.getString("send_time", "0"));
                }

                showNotification(action, message, room, from_id, from_name, from_avatar, caller_type, send_time);

            }
        }
    }

    /**
     * For any action other than text, a call counts as live only if send_time is set and lies
     * within 60 seconds either side of now. Otherwise it is treated as missed and shown like a
     * text.
     */
    private void showNotification(String action, String message, String room, String from_id, String from_name, String from_avatar, String caller_type, double send_time) {

        boolean isMiscalled = false;

        // dif is one minute in milliseconds (60000), so dif / 1000 gives a 60-second window. nt is
        // the current time in whole seconds, the same unit as send_time.
        double dif = DateUtils.MINUTE_IN_MILLIS;
        double nt = Math.floor(System.currentTimeMillis() / 1000);

        // Example: nt = 1000 and send_time = 970 give 30, inside (-60, 60], so the call is live.
        // send_time = 900 gives 100, outside the window, so the call is missed.
        if (!action.equals("text") && send_time > 0 && nt - send_time > -(dif / 1000) && nt - send_time <= dif / 1000) {
            isMiscalled = false;
        } else {
            if (!action.equals("text")) {
                isMiscalled = true;
            }
        }

        if (action.equals("text") || isMiscalled) {

            String message_format;

            if (!action.equals("text")) {
                // Missed calls show a localized string naming the caller instead of a message
                // body.
                message_format = this.getString(R.string.miscalled_from, from_name);
            } else {
                // Emoji aliases in the text are converted to their Unicode characters.
                message_format = EmojiParser.parseToUnicode(message);
            }

            String uriPath = "android.resource://" + this.getPackageName() + "/" + R.raw.alarm;
            Uri soundUri = Uri.parse(uriPath);

            String app_name = this.getResources().getString(R.string.app_name);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.logo_small)
                    .setContentTitle(app_name)
                    .setContentText(message_format);

            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("notify_text_from_id", from_id);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // extras with the newest sender id.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            mBuilder.setContentIntent(contentIntent);
            mBuilder.setSound(soundUri);
            mBuilder.setAutoCancel(true);
            mBuilder.setOnlyAlertOnce(true);

            NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed id 1 makes each new notification replace the previous one instead of
            // stacking.
            mNotificationManager.notify(1, mBuilder.build());

        } else {

            // A live call is dropped without any notice while the chat is marked busy; a null flag
            // counts as not busy.
            if (Chat2Application.isChatBusy != null && Chat2Application.isChatBusy) {
                return;
            }

            // The device is woken only after a room and a caller name are confirmed present.
            if (TextUtils.isEmpty(room) || TextUtils.isEmpty(from_name)) return;

            CommonUtilities.wakeDevice(true);

            if (from_id.length() != 0 && from_name.length() != 0) {
                // The caller id must also be non-empty. NEW_TASK is required because a service has
                // no activity task to start into.
                Intent callIntent = new Intent(Chat2Application.getInstance(), CallPopupActivity.class);
                callIntent.putExtra("callUserName", from_name);
                callIntent.putExtra("callUserAvatar", from_avatar);
                callIntent.putExtra("callUserId", from_id);
                callIntent.putExtra("callType", caller_type);
                callIntent.putExtra("room", room);
                callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(callIntent);
            }
        }
    }
}
