package com.veltevex.server;

import android.content.Context;

import com.veltevex.BuildConfig;
import com.veltevex.repository.GeofencingRepository;

/**
 * Hands out the one repository that talks to the server and keeps the local records.
 */
public class ServerManager {

    private static ServerManager sInstance;
    private final GeofencingRepository mRepository = new ServerRepository();

    public static synchronized ServerManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ServerManager();
        }
        return sInstance;
    }

    public GeofencingRepository getRepository() {
        return mRepository;
    }

    /**
     * The server's base URL, ending in "/": the system property "veltevex.server" when set (a
     * server on this machine for runs and tests), else the built-in one.
     */
    public static String serverUrl() {
        String url = System.getProperty("veltevex.server", BuildConfig.SERVER_URL);
        return url.endsWith("/") ? url : url + "/";
    }
}
