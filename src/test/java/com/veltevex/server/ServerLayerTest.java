/*
 * Checks GeofencingRepository, and the services and commands that use it, against the test server.
 * It covers the two-step login and stored token, KML zone downloads, alerts queued while offline,
 * terms loading, push-token registration and the end of a session on a rejected token. Each test
 * calls logIn, and background work is awaited by sleeping and idling the main looper before
 * counting the requests the server recorded. Offline cases point the "veltevex.server" property at
 * an unreachable port and restore it before the connectivity broadcast that resends the queue.
 */
package com.veltevex.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import com.veltevex.AppTestBase;
import com.veltevex.GeofenceApplication;
import com.veltevex.Recorder;
import com.veltevex.activity.task.RefreshKmlFilesTask;
import com.veltevex.command.SendAlertCommand;
import com.veltevex.command.SendPositionCommand;
import com.veltevex.db.GeofenceDb;
import com.veltevex.entity.PositionWithTimestamp;
import com.veltevex.entity.Alert;
import com.veltevex.loader.DataServerResponse;
import com.veltevex.model.AuthenticateModel;
import com.veltevex.repository.GeofencingRepository;
import com.veltevex.repository.model.ProjectModel;
import com.veltevex.repository.model.TokenModel;
import com.veltevex.service.KmlDataLoaderService;
import com.veltevex.service.NetworkChangeReceiver;
import com.veltevex.terms.TermsConditionLoader;
import com.veltevex.utils.MapUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import android.content.Intent;
import android.net.ConnectivityManager;

import java.util.ArrayList;
import java.util.List;

public class ServerLayerTest extends AppTestBase {

    private final Context context = GeofenceApplication.getContext();
    private final GeofencingRepository repository = ServerManager.getInstance(context).getRepository();

    /**
     * Pre-authenticates to get the user's projects and returns null when none come back. Otherwise
     * it authenticates against the first project and returns the token, reading each Recorder as
     * soon as its call returns.
     */
    private String logIn(String email, String password) {
        AuthenticateModel auth = new AuthenticateModel();
        auth.mEmail = email;
        auth.mPassword = password;
        Recorder<ProjectModel[]> projects = new Recorder<>();
        repository.preAuthenticateUser(auth, projects);
        if (projects.result == null) {
            return null;
        }
        auth.projectId = projects.result[0].mId;
        Recorder<TokenModel> token = new Recorder<>();
        repository.authenticateUser(auth, token);
        return token.result.mToken;
    }

    @Test
    public void logInKeepsTheTokenAndAWrongPasswordIsRefused() {
        AuthenticateModel auth = new AuthenticateModel();
        auth.mEmail = "worker@example.com";
        auth.mPassword = "wrong";
        Recorder<ProjectModel[]> refused = new Recorder<>();
        repository.preAuthenticateUser(auth, refused);
        // A wrong password yields no projects, a 400 code and no stored session.
        assertNull(refused.result);
        assertEquals(400, refused.code);
        assertFalse(repository.hasAuth());

        String token = logIn("worker@example.com", "field-pass-1");
        assertNotNull(token);
        assertTrue(repository.hasAuth());
        // The token is also kept in the "AuthPref" preferences under "TOKEN", the key the
        // messaging tests overwrite.
        assertEquals(token, context.getSharedPreferences("AuthPref", Context.MODE_PRIVATE).getString("TOKEN", null));
        assertEquals(2, repository.getMyProjects(new Recorder<>()).length);

        // a refusal without a body still reaches the caller
        Recorder<Void> empty = new Recorder<>();
        // An OkHttp response is built by hand so onError sees a 401 whose body is empty. The code
        // must be recorded without an exception.
        empty.onError(new okhttp3.Response.Builder().request(new okhttp3.Request.Builder().url(server.url()).build())
                .protocol(okhttp3.Protocol.HTTP_1_1).code(401).message("Unauthorized")
                .body(okhttp3.ResponseBody.create("", null)).build());
        assertEquals(401, empty.code);
        assertNull(empty.exception);
    }

    /** What KmlDataLoaderService posts once its tasks are done. */
    public static class Loaded {
        /**
         * Collects every Data posted while registered, in delivery order.
         */
        public final List<RefreshKmlFilesTask.Data> data = new ArrayList<>();

        @Subscribe
        public void on(RefreshKmlFilesTask.Data loaded) {
            data.add(loaded);
        }
    }

