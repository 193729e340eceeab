package com.veltevex.service;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import com.veltevex.activity.task.FetchUserActionRulesTask;
import com.veltevex.activity.task.RefreshKmlFilesTask;
import com.veltevex.activity.task.ReloadTimerTask;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.veltevex.entity.Event;
import com.veltevex.entity.UpdateZoneEntity;
import com.veltevex.helper.CustomAlertHelper;
import com.veltevex.messaging.MessagingApp;
import com.veltevex.messaging.data.entities.ZoneStateNotification;
import com.veltevex.server.ServerManager;
import com.veltevex.model.UserActionRules;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

/**
 * Loads the zones (server sync, then what is stored), the user action rules and the reporting
 * interval, and posts each result on the EventBus; LOAD_COMPLETE follows once all are in.
 */
public class KmlDataLoaderService extends Service {

    public static final String EXTRA_SILENT = "EXTRA_SILENT";
    /** The zones a live update names (UpdateZoneEntity list as JSON): only these are synced. */
    public static final String EXTRA_UPDATES = "EXTRA_UPDATES";

    /**
     * Number of tasks still loading. Each start increments it and each finish decrements it.
     */
    private int mRunning;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String updates = intent == null ? null : intent.getStringExtra(EXTRA_UPDATES);
        if (updates != null) {
            new RefreshKmlFilesTask(this, new Gson().<List<UpdateZoneEntity>>fromJson(updates,
                    new TypeToken<List<UpdateZoneEntity>>() { }.getType())).execute();
            // A live update syncs only the named zones, so no rules or interval task is started.
            return START_NOT_STICKY;
        }
        boolean silent = intent != null && intent.getBooleanExtra(EXTRA_SILENT, false);
        new RefreshKmlFilesTask(this, silent).execute();
        new FetchUserActionRulesTask(this).execute();
        new ReloadTimerTask(this).execute();
        // Not recreated if killed; GpsService starts it again when needed.
        return START_NOT_STICKY;
    }

    public void onStartLoading(AsyncTask<?, ?, ?> task) {
        mRunning++;
    }

    /**
     * After a live update the server is told whether the zones are now up to date, and the
     * user hears the project's alert for that zone state.
     */
    public void onFinishLoading(RefreshKmlFilesTask.Data data, boolean zoneTargeted) {
        // A failed load posts nothing but still counts as finished.
        if (data != null) {
            EventBus.getDefault().post(data);
        }
        if (zoneTargeted) {
            // Up to date only when the load returned data and no KML file failed.
            boolean synced = data != null && ServerManager.getInstance(this).getRepository().getFailedKmlFiles().isEmpty();
            MessagingApp.Companion.getZonesSyncRepository().syncApproval(synced);
            MessagingApp.Companion.getSettingsRepository().getZoneStateNotifications(states -> {
                CustomAlertHelper alerts = CustomAlertHelper.getInstance();
                for (ZoneStateNotification state : states) {
                    // Only notifications matching the outcome play: Green when synced, Red
                    // otherwise. Nothing plays without an alert level or a CustomAlertHelper
                    // instance.
                    if (alerts != null && state.getCustomAlertLevel() != null && state.getZoneState()
                            == (synced ? ZoneStateNotification.ZoneState.Green : ZoneStateNotification.ZoneState.Red)) {
                        alerts.playCustomAlert(state.getCustomAlertLevel(), CustomAlertHelper.Event.SyncApprove, -1, false);
                    }
                }
                return kotlin.Unit.INSTANCE;
            });
        }
        finished();
    }

    public void onFinishLoading(UserActionRules rules) {
        if (rules != null) {
            EventBus.getDefault().post(rules);
        }
        finished();
    }

    public void onFinishLoading(ReloadTimerTask.Data data) {
        if (data != null) {
            EventBus.getDefault().post(data);
        }
        finished();
    }

    private void finished() {
        // LOAD_COMPLETE is posted each time the count returns to zero. With three tasks started,
        // it follows the third finish, not the first.
        if (--mRunning == 0) {
            EventBus.getDefault().post(Event.LOAD_COMPLETE);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
