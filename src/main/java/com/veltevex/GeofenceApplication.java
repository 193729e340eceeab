/*
 * Publishes the Application instance as a static context, lazily opens the "creds-secure"
 * preference store through SecureSharedPreference.Factory, and on startup wires up logging, plain
 * preferences, Firebase and messaging. attachBaseContext sets sContext before onCreate runs, so
 * both static accessors work from onCreate onward. onCreate configures Log4j only when a storage
 * permission is held, then creates Preferences, starts Firebase, requests the instance ID with a
 * listener given the server repository, and initialises MessagingApp with the secure preferences.
 */
package com.veltevex;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;

import androidx.core.app.ActivityCompat;
import androidx.multidex.MultiDexApplication;

import com.veltevex.firebase.FirebaseFetchTokenTask;
import com.veltevex.messaging.MessagingApp;
import com.veltevex.security.SecureSharedPreference;
import com.veltevex.server.ServerManager;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.File;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class GeofenceApplication extends MultiDexApplication {

    private static GeofenceApplication sContext;
    private final Logger logger = Logger.getLogger(GeofenceApplication.class);
    private static SharedPreferences secureSharedPreferences;

    private Preferences preferences;

    public synchronized static GeofenceApplication getContext() {
        return sContext;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Set here rather than in onCreate so the static accessor is filled as early as possible;
        // before this call getContext returns null.
        sContext = this;
    }

    public static SharedPreferences getSecureSharedPreferences() {
        // Created on the first call and cached in the static field; it uses getContext, so a call
        // before attachBaseContext would hand a null context to the factory.
        if (secureSharedPreferences == null)
            secureSharedPreferences = SecureSharedPreference.Factory.getInstance("creds-secure", Context.MODE_PRIVATE, getContext());
        return secureSharedPreferences;
    }

    public Preferences getPreferences() {
        return preferences;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (hasStorageAccess()) {
            configureLog4j();
        }

        preferences = new Preferences(this);
        // FirebaseApp is initialised here before FirebaseInstanceId.getInstance is used on the
        // next line.
        FirebaseApp.initializeApp(this);
        FirebaseInstanceId.getInstance()
                .getInstanceId()
                .addOnCompleteListener(new FirebaseFetchTokenTask(ServerManager.getInstance(this).getRepository()));

        MessagingApp.Companion.init(getApplicationContext(), getSecureSharedPreferences());
    }

    public void configureLog4j() {
        final LogConfigurator logConfigurator = new LogConfigurator();
        File externalStorageDirectory = Environment.getExternalStorageDirectory();
        String fileName = externalStorageDirectory + File.separator + getString(R.string.app_name) + ".log";
        logConfigurator.setFileName(fileName);
        logConfigurator.setRootLevel(Level.OFF);
        logConfigurator.setLevel("org.apache", Level.OFF);
        logConfigurator.configure();
    }

    public boolean hasStorageAccess() {
        // Either permission is enough, so holding only read access still turns on file logging.
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }
}
