/*
 * Receives Firebase Cloud Messaging pushes and turns their data payloads into Android
 * notifications or into requests to the GPS service. onMessageReceived first makes sure the
 * notification channel exists. It then reads the numeric Type field and passes the Data field to a
 * handler. Alert, text, task-update and chat messages become notifications. Rule, interval,
 * custom-alert and zone messages start a repository sync or an intent to GpsService, and an intent
 * is only sent when that service is already running. The static sendPush lets other code post
 * through the same channel and builder path, and onNewToken sends a refreshed token to the server.
 */
package com.veltevex.firebase;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.veltevex.R;
import com.veltevex.activity.HomeActivity;
import com.veltevex.db.GeofenceDb;
import com.veltevex.entity.CustomAlertDataEntity;
import com.veltevex.entity.Event;
import com.veltevex.entity.NewMessageNotification;
import com.veltevex.entity.TaskUpdatedNotification;
import com.veltevex.messaging.MessagingApp;
import com.veltevex.model.AlertModel;
import com.veltevex.repository.GeofencingRepository;
import com.veltevex.repository.OnResponseListener;
import com.veltevex.repository.model.FirebaseTokenModel;
import com.veltevex.server.ServerManager;
import com.veltevex.service.GpsService;
import com.veltevex.utils.Utils;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.greenrobot.eventbus.EventBus;

public class PushNotificationService extends FirebaseMessagingService {

    /**
     * Group keys passed to setGroup; the system bundles notifications that share a key. Of these,
     * only TASKS_GROUP and NEW_MESSAGES_GROUP are used inside this class.
     */
    public static final String GPS_SERVICE_GROUP = "com.veltevex.GPS_SERVICE";
    public static final String MOVEMENTS_GROUP = "com.veltevex.MOVEMENTS";
    public static final String TASKS_GROUP = "com.veltevex.TASKS";
    public static final String CONNECTION_GROUP = "com.veltevex.CONNECTION";
    public static final String ACCURACY_GROUP = "com.veltevex.ACCURACY";
    public static final String NEW_MESSAGES_GROUP = "com.veltevex.NEW_MESSAGE";

    /**
     * Codes compared with the numeric Type field of the data payload in onMessageReceived.
     */
    private static final int ALERT_EXCLUSION_ZONE = 10;
    private static final int ALERT_ZONE_EXPIRE = 8;
    private static final int NEW_MESSAGE_TYPE = 3;
    private static final int TASK_SIMPLE_TEXT_NOTIFICATION = 4;
    private static final int TASK_REFRESH_USER_RULES = 5;
    private static final int INTERVAL_UPDATED = 6;
    private static final int UPDATE_CUSTOM_ALERTS = 7;
    private static final int TASK_UPDATED = 9;
    private static final int ALERT_USER_TYPE = 1;
    private static final int UPDATE_KML_TYPE = 2;

    /**
     * Channel id shared by every notification built in this class; prepareNotifChannel creates the
     * channel under this id.
     */
    public static String PUSH_NOTIFICATION_CHANNEL = "geofencing-push";

    /**
     * Written only by the onSuccess callback in forceIntervalRequest; the failure callbacks leave
     * it unchanged, so it holds the last interval received, or null if none has arrived yet.
     */
    private Long mTimeout;

