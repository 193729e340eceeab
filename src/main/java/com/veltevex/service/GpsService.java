package com.veltevex.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.IBinder;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.veltevex.BuildConfig;
import com.veltevex.Config;
import com.veltevex.activity.task.RefreshKmlFilesTask;
import com.veltevex.activity.task.ReloadTimerTask;
import com.veltevex.command.SendAlertCommand;
import com.veltevex.command.SendInitialKmlStates;
import com.veltevex.command.SendPositionCommand;
import com.veltevex.entity.Alert;
import com.veltevex.entity.CustomAlertDataEntity;
import com.veltevex.entity.KmlState;
import com.veltevex.entity.PositionWithTimestamp;
import com.veltevex.helper.CustomAlertHelper;
import com.veltevex.kml.KmlArea;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks the user once logged in: takes location fixes, sends the position at the project's
 * reporting interval, tells the server when the user enters or leaves a zone, and sends an alert
 * when GPS is switched off or on. Started by HomeActivity and by its alarm; stopped by logout.
 */
public class GpsService extends Service implements LocationListener {

    private volatile List<KmlArea> mAreas = new ArrayList<>();
    private volatile long mIntervalMillis = Config.UPDATE_LOCATION_TIMEOUT;
    private long mLastSent;
    private final HandlerThread mThread = new HandlerThread("GpsService");
    private CustomAlertHelper mCustomAlerts;

    public static PendingIntent getAlarmManagerPendingIntent(Context context) {
        return PendingIntent.getService(context, 0, new Intent(context, GpsService.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        EventBus.getDefault().register(this);
        mCustomAlerts = new CustomAlertHelper(null);
        mThread.start();
        try {
            // fixes arrive on the service's own thread, where the server is called
            ((LocationManager) getSystemService(LOCATION_SERVICE)).requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    Config.UPDATE_TIME, Config.UPDATE_DISTANCE, this, mThread.getLooper());
        } catch (SecurityException e) {
            stopSelf();
        }
    }

    /**
     * A push may hand over the project's new reporting interval, in seconds, or a custom alert to
     * play.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String customAlert = intent == null ? null : intent.getStringExtra("EXTRA_CUSTOM_ALERT");
        if (customAlert != null) {
            CustomAlertDataEntity alert = new Gson().fromJson(customAlert, CustomAlertDataEntity.class);
            mCustomAlerts.playCustomAlert(alert.getCustomAlert(), CustomAlertHelper.Event.Custom, alert.getKmlId(), alert.getRepeatAlert());
        }
        if (intent != null && intent.getBooleanExtra("EXTRA_INTERVAL_UPDATE_REQUEST", false)) {
            Long seconds = (Long) intent.getSerializableExtra("EXTRA_INTERVAL_UPDATE_REQUEST_ACTUAL_TIME");
            if (seconds != null && seconds > 0) {
                mIntervalMillis = seconds * 1000;
            }
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(this);
        EventBus.getDefault().unregister(this);
        mCustomAlerts.onDestroy();
        mThread.quitSafely();
        super.onDestroy();
    }

    @Subscribe
    public void onZonesLoaded(RefreshKmlFilesTask.Data data) {
        mAreas = data.mKmlAreas;
    }

    @Subscribe
    public void onIntervalLoaded(ReloadTimerTask.Data data) {
        if (data.mSeconds != null && data.mSeconds > 0) {
            mIntervalMillis = data.mSeconds * 1000;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location.getTime() - mLastSent >= mIntervalMillis) {
            mLastSent = location.getTime();
            new SendPositionCommand(new PositionWithTimestamp(location.getLatitude(), location.getLongitude(),
                    location.getAltitude(), location.getBearing(), location.getTime(), false, null,
                    PositionWithTimestamp.LocationSourceType.fromLocation(location))).execute();
        }
        LatLng position = new LatLng(location.getLatitude(), location.getLongitude());
        for (KmlArea area : mAreas) {
            KmlArea.KmlAreaStatus status = area.calculateDistance(position);
            if (status == null) {
                continue;
            }
            int presence = status.mInside ? KmlArea.PRESENCE_STATE_INSIDE : KmlArea.PRESENCE_STATE_OUTSIDE;
            if (presence != area.getPresence()) {
                int previous = area.getPresence();
                area.setPresence(presence);
                int id = area.getKmlRespModel().mId;
                if (presence == KmlArea.PRESENCE_STATE_INSIDE) {
                    new SendInitialKmlStates(KmlState.STATE_ENTERING, id).execute();
                } else if (previous == KmlArea.PRESENCE_STATE_INSIDE) {
                    new SendInitialKmlStates(KmlState.STATE_LEAVING, id).execute();
                }
            }
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
        new SendAlertCommand(new Alert(System.currentTimeMillis(), Alert.AlertType.GPS_TURNED_ON.value, BuildConfig.VERSION_NAME)).execute();
    }

    @Override
    public void onProviderDisabled(String provider) {
        new SendAlertCommand(new Alert(System.currentTimeMillis(), Alert.AlertType.GPS_TURNED_OFF.value, BuildConfig.VERSION_NAME)).execute();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
