package com.veltevex;

import com.veltevex.db.GeofenceDb;
import com.veltevex.messaging.MessagingApp;
import com.veltevex.messaging.data.db.base.Database;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;

import server.StubServer;

/**
 * Runs each test against a fresh stand-in server with the sample data, and gives each test the
 * app's process-wide singletons anew (Robolectric keeps statics from one test to the next, while a
 * real process starts with none).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        server = new StubServer(new File("stubs/server/data"), 0);
        server.start();
        System.setProperty("veltevex.server", server.url());
        // The singletons are cleared before anything uses them, so each is rebuilt for this test's
        // application.
        resetStatic(GeofenceDb.class, "instance", null);
        resetStatic(GeofenceApplication.class, "secureSharedPreferences", null);
        resetStatic(com.google.firebase.iid.FirebaseInstanceId.class, "token", null);
        resetStatic(Database.class, "INSTANCE", null);
        // a phone with a camera, whose torch the custom alerts strobe
        org.robolectric.Shadows.shadowOf(GeofenceApplication.getContext().getSystemService(android.hardware.camera2.CameraManager.class))
                .addCamera("0", org.robolectric.shadows.ShadowCameraCharacteristics.newCameraCharacteristics());
        // the system starts the manifest's providers with the process; Robolectric leaves that to the test
        org.robolectric.Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class, "com.veltevex.androidx-startup");
        // This comes after the preferences reset, so init receives the fresh ones.
        MessagingApp.Companion.init(GeofenceApplication.getContext(), GeofenceApplication.getSecureSharedPreferences());
        // A Kotlin lazy property keeps its value in a static $delegate field. A new Lazy makes the
        // next access build the value again.
        resetStatic(MessagingApp.class, "database$delegate", kotlin.LazyKt.lazy(() -> Database.Companion.getDatabase()));
        resetStatic(MessagingApp.class, "bluetoothDao$delegate", kotlin.LazyKt.lazy(() -> Database.Companion.getDatabase().bluetoothDao()));
        resetStatic(com.veltevex.service.SignalRHub.class, "instance$delegate", kotlin.LazyKt.lazy(com.veltevex.service.SignalRHub::new));
        resetStatic(MessagingApp.class, "authPref$delegate", kotlin.LazyKt.lazy(() ->
                GeofenceApplication.getContext().getSharedPreferences("AuthPref", android.content.Context.MODE_PRIVATE)));
    }

    @After
    public void stopServer() throws Exception {
        // a hub the test used is stopped once it has entered, so no start is left half-way
        Field hub = com.veltevex.service.SignalRHub.class.getDeclaredField("instance$delegate");
        hub.setAccessible(true);
        // Only a hub some code touched is stopped. Reading isInitialized does not create one.
        if (((kotlin.Lazy<?>) hub.get(null)).isInitialized()) {
            // Waits up to 200 × 25 ms = 5 s for the entry to reach the server.
            for (int i = 0; i < 200 && server.received("HUB Enter").isEmpty(); i++) {
                Thread.sleep(25);
            }
            com.veltevex.service.SignalRHub.Companion.getInstance().stopHubConnection();
        }
        // The server stops last, after the hub is done talking to it.
        server.stop();
    }

    /** The system lists the service as running, which the app asks before it hands a push on. */
    protected static void reportRunning(Class<?> service) {
        // The list is replaced, so only this service shows as running.
        android.app.ActivityManager.RunningServiceInfo info = new android.app.ActivityManager.RunningServiceInfo();
        info.service = new android.content.ComponentName(GeofenceApplication.getContext(), service);
        org.robolectric.Shadows.shadowOf(GeofenceApplication.getContext().getSystemService(android.app.ActivityManager.class))
                .setServices(java.util.List.of(info));
    }

    private static void resetStatic(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        // A final static field can't be set by reflection. It is written through Unsafe at its
        // static base and offset instead.
        if (java.lang.reflect.Modifier.isFinal(field.getModifiers())) {
            Field unsafeField = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
            unsafeField.setAccessible(true);
            sun.misc.Unsafe unsafe = (sun.misc.Unsafe) unsafeField.get(null);
            unsafe.putObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field), value);
        } else {
            field.set(null, value);
        }
    }
}
