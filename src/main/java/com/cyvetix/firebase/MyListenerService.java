/*
 * Handles each incoming push message. A message with status 19 only reports a block through
 * BlockActionCallback. Every other message may update the local "message_count_db" database, fire
 * in-app callbacks chosen by its status and req_type fields, and then post a single notification
 * that opens MainActivity. The payload map is turned into msgObject once, and every later step
 * reads its fields from that object.
 */
package com.cyvetix.firebase;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.cyvetix.R;
import com.cyvetix.activity.MainActivity;
import com.cyvetix.callbacks.ActionCallBack;
import com.cyvetix.callbacks.BlockActionCallback;
import com.cyvetix.callbacks.CancelDateCallBack;
import com.cyvetix.callbacks.ChatDateDataRefresh;
import com.cyvetix.callbacks.DateAcceptNotificationCallback;
import com.cyvetix.database.DBHelper;
import com.cyvetix.utility.Logger;
import com.cyvetix.utility.Utils;

import java.util.Map;

import org.json.JSONObject;

public class MyListenerService extends FirebaseMessagingService {

    private final String TAG = MyListenerService.class.getCanonicalName();
    /**
     * Rebuilt from each message's data in onMessageReceived, so it only holds the latest payload.
     */
    private JSONObject msgObject;
    /**
     * Holds the id of an earlier notification to cancel; it is only set for chat and date
     * messages.
     */
    private int mNotifId;

