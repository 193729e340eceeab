/*
 * Resends alerts that previously failed and were stored as failed entities. execute first drops
 * alerts whose stored record is gone and stamps the rest with the current dismiss time, then sends
 * the remainder in one call. On success each alert's failed-entity row is deleted, while on errors
 * the rows are left in place.
 */
package com.veltevex.command;

import android.text.TextUtils;

import com.veltevex.GeofenceApplication;
import com.veltevex.entity.Alert;
import com.veltevex.repository.OnResponseListener;
import com.veltevex.server.ServerManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class RestoreAlertCommand extends AbsCommand {
    private final List<Alert> mAlerts;

    public RestoreAlertCommand(Alert[] alerts) {
        super();
        // Copied into an ArrayList because the list returned by Arrays.asList does not support the
        // iterator removal done in checkExistingInDb.
        mAlerts = new ArrayList<>();
        mAlerts.addAll(Arrays.asList(alerts));
    }

    @Override
    public void execute() {
        checkExistingInDb();
        // Skips the server call when nothing is left to send.
        if (mAlerts.isEmpty()) {
            return;
        }
        ServerManager.getInstance(GeofenceApplication.getContext()).getRepository().insertAlertSynchronous(mAlerts.toArray(new Alert[0]), new OnResponseListener<Void>() {
            @Override
            public void onSuccess(Void result, int code) {
                onServerSuccess();
            }

            @Override
            public void onApiError(int code) {
                onFailedServer(code);
            }

            @Override
            public void onException(Exception exception) {
                onNetworkProblem();
            }

            @Override
            public void onAuthError(int code, String message) {

            }
        });
    }

    private void checkExistingInDb() {
        for (Iterator<Alert> iterator = mAlerts.iterator(); iterator.hasNext(); ) {
            Alert alert = iterator.next();
            //check for old entities that are not exist anymore in db
            if (!TextUtils.isEmpty(alert.mUUID) && !hasInDb(alert.mUUID)) {
                iterator.remove();
            }

            // Only alerts with a UUID are stamped; alerts without one are sent unchanged.
            if (!TextUtils.isEmpty(alert.mUUID)) {
                alert.setDismissTimestamp(Calendar.getInstance().getTimeInMillis());
            }
        }
    }

    @Override
    void onServerSuccess() {
        for (Alert alert : mAlerts) {
            if (!TextUtils.isEmpty(alert.mUUID)) {
                dropFailedEntity(alert.mUUID);
            }
        }
    }

    @Override
    void onFailedServer(int code) {

    }

    @Override
    void onNetworkProblem() {

    }
}
