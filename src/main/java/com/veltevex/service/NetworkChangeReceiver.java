/*
 * Reacts to connectivity broadcasts by queuing a one-time RestoreEntitiesWork request whenever a
 * connection is present, then reporting the state to the listener passed at construction. As an
 * EventBus subscriber it uses the Context saved by the latest broadcast to stop
 * KmlDataLoaderService on LOAD_COMPLETE.
 */
package com.veltevex.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.veltevex.entity.Event;
import com.veltevex.job.RestoreEntitiesWork;
import com.veltevex.utils.NetworkUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class NetworkChangeReceiver extends BroadcastReceiver {

    private Context context;
    private OnNetworkChangedListener onNetworkChangedListener;

    public NetworkChangeReceiver(OnNetworkChangedListener listener) {
        onNetworkChangedListener = listener;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Kept so the event handler can stop KmlDataLoaderService later.
        this.context = context;
        final String TAG = "NetworkChangeReceiver";
        Log.d(TAG, "onReceive");

        boolean isOnline = NetworkUtils.hasConnection(context);
        if (isOnline) {
            OneTimeWorkRequest oneTimeWorkRequest =
                    new OneTimeWorkRequest.Builder(RestoreEntitiesWork.class).build();
            WorkManager.getInstance(context).enqueue(oneTimeWorkRequest);
        }
        // Runs on every broadcast, online or not; a null listener throws here.
        onNetworkChangedListener.onConnectionChanged(isOnline);
    }

    @Subscribe
    public void onMessageEvent(Event event) {
        if (event == Event.LOAD_COMPLETE) {
            // Before any broadcast arrives, context is null, so the event is ignored and the
            // receiver stays registered; after unregistering, further events are no longer
            // delivered.
            if (context != null) {
                context.stopService(new Intent(context, KmlDataLoaderService.class));
                EventBus.getDefault().unregister(this);
            }
        }
    }

    public interface OnNetworkChangedListener {
        void onConnectionChanged(boolean isOnline);
    }
}