    /**
     * Keeps the device's push token, which sign-in, registration, UpdateFCMTokenService and the chat
     * heartbeat send as the "firebase_token" preference.
     */
    @Override
    public void onNewToken(String token) {
        Utils.getInstance().initSharedPrefs(this);
        Utils.getInstance().saveString("firebase_token", token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Prints the whole message through Logger.e before any parsing, so malformed payloads
        // still show up in the log.
        Logger.e(TAG, "MESSAGE ==> " + remoteMessage);

        String messageFrom = remoteMessage.getFrom();
        String messageId = remoteMessage.getMessageId();
        Map<String, String> data = remoteMessage.getData();

        // The data values arrive as strings, and optInt parses them. So "19" reads as 19, while an
        // absent or non-numeric status reads as 0.
        msgObject = new JSONObject(remoteMessage.getData());


        // A block event stops here and fires no database update, callback or notification.
        if (msgObject.optInt("status") == 19) {

            /*
             * when user has blocked user, while chat is open ==
             * remove user from the chat
             * */

            String userID = msgObject.optString("user_name");
            String chatID = msgObject.optString("chat_id");

            BlockActionCallback.getInstance().setBlockAction(userID, chatID);

        } else {

            // Shared by the status cases and by the message-count update for chat messages further
            // down.
            DBHelper dbHelper = new DBHelper(this, "message_count_db");

            if (msgObject != null) {

                Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                Logger.e(TAG, "NOTIFICATION JSON ==> " + msgObject.toString());

                int status = 0;

                String chat_id = msgObject.optString("chat_id");

                // An absent type gives an empty string and becomes 0. Any other value must be a
                // decimal integer, otherwise Integer.parseInt throws and no notification is
                // posted.
                int type = msgObject.optString("type").isEmpty() ? 0 : Integer.parseInt(msgObject.optString("type"));

                String name = null;
                // Without a status field, status stays 0. No switch case matches 0, so the message
                // still produces a notification but changes no date state.
                if (msgObject.has("status")) {

                    status = msgObject.optInt("status");

                }

                // Name stays null when cyvetix_name is absent, and later concatenation then writes
                // the text "null".
                if (msgObject.has("cyvetix_name")) {

                    name = msgObject.optString("cyvetix_name");

                }


                NotificationCompat.Builder notificationBuilder =
                        new NotificationCompat.Builder(this);

                notificationBuilder.setContentTitle(msgObject.optString("title"));
                notificationBuilder.setContentText(msgObject.optString("message"));
                notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);

                notificationBuilder.setSmallIcon(R.drawable.ic_logo_transparent);

                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                // The extras are filled in below, after the status-specific work, so that they
                // describe this message.
                Intent intent = new Intent(this, MainActivity.class);

                // Each date status writes a pair of numbers to updateChatDateNotification.
                // Statuses 1, 2, 4, 9, 11 and 17 pass 2,1; statuses 3, 5, 6, 7 and 8 pass 1,2;
                // status 10 passes 1,0; status 13 touches no chat row. Statuses with no case, such
                // as 12, only fall through to the notification.
                switch (status) {

                    case 1:

                        dbHelper.updateChatDateNotification(chat_id, type, 2, 1);

                        // A second helper on the same database name runs moveMessagesToDate after
                        // the notification row has been updated.
                        DBHelper dbHelper1 = new DBHelper(this, "message_count_db");

                        dbHelper1.moveMessagesToDate(chat_id);

                        CancelDateCallBack.getInstance().setAction("action_refresh_user_menu_list", chat_id);

                        break;

                    case 2:

                        dbHelper.updateChatDateNotification(chat_id, type, 2, 1);

                        CancelDateCallBack.getInstance().setAction("action_refresh_user_menu_list", chat_id);

                        break;

                    case 3:

                        dbHelper.updateChatDateNotification(chat_id, type, 1, 2);

                        CancelDateCallBack.getInstance().setAction("action_refresh_user_menu_list", chat_id);

                        break;

                    case 4:

                        dbHelper.updateChatDateNotification(chat_id, type, 2, 1);

                        CancelDateCallBack.getInstance().setAction("action_refresh_user_menu_list", chat_id);
                        // The dialog payload is one comma-joined string. For example, chat 42 with
                        // no cyvetix_name and type 1 gives "42,null,1".
                        CancelDateCallBack.getInstance().setAction("action_show_reschedule_cancel_dialog", chat_id + "," + name + "," + type);

                        break;

                    case 5:

                        dbHelper.updateChatDateNotification(chat_id, type, 1, 2);

                        /*
                         * event bus to update locally
                         */
                        CancelDateCallBack.getInstance().setAction("action_refresh_cyvetix_menu_list", chat_id);

                        // The date_info field is passed on as raw text, or as an empty string when
                        // it is absent, for the listener to parse.
                        String json = msgObject.optString("date_info");

                        CancelDateCallBack.getInstance().setAction("action_date_request", json.toString());

                        break;

                    case 6:

                        dbHelper.updateChatDateNotification(chat_id, type, 1, 2);

                        CancelDateCallBack.getInstance().setAction("action_refresh_user_menu_list", chat_id);

                        break;

                    case 7:

                        dbHelper.updateChatDateNotification(chat_id, type, 1, 2);

                        CancelDateCallBack.getInstance().setAction("action_refresh_user_menu_list", chat_id);
                        CancelDateCallBack.getInstance().setAction("SHOW_DIALOG_GO_TO_DATE_TO_CLIENT", chat_id + "," + name);

                        break;

                    case 8:

                        dbHelper.updateChatDateNotification(chat_id, type, 1, 2);

                        CancelDateCallBack.getInstance().setAction("action_refresh_cyvetix_menu_list", chat_id);


                        break;

                    case 9:

                        dbHelper.updateChatDateNotification(chat_id, type, 2, 1);

                        /*
                         * notify locally date ends with accept of cyvetix reschedule
                         */

                        CancelDateCallBack.getInstance().setAction("action_refresh_cyvetix_menu_list", chat_id);

                        break;

                    case 10:

                        dbHelper.updateChatDateNotification(chat_id, type, 1, 0);

                        CancelDateCallBack.getInstance().setAction("action_refresh_user_menu_list", chat_id);


                        break;

                    case 11:

                        dbHelper.updateChatDateNotification(chat_id, type, 2, 1);

                        CancelDateCallBack.getInstance().setAction("action_refresh_cyvetix_menu_list", chat_id);


                        String json_2 = msgObject.optString("date_info");

                        CancelDateCallBack.getInstance().setAction("action_reschedule_request", json_2.toString());

                        break;

                    case 13:

                        // Only asks for a profile refresh, without a chat id, so chat_id and type
                        // are not used here.
                        ActionCallBack.getInstance().setAction("refresh_profile", null);

                        break;

                    case 17:

                        dbHelper.updateChatDateNotification(chat_id, type, 2, 1);

                        // Reads chat_id again rather than using chat_id above; both yield the same
                        // value.
                        CancelDateCallBack.getInstance().setAction("action_cancel_date_kick_user_from_chat", msgObject.optString("chat_id"));

                        break;

                }

                intent.putExtra("req_type", msgObject.optString("req_type"));

                // A date_request message also removes the user from that chat, but only when the
                // payload carries chat_id.
                if (msgObject.optString("req_type").equals("date_request")) {

                    if (msgObject.has("chat_id"))
                        CancelDateCallBack.getInstance().setAction("action_cancel_date_kick_user_from_chat", msgObject.optString("chat_id"));
                }

                // Chat and date messages use the key "chatID", while the date status cases above
                // read "chat_id".
                if (msgObject.optString("req_type").equals("chat_message")
                        || msgObject.optString("req_type").equals("date_message")) {

                    intent.putExtra("chatID", msgObject.optString("chatID"));

                    intent.putExtra("message_count", msgObject.optInt("message_count"));

                    mNotifId = msgObject.optInt("notification_id");

                    // A notification_id of 0, including an absent one, skips the cancel, because 0
                    // is what optInt returns for a missing field.
                    if (mNotifId != 0) {

                        notificationManager.cancel(mNotifId);
                    }

                    dbHelper.updateMessageCount(msgObject.optString("chatID"), msgObject.optInt("message_count"), msgObject.optInt("type"), msgObject.optInt("chat_type"));

                    // The flag tells ChatDateDataRefresh listeners whether the message belonged to
                    // a chat (true) or not (false).
                    ChatDateDataRefresh.getInstance().refreshData(true);

                } else {

                    ChatDateDataRefresh.getInstance().refreshData(false);

                }

                // Accepted-date statuses 1 and 7 also notify DateAcceptNotificationCallback,
                // passing the name, which may be null.
                if (status == 1 || status == 7) {

                    DateAcceptNotificationCallback.getInstance().refreshData(msgObject.optInt("type"), name, status);

                }

                intent.putExtra("type", msgObject.optInt("type"));

                // With the fixed request code 11 and FLAG_UPDATE_CURRENT, every notification
                // shares one PendingIntent. The latest message's extras overwrite earlier ones, so
                // an older notification opens with the newest data.
                PendingIntent resultPendingIntent =
                        PendingIntent.getActivity(
                                this,
                                11,
                                intent,
                                PendingIntent.FLAG_UPDATE_CURRENT
                        );

                notificationBuilder.setContentIntent(resultPendingIntent);
                notificationBuilder.setAutoCancel(true);

                // Prefs are set up before the read because a service may start without the app's
                // UI having done it.
                Utils.getInstance().initSharedPrefs(this);

                if (Utils.getInstance().getBool("is_app_sound_enabled")) {

                    notificationBuilder.setSound(uri);
                    // The pattern alternates wait and vibrate: wait 500 ms, vibrate 500 ms, wait
                    // 500 ms, vibrate 500 ms.
                    notificationBuilder.setVibrate(new long[]{500, 500, 500, 500});

                }

                // The fixed id 10 makes each new notification replace the previous one instead of
                // stacking.
                notificationManager.notify(10, notificationBuilder.build());


                // Log at the end
                Logger.e("FCM", "FROm " + messageFrom + " ID " + messageId + " Body " + data.get("message"));
            }
        }
    }


}
