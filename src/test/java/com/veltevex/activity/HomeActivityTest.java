/*
 * Drives HomeActivity end to end under Robolectric against AppTestBase's local server. Each test
 * starts the activity and usually logs in through the credentials, terms and project dialogs. It
 * then checks the map, dialogs, recorded services or the requests the server received. Background
 * work is awaited by polling with waitUntil, which also drains the main looper. Services the
 * activity starts are only recorded by Robolectric, so the tests build and run them by hand. The
 * GoogleMap comes from the MapView's async callback when the activity is built.
 */
package com.veltevex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.veltevex.AppTestBase;
import com.veltevex.GeofenceApplication;
import com.veltevex.R;
import com.veltevex.activity.settings.SettingsActivity;
import com.veltevex.messaging.data.local.SettingsLocalData;
import com.veltevex.command.SendAlertCommand;
import com.veltevex.entity.Alert;
import com.veltevex.repository.GeofencingRepository;
import com.veltevex.server.ServerManager;
import com.veltevex.service.GpsService;
import com.veltevex.service.KmlDataLoaderService;
import com.veltevex.utils.MapUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/** Text is measured as it is drawn (NATIVE), so the terms dialog's lines count as on a phone. */
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class HomeActivityTest extends AppTestBase {

    /**
     * Set by start(); map holds whatever getMapAsync handed to its callback.
     */
    HomeActivity activity;
    GoogleMap map;

    /**
     * Polls up to 800 times at 25 ms, about 20 seconds, idling the main looper on each pass so
     * posted callbacks run. The condition is checked once more after the loop, so it fails the
     * test only if it never became true.
     */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 800 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }

    void start() {
        // setup() takes the activity through create, start and resume.
        activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        MapView mapView = activity.findViewById(R.id.map_view);
        mapView.getMapAsync(m -> map = m);
    }

    private void typeCredentials(String email, String password, boolean remember) {
        // Fills the login dialog the activity keeps in mRequestCredentials and presses its
        // positive button, the same path a user's tap takes.
        Dialog login = activity.mRequestCredentials;
        ((EditText) login.findViewById(R.id.et_email)).setText(email);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        ((CheckBox) login.findViewById(R.id.cb_remember)).setChecked(remember);
        ((AlertDialog) login).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Runs the services the activity started, as the system would, until the zones are drawn. */
    private void runStartedServices(int polygons) throws InterruptedException {
        // Drains every recorded start intent. Only KmlDataLoaderService is run, each until the map
        // holds the expected polygon count, and it is then destroyed so it does not linger into
        // later steps.
        Intent started;
        while ((started = shadowOf(activity).getNextStartedService()) != null) {
            if (!started.getComponent().getClassName().equals(KmlDataLoaderService.class.getName())) {
                continue; // GpsService: no location here
            }
            // startCommand(0, 1) passes no flags and start id 1, as a first start would.
            ServiceController<KmlDataLoaderService> service = Robolectric.buildService(KmlDataLoaderService.class, started).create().startCommand(0, 1);
            // Waits for exactly the given count, e.g. 2 after choosing project 1, so extra zones
            // also fail by timeout.
            waitUntil(() -> map.getPolygons().size() == polygons);
            service.destroy();
        }
    }

    /**
     * Walks the whole first login: valid credentials with remember checked, then the terms, then
     * the first project. It ends once that project's zones are drawn.
     */
    void logIn() throws InterruptedException {
        typeCredentials("worker@example.com", "field-pass-1", true);
        // The terms fragment appears only after background work, so it is polled for by its tag.
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("DIALOG-TERMS") != null);
        DialogFragment terms = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DIALOG-TERMS");
        // The terms text arrives later than the dialog, so the wait requires a non-empty body
        // before anything is measured.
        waitUntil(() -> terms.getDialog() != null && ((android.widget.TextView) terms.getDialog().findViewById(R.id.tvText)).getText().length() > 0);
        ShadowLooper.idleMainLooper();
        android.widget.TextView text = terms.getDialog().findViewById(R.id.tvText);
        // More than one line, and a view at least as tall as its text layout, means no line is
        // clipped.
        assertTrue("the terms show whole", text.getLineCount() > 1 && text.getHeight() >= text.getLayout().getHeight());
        android.widget.Button ok = ((AlertDialog) terms.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
        // The colour is read before accepting so the two states can be compared: both need a
        // luminance under 0.5, and they must differ.
        int disabled = ok.getCurrentTextColor();
        ((CheckBox) terms.getDialog().findViewById(R.id.cbAccept)).setChecked(true);
        assertTrue("OK reads dark on the white dialog, disabled and enabled alike", android.graphics.Color.luminance(disabled) < 0.5
                && android.graphics.Color.luminance(ok.getCurrentTextColor()) < 0.5 && disabled != ok.getCurrentTextColor());
        ok.performClick();
        ShadowLooper.idleMainLooper();
        // Accepting the terms opens the project list; item 0 is chosen, which the next wait ties
        // to project id 1.
        AlertDialog projects = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(projects.getListView()).performItemClick(0);
        waitUntil(() -> GeofenceApplication.getSecureSharedPreferences().getInt("project_id", -1) == 1);
        // Choosing a project starts services; this wait makes sure one is recorded before they are
        // run, and 2 is this project's polygon count.
        waitUntil(() -> shadowOf(activity).peekNextStartedService() != null);
        runStartedServices(2);
    }

    @Test
    public void logInWithRememberMeDrawsTheProjectZonesAndOffersBiometrics() throws Exception {
        org.robolectric.shadows.ShadowBiometricManager biometricManager = org.robolectric.shadow.api.Shadow.extract(
                GeofenceApplication.getContext().getSystemService(android.hardware.biometrics.BiometricManager.class));
        // Set before the activity starts, so the availability check sees it; the test later
        // expects the biometric offer.
        biometricManager.setCanAuthenticate(true);
        start();
        logIn();
        assertEquals(2, map.getPolygons().size());
        android.widget.TextView messages = activity.findViewById(R.id.action_messages);
        // Index 0 is the left compound drawable; its bounds must be non-empty and fit inside the
        // menu item's view.
        android.graphics.Rect icon = messages.getCompoundDrawables()[0].getBounds();
        assertTrue("Messages, with its unread count, sits on the bar in its icon's size",
                !icon.isEmpty() && icon.width() <= messages.getWidth() && icon.height() <= messages.getHeight());
        // The offer is a framework android.app.AlertDialog, unlike the AppCompat dialogs cast
        // elsewhere.
        android.app.AlertDialog biometrics = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.biometric_dialog_message, "Veltevex"), shadowOf(biometrics).getTitle().toString());
        biometrics.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(SettingsLocalData.getInstance().getBoolean("is_biometric", false));
        assertEquals("worker@example.com", GeofenceApplication.getSecureSharedPreferences().getString("e-mail", null));

        // A second activity in the same test finds the stored session, so it never builds the
        // login dialog and the field stays null.
        HomeActivity next = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertNull("a stored session skips the login", next.mRequestCredentials);
    }

    @Test
    public void trackingStartsOnceTheLocationPermissionIsGranted() throws Exception {
        start();
        logIn();
        // Takes the last AlertDialog that is still showing among all dialogs shown so far, which
        // here is the location disclosure.
        AlertDialog disclosure = (AlertDialog) ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof AlertDialog && d.isShowing()).reduce((first, last) -> last).get();
        disclosure.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Robolectric does not grant on request, so the permissions are granted on the application
        // shadow and the result is delivered by hand; the int array assumes exactly two
        // permissions were asked.
        shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED, android.content.pm.PackageManager.PERMISSION_GRANTED});
        // The grant must make GpsService the next recorded service.
        assertEquals(GpsService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void aTokenTheServerRejectsEndsTheSession() throws Exception {
        start();
        logIn();
        // Overwrites the stored token in the local database so the next server call is refused.
        com.veltevex.db.GeofenceDb.getInstance().execSQL("UPDATE GeneralAttribute SET attrValue=? WHERE attrKey=?", "revoked", "token");
        // Any authenticated call will do; sending an empty Alert triggers the refusal.
        new SendAlertCommand(new Alert()).execute();
        ShadowLooper.idleMainLooper();
        AlertDialog ended = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.message_session_expired), ((android.widget.TextView) ended.findViewById(android.R.id.message)).getText().toString());
        ended.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Pressing OK on the expiry message must bring the login dialog back.
        assertTrue(activity.mRequestCredentials.isShowing());
    }

    @Test
    public void termsThatCantBeFetchedAreReportedAndTheirDialogCloses() throws Exception {
        start();
        // Port 1 on loopback refuses connections, so only the terms request fails, after the
        // activity started against the working address.
        System.setProperty("veltevex.server", "http://127.0.0.1:1/");
        new com.veltevex.terms.TermsConditionsDialogFragment().show(activity.getSupportFragmentManager(), "DIALOG-TERMS");
        waitUntil(() -> "The Server doesn't support \"Terms & conditions\"".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        ShadowLooper.idleMainLooper();
        // After its failure toast the fragment removes itself, so its tag no longer resolves.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("DIALOG-TERMS"));
    }

    @Test
    public void aWrongPasswordShowsItsMessage() throws Exception {
        start();
        // With a wrong password the login dialog must stay up after the error toast.
        typeCredentials("worker@example.com", "not-it", false);
        String expected = activity.getString(R.string.message_wrong_user_or_password);
        waitUntil(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(activity.mRequestCredentials.isShowing());
    }

    @Test
    public void aZoneClickShowsItsInfoWindow() throws Exception {
        start();
        logIn();
        ShadowLooper.idleMainLooper();
        // Each zone is clicked in turn, and a click replaces the previous zone's marker rather
        // than adding another.
        for (com.google.android.gms.maps.model.Polygon zone : map.getPolygons()) {
            map.clickPolygon(zone);
            assertEquals("one zone marker at a time", 1, map.getMarkers().size());
            Marker marker = map.getMarkers().get(0);
            assertTrue(marker.isInfoWindowShown());
            android.view.View window = marker.getInfoWindow();
            assertEquals(marker.getTitle(), ((android.widget.TextView) window.findViewById(R.id.tv_zone_text)).getText().toString());
            // Only Crane Area carries an attachment in the server data. Clicking its info window
            // must queue one download and toast the file's name.
            if (marker.getTitle().equals("Crane Area")) {
                assertEquals(android.view.View.VISIBLE, window.findViewById(R.id.ll_attachment).getVisibility());
                assertTrue(map.clickInfoWindow(marker));
                assertEquals("Downloading lift-plan.txt", ShadowToast.getTextOfLatestToast());
                assertEquals(1, shadowOf(activity.getSystemService(android.app.DownloadManager.class)).getRequestCount());
            }
        }
    }

    @Test
    public void switchingProjectLoadsTheOtherProjectsZones() throws Exception {
        start();
        logIn();
        // A zone marker is opened first so the test can check that switching removes it.
        map.clickPolygon(map.getPolygons().get(0));
        shadowOf(activity).clickMenuItem(R.id.action_switch_project);
        // Waits until the latest dialog is the list and holds both projects, since the list fills
        // after it opens.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount() == 2);
        // Item 1 is the second project, whose id 2 and single zone are checked next.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        waitUntil(() -> GeofenceApplication.getSecureSharedPreferences().getInt("project_id", -1) == 2);
        runStartedServices(1);
        assertEquals(1, map.getPolygons().size());
        assertTrue("the last project's zone marker is gone", map.getMarkers().isEmpty());
    }

    @Test
    public void aDrawnZoneIsCreatedOnTheServerAndShownAfterTheResync() throws Exception {
        start();
        logIn();
        shadowOf(activity).clickMenuItem(R.id.action_draw_zone);
        ShadowLooper.idleMainLooper();
        Dialog draw = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DIALOG-DRAW-ZONE")).getDialog();
        // A positive height shows the dialog's embedded map was laid out.
        assertTrue("the circle's map shows", draw.findViewById(R.id.mapPosition).getHeight() > 0);
        ((EditText) draw.findViewById(R.id.etZoneTitle)).setText("Excavation");
        ((EditText) draw.findViewById(R.id.etRadius)).setText("25");
        ((EditText) draw.findViewById(R.id.color)).setText("#FF8F00");
        draw.findViewById(R.id.btnSave).performClick();
        // server.received lists requests by method and path; exactly one create must reach the
        // server.
        waitUntil(() -> server.received("POST CircleKML").size() == 1);
        // Creating the zone starts a zone loader, which is run by hand until the circle with the
        // typed 25 m radius is drawn.
        waitUntil(() -> shadowOf(activity).peekNextStartedService() != null);
        ServiceController<KmlDataLoaderService> service = Robolectric.buildService(KmlDataLoaderService.class, shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
        waitUntil(() -> map.getCircles().size() == 1);
        service.destroy();
        assertEquals(25, map.getCircles().get(0).getRadius(), 0.01);
    }

    @Test
    public void logoutClearsTokenZonesAndQueueAndAsksForCredentials() throws Exception {
        start();
        logIn();
        String online = System.getProperty("veltevex.server");
        // The address points at a closed port for one alert so that it fails and is queued, then
        // is restored so that logout can reach the server.
        System.setProperty("veltevex.server", "http://127.0.0.1:1/");
        new SendAlertCommand(new Alert()).execute();
        System.setProperty("veltevex.server", online);
        GeofencingRepository repository = ServerManager.getInstance(activity).getRepository();
        // The queued alert is the failed entity that logout must clear.
        assertTrue(repository.hasFailedEntities());
        // Kept so the login dialog built after logout can be told apart from the first one.
        Dialog firstLogin = activity.mRequestCredentials;
        map.clickPolygon(map.getPolygons().get(0));

        shadowOf(activity).clickMenuItem(R.id.action_logout);
        waitUntil(() -> activity.mRequestCredentials != firstLogin && activity.mRequestCredentials.isShowing());
        assertEquals(1, server.received("POST Account/Logout").size());
        assertFalse(repository.hasAuth());
        assertFalse(repository.hasFailedEntities());
        assertTrue(repository.getExistingKml(0, 50).isEmpty());
        // A zone file written during login must be deleted on logout.
        assertFalse(MapUtils.getKmlFile("11-0").exists());
        assertEquals(0, map.getPolygons().size());
        assertTrue(map.getMarkers().isEmpty());
    }

    @Test
    public void theKmlReportGoesToTheAdminByEmail() throws Exception {
        start();
        logIn();
        shadowOf(activity).clickMenuItem(R.id.action_kml_report);
        // The report goes through a chooser, so the mail is the EXTRA_INTENT inside the started
        // activity.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:admin@example.com", mail.getDataString());
        // The two spaces after the comma are part of the report's expected text.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("name:Loading Bay,  version:1"));
    }

    @Test
    public void resultsFromTheMessagingScreensShowAZoneOrEndTheSession() throws Exception {
        start();
        logIn();
        // Request 1000 with result 999 asks the map to show zone 12; the newest marker must be
        // that zone's, with its window open.
        activity.onActivityResult(1000, 999, new Intent().putExtra("shape", 12));
        Marker shown = map.getMarkers().get(map.getMarkers().size() - 1);
        assertEquals("Crane Area", shown.getTitle());
        assertTrue(shown.isInfoWindowShown());

        // Result 1000401 ends the session: auth is dropped, and the passed message is shown as is.
        activity.onActivityResult(1000, 1000401, new Intent().putExtra("unauthorised_message", "Signed in elsewhere"));
        assertFalse(ServerManager.getInstance(activity).getRepository().hasAuth());
        AlertDialog ended = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Signed in elsewhere", ((android.widget.TextView) ended.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void settingsKeepTheDatumOfferedInGreatBritainAndTheBiometricSwitch() throws Exception {
        start();
        logIn();
        // a user working in Great Britain (GpsService learns it from the geocoder, which the host can't fake)
        SettingsLocalData.edit().invoke("is_great_britain", true);
        // Granted up front, so SettingsActivity starts with location access.
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        // The settings intent recorded by the menu click is started by hand, since Robolectric
        // only records it.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, opened).setup().get();
        assertEquals(settings.getString(R.string.title_settings), ((androidx.appcompat.widget.Toolbar) settings.findViewById(R.id.toolbar)).getTitle());
        android.widget.Spinner datum = settings.findViewById(R.id.spinner_coordinates_formats);
        ShadowLooper.idleMainLooper();
        assertEquals("in Great Britain both datums are offered", 2, datum.getCount());
        // Index 1 selects the second datum, which the reopened screen must list first as OSGB36.
        datum.setSelection(1);
        ShadowLooper.idleMainLooper();
        SwitchCompat biometric = settings.findViewById(R.id.switch_biometric);
        biometric.performClick();
        assertTrue(SettingsLocalData.getInstance().getBoolean("is_biometric", false));
        // A second instance built from the same intent must read back both saved choices.
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class, opened).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("the chosen datum is listed first", "OSGB36",
                ((android.widget.Spinner) again.findViewById(R.id.spinner_coordinates_formats)).getSelectedItem());
        assertTrue(((SwitchCompat) again.findViewById(R.id.switch_biometric)).isChecked());
    }

    @Test
    public void aZoneUpdateFromTheLiveHubRedrawsTheMap() throws Exception {
        start();
        logIn();
        // GpsService is created directly, so its two recorded starts are discarded and the next
        // recorded start is the update's loader.
        ServiceController<GpsService> gps = Robolectric.buildService(GpsService.class).create();
        shadowOf(activity).getNextStartedService(); // the tracker service, which its alerts bind
        shadowOf(activity).getNextStartedService(); // the zones it loads itself
        // hubSend is retried until it succeeds, that is, until a hub client is connected; it
        // pushes the deletion of zone 12.
        waitUntil(() -> server.hubSend("UpdateZone", "[{\"id\":12,\"global\":true,\"deleted\":true}]"));
        waitUntil(() -> shadowOf(activity).peekNextStartedService() != null);
        ServiceController<KmlDataLoaderService> update = Robolectric.buildService(KmlDataLoaderService.class,
                shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
        // Deleting zone 12 leaves one polygon.
        waitUntil(() -> map.getPolygons().size() == 1);
        // The app must then confirm to the server that its zones are up to date.
        waitUntil(() -> server.received("POST api/SyncApproval/ZonesUpToDate").contains("{\"IsSuccess\":true}"));
        // Both services are destroyed so no work outlives the test before AppTestBase stops the
        // hub and the server.
        update.destroy();
        gps.destroy();
    }
}