    /**
     * Waits up to 800 × 25 ms, about 20 s, for the first Data. Unregistering in finally keeps a
     * timed-out run from leaving the subscriber on the shared default bus, and get(0) then throws
     * if nothing arrived.
     */
    private RefreshKmlFilesTask.Data loadZones() throws InterruptedException {
        Loaded loaded = new Loaded();
        EventBus.getDefault().register(loaded);
        try {
            // held, as the system holds a started service: its tasks keep only a weak reference
            ServiceController<KmlDataLoaderService> service = Robolectric.buildService(KmlDataLoaderService.class).create().startCommand(0, 1);
            for (int i = 0; i < 800 && loaded.data.isEmpty(); i++) {
                Thread.sleep(25);
                ShadowLooper.idleMainLooper();
            }
            service.destroy();
        } finally {
            EventBus.getDefault().unregister(loaded);
        }
        return loaded.data.get(0);
    }

    @Test
    public void kmlSyncDownloadsTheZonesOnceAndLoadsThemAsAreas() throws Exception {
        logIn("worker@example.com", "field-pass-1");
        RefreshKmlFilesTask.Data data = loadZones();
        // Two zones load, each with its file on disk, after one download per zone.
        assertEquals(2, data.mKmlAreas.size());
        assertTrue(MapUtils.getKmlFile("11-0").exists());
        assertTrue(MapUtils.getKmlFile("12-1").exists());
        assertEquals(2, server.received("GET KmlFiles/{id}/file").size());

        // Reloading with both files present lets the download count show whether anything was
        // fetched again.
        loadZones();
        assertEquals("unchanged zones are not downloaded again", 2, server.received("GET KmlFiles/{id}/file").size());
    }

    @Test
    public void anAlertMadeOfflineIsQueuedAndSentWhenTheNetworkReturns() throws InterruptedException {
        logIn("worker@example.com", "field-pass-1");
        // Saved so the working server can be restored after the offline part.
        String online = System.getProperty("veltevex.server");
        // Nothing can be reached at port 1 on the loopback address, so the send fails and the
        // alert ends up among the repository's failed entities.
        System.setProperty("veltevex.server", "http://127.0.0.1:1/");
        Alert alert = new Alert();
        alert.alertType = Alert.AlertType.SOS_BUTTON.value;
        new SendAlertCommand(alert).execute();
        assertTrue(repository.hasFailedEntities());

        System.setProperty("veltevex.server", online);
        // A connectivity broadcast, with a no-op callback, is what starts the resend checked
        // below.
        new NetworkChangeReceiver(isOnline -> { }).onReceive(context, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Loops until the queued alert has arrived through the list endpoint and the queue is
        // empty, or 20 s pass.
        for (int i = 0; i < 800 && (server.received("POST alerts/list").isEmpty() || repository.hasFailedEntities()); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(1, server.received("POST alerts/list").size());
        assertFalse(repository.hasFailedEntities());
    }

    @Test
    public void termsAreFetchedAndOnlyRefreshedWhenTheyChange() {
        logIn("worker@example.com", "field-pass-1");
        // Loaded on the test thread by calling loadInBackground directly. The text must also
        // become the repository's current terms.
        DataServerResponse<String> first = new TermsConditionLoader(context).loadInBackground();
        assertTrue(first.mData.startsWith("Terms of use"));
        assertEquals(first.mData, repository.getCurrentTermsText());

        DataServerResponse<String> second = new TermsConditionLoader(context).loadInBackground();
        assertEquals(first.mData, second.mData);
        // Both loads ask the server, and with unchanged terms the second yields the same text.
        assertEquals(2, server.received("GET account/get_terms").size());
    }

    @Test
    public void aNewPushTokenIsKeptAndSentToTheServer() {
        logIn("worker@example.com", "field-pass-1");
        // The token given to the instance id and to onNewToken is the same, and it must appear in
        // the first messaging-options request.
        com.google.firebase.iid.FirebaseInstanceId.getInstance().issueToken("push-token-7");
        Robolectric.buildService(com.veltevex.firebase.PushNotificationService.class).create().get().onNewToken("push-token-7");
        assertTrue(server.received("POST AccountSettings/SetFirebaseMessagingOptions").get(0).contains("push-token-7"));
    }

    @Test
    public void anExpiredTokenEndsTheSessionWhenAPositionIsSent() {
        logIn("worker@example.com", "field-pass-1");
        // Writes a rejected token straight into the database's token attribute, so the next
        // position send uses it.
        GeofenceDb.getInstance().execSQL("UPDATE GeneralAttribute SET attrValue=? WHERE attrKey='token'", "expired");
        new SendPositionCommand(new PositionWithTimestamp(51.5, -0.13, 0, 0, 0, false, null,
                PositionWithTimestamp.LocationSourceType.Mobile)).execute();
        // The rejection ends the session instead of queuing the position for a later retry.
        assertFalse(repository.hasAuth());
        assertFalse(repository.hasFailedEntities());
    }
}
