/*
 * Runs GpsService under Robolectric with simulated GPS fixes and checks what reaches the test
 * server and the phone. It covers zone entering and leaving actions, positions at the project's
 * reporting interval, the project's standing-still and accuracy rules, the GPS-off alert, pushes,
 * hub retries, zones moved over the hub, offline queueing and custom alert playback. startTracking
 * logs in, enables GPS, starts the service and takes the services it starts in turn. The test
 * object subscribes itself to EventBus while zones and rules load, and waitUntil polls each
 * condition for up to 20 s while idling the main looper. Fix times are set by hand, so every
 * interval comes from the times passed to move.
 */
package com.veltevex.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Vibrator;
import android.location.Location;
import android.location.LocationManager;

import com.veltevex.AppTestBase;
import com.veltevex.GeofenceApplication;
import com.veltevex.Recorder;
import com.google.firebase.messaging.RemoteMessage;
import com.veltevex.activity.task.RefreshKmlFilesTask;
import com.veltevex.entity.Alert;
import com.veltevex.messaging.MessagingApp;
import com.veltevex.firebase.PushNotificationService;
import com.veltevex.helper.CustomAlertHelper;
import com.veltevex.model.AuthenticateModel;
import com.veltevex.model.UserActionRules;
import com.veltevex.repository.model.TokenModel;
import com.veltevex.server.ServerManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

public class GpsServiceTest extends AppTestBase {

    private final Application app = GeofenceApplication.getContext();
    /**
     * Volatile because EventBus's default delivery runs on the posting thread, which need not be
     * the one polling here.
     */
    private volatile RefreshKmlFilesTask.Data zones;
    private boolean rulesLoaded;
    /**
     * The second service GpsService starts, kept so the first test can build KmlDataLoaderService
     * from that exact intent.
     */
    private Intent loading;

    @Subscribe
    public void on(RefreshKmlFilesTask.Data data) {
        zones = data;
    }

    @Subscribe
    public void on(UserActionRules rules) {
        rulesLoaded = true;
    }

    /**
     * Tries the condition up to 800 times, 25 ms apart, idling the main looper each time. It then
     * asserts the condition once more, so one still false after about 20 s fails the test.
     */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 800 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Positions as they arrive: over the live hub while it is connected, else over HTTP. */
    private List<String> positions() {
        // Copied so the hub calls are added to a list of this method's own.
        List<String> positions = new java.util.ArrayList<>(server.received("POST userposition"));
        positions.addAll(server.received("HUB SendUserPosition"));
        return positions;
    }

    /**
     * Fixes default to an accuracy of 5 m.
     */
    private void move(double latitude, double longitude, long time) {
        move(latitude, longitude, time, 5);
    }