    @Override
    public void onMessageReceived(final RemoteMessage pMessage) {
        // Preparing the channel before any handler runs means that each notification posted below
        // has its channel on API 26 and later.
        super.onMessageReceived(pMessage);
        NotificationManagerCompat managerCompat = NotificationManagerCompat.from(PushNotificationService.this);
        prepareNotifChannel(managerCompat, PUSH_NOTIFICATION_CHANNEL, getString(R.string.app_name));
        // Messages that carry no data map are not handled here.
        if (pMessage.getData().size() > 0) {
            final String type = pMessage.getData().get("Type");
            Log.d("PushNotificationService", "id: " + type + "\nData: " + pMessage.getData().get("Data"));
            if (type != null) {
                // Type must be a decimal integer, because parseInt throws on any other text. Codes
                // without a case are ignored. For example, Type "6" runs forceIntervalRequest, and
                // Type "1" and Type "4" both go to showMessage.
                switch (Integer.parseInt(type)) {
                    case ALERT_USER_TYPE:
                        showMessage(pMessage.getData().get("Data"), managerCompat);
                        break;
                    case NEW_MESSAGE_TYPE:
                        publishNewMessageNotification(pMessage.getData().get("Data"), managerCompat);
                        break;
                    case TASK_SIMPLE_TEXT_NOTIFICATION:
                        showMessage(pMessage.getData().get("Data"), managerCompat);
                        break;
                    case TASK_REFRESH_USER_RULES:
                        forceUpdateUserRules();
                        break;
                    case INTERVAL_UPDATED:
                        forceIntervalRequest();
                        break;
                    case TASK_UPDATED:
                        taskUpdated(pMessage.getData().get("Data"), managerCompat);
                        break;
                    case UPDATE_CUSTOM_ALERTS:
                        forceUpdateCustomAlerts();
                        break;
                    case ALERT_ZONE_EXPIRE:
                        runGpsServiceWithDataExtra("EXTRA_ALERT_ZONE_EXPIRE", pMessage.getData().get("Data"));
                        break;
                    case ALERT_EXCLUSION_ZONE:
                        runGpsServiceWithDataExtra("EXTRA_ALERT_EXCLUSION_ZONE", pMessage.getData().get("Data"));
                        break;
                }
            }
        }
    }

    /**
     * Delivers data to GpsService as a string extra, only when the service is already running;
     * otherwise the data is dropped. Calling startService on a running service hands the intent to
     * its onStartCommand.
     */
    private void runGpsServiceWithDataExtra(String extra, String data) {
        if (Utils.isServiceRunning(this, GpsService.class)) {
            Intent intent = new Intent(this, GpsService.class);
            intent.putExtra(extra, data);
            startService(intent);
        }
    }

    /**
     * The sync happens inside the repository; this service only triggers it.
     */
    private void forceUpdateCustomAlerts() {
        MessagingApp.Companion.getCustomAlertsRepository().syncCustomAlerts();
    }

    /**
     * Same pattern as runGpsServiceWithDataExtra, but with a boolean flag and no payload.
     */
    public void forceUpdateUserRules() {
        if (Utils.isServiceRunning(this, GpsService.class)) {
            Intent intent = new Intent(this, GpsService.class);
            intent.putExtra("EXTRA_UPDATE_USER_RULES", true);
            this.startService(intent);
        }
    }

    /**
     * The repository call is blocking, so the extra sent below carries the interval just read, or
     * null when it could not be read.
     */
    public void forceIntervalRequest() {
        // The repository answers before it returns, so the service gets the interval just read
        ServerManager.getInstance(getBaseContext()).getRepository().getReportingInterval(new OnResponseListener<Long>() {
            @Override
            public void onSuccess(Long body, int code) {
                // Callbacks run on the caller's listener, so this assignment is what the extra set
                // below can see.
                mTimeout = body;
            }

            @Override
            public void onAuthError(int errorCode, String error) {}

            @Override
            public void onApiError(int errorCode) {}

            @Override
            public void onException(Exception pE) {}
        });

        // The interval extra is a boxed Long taken from mTimeout, so a null value is what
        // GpsService receives if no success has been recorded.
        if (Utils.isServiceRunning(this, GpsService.class)) {
            Intent intent = new Intent(this, GpsService.class);
            intent.putExtra("EXTRA_INTERVAL_UPDATE_REQUEST", true);
            intent.putExtra("EXTRA_INTERVAL_UPDATE_REQUEST_ACTUAL_TIME", mTimeout);
            this.startService(intent);
        }
    }

    /**
     * Data must hold a JSON object, because Gson returns null for null or empty input and
     * getMessage is then called on the result. Passing 111 as the redirect screen puts
     * redirect_screen=111 into the HomeActivity intent, next to task_id.
     */
    private void taskUpdated(String pData, final NotificationManagerCompat pCompat) {
        Gson pGson = new GsonBuilder().create();
        TaskUpdatedNotification pTaskUpdate = pGson.fromJson(pData, TaskUpdatedNotification.class);
        String pTitle = getString(R.string.app_name);
        String pMessage = pTaskUpdate.getMessage();
        Intent pIntent = new Intent(this, HomeActivity.class);
        pIntent.putExtra("task_id", pTaskUpdate.getTaskId());
        publishNotification(this, pTitle, pMessage, pIntent, pCompat, TASKS_GROUP, 111, false);
    }

