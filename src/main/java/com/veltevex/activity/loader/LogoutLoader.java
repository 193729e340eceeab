/*
 * Logs the user out on the server and, on success, wipes local state tied to the session.
 * loadInBackground records the boolean returned by the repository's logout call and fills a Status
 * message on API errors or exceptions. onLogoutSuccess is static, so it can also run without a
 * loader. It deletes downloaded KML files, resets secure preferences, clears failed-request and
 * KML records, and stops location tracking by cancelling the alarm and stopping GpsService.
 */
package com.veltevex.activity.loader;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.veltevex.GeofenceApplication;
import com.veltevex.core.BaseLoader;
import com.veltevex.loader.DataServerResponse;
import com.veltevex.messaging.data.local.SettingsLocalData;
import com.veltevex.messaging.utils.BiometricUtil;
import com.veltevex.model.KmlFileResponseModel;
import com.veltevex.repository.GeofencingRepository;
import com.veltevex.repository.OnResponseListener;
import com.veltevex.server.ServerManager;
import com.veltevex.service.GpsService;
import com.veltevex.utils.MapUtils;

import java.io.File;
import java.util.List;

public class LogoutLoader extends BaseLoader<DataServerResponse<LogoutLoader.Status>> {

    public LogoutLoader(Context context) {
        super(context);
    }


    public static void onLogoutSuccess() {
        final Context context = GeofenceApplication.getContext();

        final GeofencingRepository repository = ServerManager.getInstance(context).getRepository();
        int pageNumber = 0;
        final int LIMIT = 50;
        List<KmlFileResponseModel> kmlList;
        // Pages through stored KML records 50 at a time until an empty page; each record's file
        // name is its id, a dash, and 1 for global or 0 otherwise, so a global record with id 42
        // maps to "42-1".
        do {
            kmlList = repository.getExistingKml(pageNumber * LIMIT, LIMIT);
            for (KmlFileResponseModel modelItem : kmlList) {
                String id = String.valueOf(modelItem.mId) + "-";
                File kmlFile = MapUtils.getKmlFile(id + (modelItem.mIsGlobal ? "1" : "0"));
                if (kmlFile.exists()) {
                    kmlFile.delete();
                }
            }
            pageNumber++;
        } while (!kmlList.isEmpty());

        // Both values are read before the preferences edit because is_biometric is rewritten
        // below.
        boolean isBiometricAvailable = BiometricUtil.hasBiometricAuthenticator(context);
        boolean isCurrentBiometric = SettingsLocalData.getInstance().getBoolean("is_biometric", false);

        // project_id is always reset to -1; saved credentials are cleared only when biometric
        // login was enabled, and the flag is then set to whether the device currently has a
        // biometric authenticator.
        final SharedPreferences.Editor edit = GeofenceApplication.getSecureSharedPreferences().edit()
                .putInt("project_id", -1);
        if (isCurrentBiometric) {
            edit.putBoolean("allowSave", false).putString("e-mail", "").putString("password", "");
            SettingsLocalData.edit().invoke("is_biometric", isBiometricAvailable);
        }
        edit.apply();

        // Runs after the file loop, since the files are located through the KML records this
        // clears.
        ServerManager.getInstance(context).getRepository().deleteAllFailedEntities();
        ServerManager.getInstance(context).getRepository().deleteAllKmlFiles();

        // Both the repeating trigger obtained from GpsService and the running service itself are
        // stopped.
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(GpsService.getAlarmManagerPendingIntent(context));

        Intent serviceIntent = new Intent(context, GpsService.class);
        context.stopService(serviceIntent);
    }


    @Override
    public DataServerResponse<Status> loadInBackground() {
        final DataServerResponse<Status> response = new DataServerResponse<>();
        final Status status = new Status();
        // mSuccess takes the value logout returns; cleanup runs only from the success callback.
        status.mSuccess = ServerManager.getInstance(getContext()).getRepository().logout(new OnResponseListener<Void>() {
            @Override
            public void onSuccess(Void result, int code) {
                onLogoutSuccess();
            }

            @Override
            public void onApiError(int code) {
                // API errors and exceptions share one message; auth failures instead set code and
                // message on the response and leave mMessage null.
                status.mMessage = "User is not able to Logout when internet connection is disabled";
            }

            @Override
            public void onException(Exception exception) {
                status.mMessage = "User is not able to Logout when internet connection is disabled";
            }

            @Override
            public void onAuthError(int code, String message) {
                response.mCode = code;
                response.message = message;
            }
        });
        response.mData = status;
        return response;
    }


    public static class Status {
        public String mMessage;
        public boolean mSuccess;
    }
}