    /**
     * time is the fix time in milliseconds and also sets the elapsed-realtime clock, scaled to
     * nanoseconds. For example, 100_000 ms gives 100_000_000_000 ns, so both clocks of a fix
     * advance together.
     */
    private void move(double latitude, double longitude, long time, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(time);
        location.setAccuracy(accuracy);
        location.setElapsedRealtimeNanos(time * 1_000_000);
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).simulateLocation(location);
    }

    /**
     * The two getNextStartedService calls must stay in this order, because they take the intents
     * GpsService started in the order it started them.
     */
    private ServiceController<GpsService> startTracking(int projectId) {
        logIn(projectId);
        ServiceController<GpsService> gps = Robolectric.buildService(GpsService.class).create().startCommand(0, 1);
        shadowOf(app).getNextStartedService(); // the tracker service, which its alerts bind
        loading = shadowOf(app).getNextStartedService(); // the zones, rules and interval, which it loads itself
        return gps;
    }

    /**
     * Besides logging in, this stores the project id under "project_id" in the secure preferences.
     * It also grants fine location and turns the GPS provider on, since move delivers fixes
     * through that provider.
     */
    private void logIn(int projectId) {
        AuthenticateModel auth = new AuthenticateModel();
        auth.mEmail = "worker@example.com";
        auth.mPassword = "field-pass-1";
        auth.projectId = projectId;
        ServerManager.getInstance(app).getRepository().authenticateUser(auth, new Recorder<TokenModel>());
        GeofenceApplication.getSecureSharedPreferences().edit().putInt("project_id", projectId).commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @Test
    public void enteringAndLeavingAZoneRunTheZonesActionsAndPositionsGoAtTheReportingInterval() throws Exception {
        // as restarted by its alarm: no HomeActivity loads the zones
        ServiceController<GpsService> gps = startTracking(1);
        EventBus.getDefault().register(this);
        // The intent GpsService started must be for KmlDataLoaderService, and it is run as given
        // so the zones load without any activity.
        assertEquals(KmlDataLoaderService.class.getName(), loading.getComponent().getClassName());
        ServiceController<KmlDataLoaderService> loader = Robolectric.buildService(KmlDataLoaderService.class, loading).create().startCommand(0, 1);
        waitUntil(() -> zones != null);
        // Unregistered once the zones arrive so later posts don't change the field.
        EventBus.getDefault().unregister(this);
        // Waiting for the hub's Enter call first lets the final check expect both positions over
        // the hub.
        waitUntil(() -> !server.received("HUB Enter").isEmpty());

        // The first fix, at 100 s, lies inside zone 11 and is the first position report.
        move(51.5005, -0.1290, 100_000);
        waitUntil(() -> server.received("POST UserInsideKML/Entering/{id}").size() == 1 && server.received("POST alerts").size() == 1);
        // The list of zones the user is in is then posted as [11].
        waitUntil(() -> server.received("POST UserInsideKML/All").contains("[11]"));
        assertTrue("the entering movement logs its event", server.received("POST alerts").get(0).contains("\"KMLId\":11"));
        assertTrue("and warns the user", shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .anyMatch(n -> "You entered Loading Bay.".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))));
        waitUntil(() -> shadowOf(app.getSystemService(Vibrator.class)).isVibrating()); // with the zone's custom alert, loaded when tracking started
        waitUntil(() -> positions().size() == 1);

        // Ten seconds later and over a kilometre away, the user has left the zone, while the 30 s
        // interval since the first report hasn't passed.
        move(51.5100, -0.1400, 110_000);
        waitUntil(() -> server.received("POST UserInsideKML/Leaving/{id}").size() == 1);
        waitUntil(() -> server.received("POST Alerts/SendAlertUser").size() == 1);
        assertTrue("the leaving movement has the server warn others", server.received("POST Alerts/SendAlertUser").get(0).contains("\"AreaMovementActionId\":7"));
        assertEquals("within the 30 s interval no position is sent", 1, positions().size());

        // At 131 s, 31 s after the first report, the interval has passed and a second position
        // goes.
        move(51.5101, -0.1400, 131_000);
        waitUntil(() -> positions().size() == 2);
        assertEquals("positions go over the live hub", 2, server.received("HUB SendUserPosition").size());
        assertEquals(1, server.received("POST UserInsideKML/Entering/{id}").size());
        loader.destroy();
        gps.destroy();
    }

    @Test
    public void standingStillAndLosingAccuracyRunTheProjectsRules() throws Exception {
        ServiceController<GpsService> gps = startTracking(1);
        EventBus.getDefault().register(this);
        ServiceController<KmlDataLoaderService> loader = Robolectric.buildService(KmlDataLoaderService.class).create().startCommand(0, 1);
        // Both the zones and the project's rules must have arrived, the rules as a UserActionRules
        // event, before the fixes count.
        waitUntil(() -> zones != null && rulesLoaded);
        EventBus.getDefault().unregister(this);
        // fixes a metre apart, within their accuracy: the user stands still
        move(54.0, -1.0, 100_000);
        // The third fix, at 160 s, is 60 s after the first, completing the rule's window.
        move(54.00001, -1.0, 159_000);
        move(54.00002, -1.0, 160_000);
        waitUntil(() -> server.received("POST UserActionRules/AlertUsers/{id}").size() == 1);
        assertTrue("no movement for the rule's 60 s is logged", server.received("POST alerts").get(0)
                .contains("\"AlertType\":" + Alert.AlertType.NO_MOVEMENT_DETECTION.value));
        // A further still fix at 200 s must not send the alert again.
        move(54.00001, -1.0, 200_000);
        assertEquals("and sent once", 1, server.received("POST alerts").size());

        // project 1 warns when accuracy gets worse than 25 m (rule 31)
        long[] time = {300_000};
        waitUntil(() -> {
            // Arguments run left to right, so the latitude uses the old time and the accuracy the
            // new one. From 300_000 the fixes go 301 s at 54.0 with 40 m, then 302 s at 54.00001
            // with 5 m, and so on, one fix per poll, until a trigger reports 40.
            move(54.0 + time[0] % 2000 / 1e8, -1.0, time[0] += 1000, time[0] % 2000 == 0 ? 5 : 40);
            return server.received("POST api/AccuracyNotification/Triggered/{id}").stream().anyMatch(b -> b.contains("\"currentAccuracy\":40"));
        });
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .anyMatch(n -> "Location accuracy is lost: 40.0 m.".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))));
        loader.destroy();
        gps.destroy();
    }

    @Test
    public void switchingGpsOffSendsItsAlert() throws Exception {
        ServiceController<GpsService> gps = startTracking(1);
        // Turning the provider off while tracking must produce one alert of the GPS-off type.
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        waitUntil(() -> server.received("POST alerts").size() == 1);
        assertTrue(server.received("POST alerts").get(0).contains("\"AlertType\":" + Alert.AlertType.GPS_TURNED_OFF.value));
        gps.destroy();
    }

    @Test
    public void pushesPostAnAlertAndChangeTheReportingInterval() throws Exception {
        ServiceController<GpsService> gps = startTracking(2);
        reportRunning(GpsService.class);
        PushNotificationService push = Robolectric.buildService(PushNotificationService.class).create().get();

        // A type "1" push shows its Data's Message as a notification text.
        push.onMessageReceived(new RemoteMessage(Map.of("Type", "1", "Data", "{\"Message\":\"Clear the loading bay\"}")));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertTrue(shadowOf(notifications).getAllNotifications().stream()
                .anyMatch(n -> "Clear the loading bay".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))));

        push.onMessageReceived(new RemoteMessage(Map.of("Type", "6")));
        // The intent started while handling the type "6" push is delivered to the running service
        // as a second start command. Positions are then awaited after the hub's Enter call.
        gps.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        waitUntil(() -> !server.received("HUB Enter").isEmpty());
        move(54.9705, -1.5990, 100_000);
        waitUntil(() -> positions().size() == 1);
        // The fixes come at 100, 131 and 161 s. At 31 s the second is under project 2's 60 s
        // interval and isn't sent, while at 61 s the third is past it and is sent.
        move(54.9706, -1.5990, 131_000);
        move(54.9707, -1.5990, 161_000);
        waitUntil(() -> positions().size() == 2);
        assertTrue("the 60 s interval of project 2 applies", positions().stream().anyMatch(p -> p.contains("54.9707"))
                && positions().stream().noneMatch(p -> p.contains("54.9706")));
        gps.destroy();
    }

    @Test
    public void aHubThatCantBeReachedIsTriedAgainCalmlyAndARejectedHubTokenIsFetchedAnew() throws Exception {
        // Counts requests whose path ends in negotiate on a local server that answers every
        // request with a 503. The -1 length tells HttpServer to send no body.
        java.util.concurrent.atomic.AtomicInteger starts = new java.util.concurrent.atomic.AtomicInteger();
        com.sun.net.httpserver.HttpServer down = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 0);
        down.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().endsWith("negotiate")) starts.incrementAndGet();
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        down.start();
        logIn(1);
        // a hub token from an earlier session, which the server no longer accepts
        app.getSharedPreferences("AuthPref", android.content.Context.MODE_PRIVATE).edit().putString("signal_r_token", "stale").commit();
        System.setProperty("veltevex.server", "http://127.0.0.1:" + down.getAddress().getPort() + "/");
        // The service is only created here, yet the checks below expect it to reach the hub.
        ServiceController<GpsService> gps = Robolectric.buildService(GpsService.class).create();
        Thread.sleep(1000);
        // At most one negotiate in the first second, so failed attempts must not repeat quickly.
        assertTrue("tried " + starts.get() + " times in a second", starts.get() <= 1);

        System.setProperty("veltevex.server", server.url());
        // With the working server back, the service must reach the hub without a restart, even
        // though the stored hub token is stale.
        waitUntil(() -> !server.received("HUB Enter").isEmpty());
        gps.destroy();
        down.stop(0);
    }

    @Test
    public void aZoneMovedOnTheLiveHubKeepsItsCentreAfterAReload() throws Exception {
        ServiceController<GpsService> gps = startTracking(1);
        // A third zone, a circle, is created first, so the reload must yield three areas.
        ServerManager.getInstance(app).getRepository().createCircle(
                new com.veltevex.repository.model.CircleKMLModel("Excavation", "#FF8F00", null, null, 25, 51.5, -0.13, true), new Recorder<>());
        EventBus.getDefault().register(this);
        Robolectric.buildService(KmlDataLoaderService.class).create().startCommand(0, 1);
        waitUntil(() -> zones != null && zones.mKmlAreas.size() == 3);
        // hubSend is retried until it reports the message was delivered, moving zone 1002 to a new
        // centre.
        waitUntil(() -> server.hubSend("MoveZone", "{\"id\":1002,\"lat\":51.6,\"lng\":-0.2}"));
        // The move must be stored on the zone's record before the offline reload reads it.
        waitUntil(() -> ServerManager.getInstance(app).getRepository().getKml(1002, false).exclusionZoneLatitude == 51.6);
        // reloaded while the server can't be reached: from what is stored
        zones = null;
        System.setProperty("veltevex.server", "http://127.0.0.1:1/");
        Robolectric.buildService(KmlDataLoaderService.class).create().startCommand(0, 1);
        // zones was cleared first, so this wait sees only the reload done while the server can't
        // be reached.
        waitUntil(() -> zones != null);
        System.setProperty("veltevex.server", server.url());
        EventBus.getDefault().unregister(this);
        // Exact comparison holds because the stored centre must be the very values the hub message
        // carried.
        assertTrue(zones.mKmlAreas.stream().anyMatch(area -> area.getKmlRespModel().mId == 1002
                && area.getKmlRespModel().exclusionZoneLatitude == 51.6 && area.getKmlRespModel().exclusionZoneLongitude == -0.2));
        gps.destroy();
    }

    @Test
    public void enteringAZoneOfflineIsQueuedAndSentWhenTheNetworkReturns() throws Exception {
        ServiceController<GpsService> gps = startTracking(1);
        EventBus.getDefault().register(this);
        ServiceController<KmlDataLoaderService> loader = Robolectric.buildService(KmlDataLoaderService.class).create().startCommand(0, 1);
        waitUntil(() -> zones != null);
        EventBus.getDefault().unregister(this);
        String online = System.getProperty("veltevex.server");
        System.setProperty("veltevex.server", "http://127.0.0.1:1/");
        // With the server unreachable, entering the zone leaves the entering call among the failed
        // entities.
        move(51.5005, -0.1290, 100_000);
        waitUntil(() -> ServerManager.getInstance(app).getRepository().hasFailedEntities());

        System.setProperty("veltevex.server", online);
        // The connectivity broadcast makes the repository resend, and the wait needs both one
        // entering call and an empty queue.
        new NetworkChangeReceiver(isOnline -> { }).onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitUntil(() -> server.received("POST UserInsideKML/Entering/{id}").size() == 1
                && !ServerManager.getInstance(app).getRepository().hasFailedEntities());
        loader.destroy();
        gps.destroy();
    }

    /** Waits until the project's custom alerts, which tracking syncs at its start, are stored. */
    private static void waitForCustomAlerts() throws InterruptedException {
        // Each poll starts another callback lookup. The AtomicReference keeps whatever a callback
        // delivers, from any thread, for later polls to see.
        java.util.concurrent.atomic.AtomicReference<Object> synced = new java.util.concurrent.atomic.AtomicReference<>();
        waitUntil(() -> {
            MessagingApp.Companion.getCustomAlertsRepository().getCustomAlert("RED", alert -> {
                synced.set(alert);
                // The callback is a Kotlin function type, so from Java it must return
                // Unit.INSTANCE.
                return kotlin.Unit.INSTANCE;
            });
            return synced.get() != null;
        });
    }

    @Test
    public void aCustomAlertPushPlaysTheProjectsAlertOnThePhone() throws Exception {
        ServiceController<GpsService> gps = startTracking(1);
        // The custom alerts must be stored before the push refers to one of them.
        waitForCustomAlerts();
        reportRunning(GpsService.class);
        PushNotificationService push = Robolectric.buildService(PushNotificationService.class).create().get();
        // The push names "RED" as its custom alert, and the service started for it then gets a
        // second start command. The vibrator must come on.
        push.onMessageReceived(new RemoteMessage(Map.of("Type", "1", "Data", "{\"Message\":\"Evacuate\",\"CustomAlertType\":\"RED\"}")));
        gps.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        Vibrator vibrator = app.getSystemService(Vibrator.class);
        waitUntil(() -> shadowOf(vibrator).isVibrating());
        gps.destroy();
    }

    @Test
    public void aRepeatAlertWaitsForThePlayingFiniteAlertAndLaterAlertsStartAfresh() throws Exception {
        ServiceController<GpsService> gps = startTracking(1);
        waitForCustomAlerts();
        CustomAlertHelper alerts = CustomAlertHelper.getInstance();
        // the alerts' sounds, as the phone plays them
        List<org.robolectric.shadows.ShadowMediaPlayer> players = new java.util.concurrent.CopyOnWriteArrayList<>();
        org.robolectric.shadows.ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        for (int sound : new int[]{com.veltevex.R.raw.custom_1, com.veltevex.R.raw.custom_3}) {
            // Registering the two raw sounds with a 1000 ms length and no preparation delay lets
            // their players prepare.
            org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(
                    "android.resource://" + app.getPackageName() + "/" + sound), new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        Vibrator vibrator = app.getSystemService(Vibrator.class);
        alerts.playCustomAlert("AMBER", CustomAlertHelper.Event.Custom, -1, false); // 5 s, one pulse a cycle
        waitUntil(() -> shadowOf(vibrator).isVibrating());
        long[] amber = shadowOf(vibrator).getPattern();
        alerts.playCustomAlert("RED", CustomAlertHelper.Event.EnteringZone, 11, true); // three pulses a cycle
        // One second in, the finite alert's pattern must still be the current one, because the
        // repeat alert waits for it.
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper();
        assertArrayEquals("the finite alert plays on", amber, shadowOf(vibrator).getPattern());
        // A 6-long pattern, three on and off pairs, shows the repeat alert has taken over.
        waitUntil(() -> shadowOf(vibrator).getPattern().length == 6);

        // a finite alert after the repeat one has strobed for longer than its 5 s still strobes
        Thread.sleep(6000);
        alerts.playCustomAlert("AMBER", CustomAlertHelper.Event.Custom, -1, false);
        Thread.sleep(1200); // its first flash second starts 500 ms after its settings load
        // The real 1.2 s wait plus 150 ms of main-looper time reaches past the 500 ms delay into
        // the first flash, so the torch of camera "0" is on.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(150));
        assertTrue(shadowOf(app.getSystemService(android.hardware.camera2.CameraManager.class)).getTorchMode("0"));
        // There must be three players, for the first alert, the repeat alert and the second finite
        // alert, with the first two in the END state once released.
        assertTrue("each sound's player is released once the next one plays", players.size() == 3
                && players.subList(0, 2).stream().allMatch(p -> p.getState() == org.robolectric.shadows.ShadowMediaPlayer.State.END));
        gps.destroy();
    }
}