    /**
     * Used for both alert-user and plain text pushes. The notification carries no redirect screen,
     * because -1 is passed.
     */
    private void showMessage(String pData, final NotificationManagerCompat pCompat) {
        Gson pGson = new Gson();
        AlertModel pAlertModel = pGson.fromJson(pData, AlertModel.class);
        String pTitle = getString(R.string.app_name);
        String pMessage = pAlertModel.mMessage;
        Intent pIntent = new Intent(this, HomeActivity.class);
        publishNotification(this, pTitle, pMessage, pIntent, pCompat, TASKS_GROUP, -1, false);
        // A custom alert attached to the alert is wrapped in CustomAlertDataEntity, serialized
        // again, and forwarded under EXTRA_CUSTOM_ALERT; this reaches GpsService only if it is
        // running.
        if (pAlertModel.customAlert != null) {
            Gson gson = new GsonBuilder().create();
            String alert = gson.toJson(new CustomAlertDataEntity(-1, pAlertModel.customAlert, false));
            runGpsServiceWithDataExtra("EXTRA_CUSTOM_ALERT", alert);
        }
    }

    /**
     * The chat id serves as the notification id, so a new message in the same chat replaces that
     * chat's earlier notification. For example, messages in chats 5, 5 and 7 leave two chat
     * notifications under one summary.
     */
    private void publishNewMessageNotification(String pData, final NotificationManagerCompat pCompat) {
        Gson pGson = new GsonBuilder().create();
        NewMessageNotification pNewMessage = pGson.fromJson(pData, NewMessageNotification.class);
        // The stored auth token is embedded in the chat PendingIntent so that HomeActivity
        // receives it as a Bearer value.
        PendingIntent pendingIntent = buildChatActivityIntent(getToken(), pNewMessage.getChatId());
        Notification pMessageNotification = new NotificationCompat.Builder(this, PUSH_NOTIFICATION_CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(pNewMessage.getUsername())
                .setContentText(pNewMessage.getMessage())
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setGroup(NEW_MESSAGES_GROUP)
                .build();

        Notification pSummaryNotification = new NotificationCompat.Builder(this, PUSH_NOTIFICATION_CHANNEL)
                .setContentTitle("You have new messages")
                .setContentText("You have new messages")
                .setSmallIcon(R.drawable.ic_notification)
                .setStyle(new NotificationCompat.InboxStyle()
                        .setSummaryText("You have new messages"))
                .setGroup(NEW_MESSAGES_GROUP)
                .setAutoCancel(true)
                .setGroupSummary(true)
                .build();
        // Notifications are keyed by tag plus id, so this untagged post cannot collide with the
        // tagged summary even when the chat id is 0.
        pCompat.notify(pNewMessage.getChatId(), pMessageNotification);
        // The summary is tagged with the group, so each call updates the one summary.
        pCompat.notify(NEW_MESSAGES_GROUP, 0, pSummaryNotification);
    }

    /**
     * The pSilent flag makes the notification silent, and pRedirectScreen is added to the
     * intent only when it is not -1.
     */
    private static void publishNotification(final Context pContext, String pTitle, String pMessage, Intent pIntent, final NotificationManagerCompat pCompat, String pGroup, int pRedirectScreen, boolean pSilent) {
        // All posts from this method share one channel; the caller picks the group.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(pContext, PUSH_NOTIFICATION_CHANNEL);
        builder.setTicker(pTitle)
                .setContentTitle(pTitle)
                .setContentText(pMessage)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .setSummaryText(pMessage)
                        .bigText(pMessage))
                .setGroup(pGroup)
                .setSmallIcon(R.drawable.ic_notification)
                .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL);
        if (pSilent) {
            builder.setNotificationSilent();
        }

