package com.veltevex.service;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import com.veltevex.activity.task.FetchUserActionRulesTask;
import com.veltevex.activity.task.RefreshKmlFilesTask;
import com.veltevex.activity.task.ReloadTimerTask;
import com.veltevex.entity.Event;
import com.veltevex.model.UserActionRules;

import org.greenrobot.eventbus.EventBus;

/**
 * Loads the zones (server sync, then what is stored), the user action rules and the reporting
 * interval, and posts each result on the EventBus; LOAD_COMPLETE follows once all are in.
 */
public class KmlDataLoaderService extends Service {

    public static final String EXTRA_SILENT = "EXTRA_SILENT";

    private int mRunning;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean silent = intent != null && intent.getBooleanExtra(EXTRA_SILENT, false);
        new RefreshKmlFilesTask(this, silent).execute();
        new FetchUserActionRulesTask(this).execute();
        new ReloadTimerTask(this).execute();
        return START_NOT_STICKY;
    }

    public void onStartLoading(AsyncTask<?, ?, ?> task) {
        mRunning++;
    }

    public void onFinishLoading(RefreshKmlFilesTask.Data data, boolean zoneTargeted) {
        if (data != null) {
            EventBus.getDefault().post(data);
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
        if (--mRunning == 0) {
            EventBus.getDefault().post(Event.LOAD_COMPLETE);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