        if (pRedirectScreen != -1) {
            pIntent.putExtra("redirect_screen", pRedirectScreen);
        }
        // FLAG_UPDATE_CURRENT replaces the extras of a matching existing PendingIntent, and the
        // request code is part of that match. Whether earlier notifications keep their own extras
        // therefore depends on the values NotificationID.getID returns. FLAG_IMMUTABLE stops the
        // receiver from filling in the intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(pContext, NotificationID.getID(), pIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        // With a null manager the PendingIntent is still created, but nothing is posted.
        if (pCompat != null) {
            // The notification id comes from a second getID call, separate from the request code
            // above.
            int id = NotificationID.getID();
            pCompat.notify(id, builder.build());
        }
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        // The token posted is read from FirebaseInstanceId rather than taken from the parameter s.
        // It is saved locally first and then sent to the server.
        GeofencingRepository repository = ServerManager.getInstance(getApplicationContext()).getRepository();
        String pToken = FirebaseInstanceId.getInstance().getToken();
        repository.saveToken(pToken);
        FirebaseTokenModel pModel = new FirebaseTokenModel();
        pModel.mToken = pToken;
        repository.pushFirebaseToken(pModel, new OnResponseListener<Void>() {
            @Override
            public void onSuccess(Void body, int code) {}

            @Override
            public void onAuthError(int pErrorCode, String pErrorDescription) {
                // Only a 401 clears the stored token row in GeneralAttribute and broadcasts
                // AUTHENTICATION_ERROR on EventBus for subscribers; other auth, API and exception
                // outcomes are ignored.
                if (pErrorCode == 401) {
                    GeofenceDb.getInstance().execSQL("DELETE FROM GeneralAttribute WHERE attrKey='token'");
                    EventBus.getDefault().post(Event.AUTHENTICATION_ERROR);
                }
            }

            @Override
            public void onApiError(int pErrorCode) {}

            @Override
            public void onException(Exception pE) {}
        });
    }

    /**
     * Channels exist only from API 26. A channel is created with default importance only when none
     * exists under the id, so after the first call the existing channel and its name are left as
     * they are.
     */
    private static void prepareNotifChannel(NotificationManagerCompat pManagerCompat, String pChannelId, String pName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel pExistingChannel = pManagerCompat != null ? pManagerCompat.getNotificationChannel(pChannelId) : null;
            if (pExistingChannel == null) {
                NotificationChannel pNotificationChannel = new NotificationChannel(pChannelId, pName, NotificationManager.IMPORTANCE_DEFAULT);
                if (pManagerCompat != null) {
                    pManagerCompat.createNotificationChannel(pNotificationChannel);
                }
            }
        }
    }

    /**
     * Reads TOKEN from the private AuthPref preferences, returning the default when no value is
     * saved.
     */
    private String getToken() {
        SharedPreferences sharedPreferences = getSharedPreferences("AuthPref", Context.MODE_PRIVATE);
        String token = sharedPreferences.getString("TOKEN", "");
        return token;
    }

    /**
     * Opens HomeActivity with the chat id, the Bearer token and redirect_screen 222.
     * addNextIntentWithParentStack adds the activity's declared parents, so Back leads through
     * them instead of leaving the app.
     */
    private PendingIntent buildChatActivityIntent(String token, int chatId) {
        Intent resultIntent = new Intent(this, HomeActivity.class);
        resultIntent.putExtra("chat_id", chatId);
        resultIntent.putExtra("TOKEN", "Bearer " + token);
        resultIntent.putExtra("redirect_screen", 222);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        stackBuilder.addNextIntentWithParentStack(resultIntent);
        return stackBuilder.getPendingIntent(NotificationID.getID(), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Lets code outside the push handler post a notification. It prepares the channel and then
     * uses publishNotification with a HomeActivity intent and no redirect screen.
     */
    public static void sendPush(Context pContext, String pTitle, String pMessage, String pGroup, boolean pSilent) {
        NotificationManagerCompat managerCompat = NotificationManagerCompat.from(pContext);
        prepareNotifChannel(managerCompat, PUSH_NOTIFICATION_CHANNEL, pContext.getString(R.string.app_name));
        publishNotification(pContext, pTitle, pMessage, new Intent(pContext, HomeActivity.class), managerCompat, pGroup, -1, pSilent);
    }
}
