/*
 * Exercises the tracker screen and the Bluetooth service behind it, with Robolectric's Bluetooth
 * shadows acting as the phone's stack and the trackers. Before each test the adapter is turned on
 * and its bonded devices become a live view of `known`, filtered by bond state. The
 * BluetoothLeService is also created and its binder registered, so that any bind to it reaches
 * this instance; it is destroyed after the test. `tracker` puts a device in range, `openScreen`
 * logs in and passes the Bluetooth permission request to reach the screen, and `link` answers the
 * app's GATT connection. `link` also stores the status characteristic that `notifyStatus` later
 * uses to send the tracker's readings.
 */
package com.veltevex.messaging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.veltevex.AppTestBase;
import com.veltevex.GeofenceApplication;
import com.veltevex.R;
import com.veltevex.Recorder;
import com.veltevex.activity.HomeActivity;
import com.veltevex.messaging.data.entities.UserDeviceEntity;
import com.veltevex.messaging.presentation.ConnectDevice.ConnectDeviceActivity;
import com.veltevex.messaging.presentation.ConnectDevice.bluetooth.BluetoothLeService;
import com.veltevex.messaging.presentation.ConnectDevice.bluetooth.GattCharacteristicHelper;
import com.google.firebase.messaging.RemoteMessage;
import com.veltevex.firebase.PushNotificationService;
import com.veltevex.model.AuthenticateModel;
import com.veltevex.entity.Alert;
import com.veltevex.service.GpsService;
import com.veltevex.service.KmlDataLoaderService;
import com.veltevex.repository.model.TokenModel;
import com.veltevex.server.ServerManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.AbstractSet;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * The tracker screen from the home menu; Robolectric's Bluetooth shadows are the phone's
 * Bluetooth stack and the trackers.
 */
public class ConnectDeviceActivityTest extends AppTestBase {

    /**
     * The application context the service is bound through and to which the tests send broadcasts.
     */
    private final Application app = GeofenceApplication.getContext();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Every device created by tracker, in creation order; the adapter's bonded set is computed
     * from it on each read.
     */
    private final List<BluetoothDevice> known = new ArrayList<>();
    private ServiceController<BluetoothLeService> service;
    private ConnectDeviceActivity screen;
    private HomeActivity home;
    /**
     * Set by link and null until then; notifyStatus writes its value before passing it to the
     * app's GATT callback.
     */
    private BluetoothGattCharacteristic status;

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Tries up to 400 times, 25 ms apart, for about ten seconds, idling the main looper
        // between tries so work posted by background threads runs.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        // The condition is checked once more after the last try, so a timeout fails here.
        assertTrue(condition.getAsBoolean());
    }

    /** Bluetooth on; the system runs the tracker service when it is bound. */
    @Before
    public void bluetoothOn() {
        shadowOf(adapter).setEnabled(true);
        // Because the set is recomputed from each device's current bond state, a device the app
        // unbonds disappears at once and one bonded in a test appears without being re-registered.
        shadowOf(adapter).setBondedDevices(new AbstractSet<BluetoothDevice>() {
            @Override
            public Iterator<BluetoothDevice> iterator() {
                return known.stream().filter(d -> d.getBondState() == BluetoothDevice.BOND_BONDED).iterator();
            }

            @Override
            public int size() {
                return (int) known.stream().filter(d -> d.getBondState() == BluetoothDevice.BOND_BONDED).count();
            }
        });
        // The service is created once per test and its binder is returned for the bind, so the
        // screen and GpsService share this single instance.
        service = Robolectric.buildService(BluetoothLeService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
                service.get().onBind(new Intent()));
    }

    @After
    public void bluetoothServiceEnds() {
        service.destroy();
    }

    /** A tracker in range; the stack lists it as bonded while its bond state says so. */
    private BluetoothDevice tracker(String name, String address) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        // The shadow returns this value from createBond, so a bond the app starts is reported as
        // started.
        shadowOf(device).setCreatedBond(true);
        // The signal strength of -60 is all the scan result carries; no advertising record is
        // given.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -60, 0));
        known.add(device);
        return device;
    }

    /** Logged in to the project, opens the screen from the home menu, granting Bluetooth when asked. */
    private void openScreen(int projectId) throws InterruptedException {
        AuthenticateModel auth = new AuthenticateModel();
        auth.mEmail = "worker@example.com";
        auth.mPassword = "field-pass-1";
        auth.projectId = projectId;
        // Logs in through the repository directly, with a Recorder as the callback; the project id
        // decides which trackers the server offers.
        ServerManager.getInstance(app).getRepository().authenticateUser(auth, new Recorder<TokenModel>());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.action_connect_device);
        // The home screen must ask for BLUETOOTH_SCAN first; the permissions are then granted on
        // the application and the result is delivered by hand with request code 11 and empty
        // arrays.
        assertEquals(Manifest.permission.BLUETOOTH_SCAN, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        home.onRequestPermissionsResult(11, new String[0], new int[0]);
        // The screen is built from the intent home actually started, so any extras it set are
        // kept.
        Intent started = shadowOf(home).getNextStartedActivity();
        screen = Robolectric.buildActivity(ConnectDeviceActivity.class, started).setup().get();
        ShadowLooper.idleMainLooper();
    }

    private RecyclerView list(int id) {
        RecyclerView list = screen.findViewById(id);
        // Measuring with zero specs is unspecified in both directions; the fixed layout then binds
        // the rows so view holders can be looked up by position.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    private String row(int id, int position, int view) {
        RecyclerView.ViewHolder holder = list(id).findViewHolderForAdapterPosition(position);
        // An empty string for a row that is not laid out lets the waits that compare its text
        // simply retry.
        return holder == null ? "" : ((TextView) holder.itemView.findViewById(view)).getText().toString();
    }

    /** The user's tracker row in Room (read off the main thread, as the app does). */
    private static UserDeviceEntity userDevice() {
        // Runs the query on the common pool and blocks until it is done, keeping the database read
        // off the main thread.
        return CompletableFuture.supplyAsync(() -> MessagingApp.Companion.getBluetoothTrackerRepository().getUserDeviceEntity()).join();
    }

    /**
     * Presses the positive button of the most recent dialog, which the pairing and disconnect
     * prompts both need.
     */
    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** The stack answers a GATT link to the tracker, which offers its alert and (notified) status characteristics. */
    private BluetoothGatt link(BluetoothDevice device) throws InterruptedException {
        // The app opens its GATT connection asynchronously, so this waits for it and answers the
        // first one.
        waitUntil(() -> !shadowOf(device).getBluetoothGatts().isEmpty());
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService gattService = new BluetoothGattService(UUID.fromString(GattCharacteristicHelper.SERVICE_UUID), 0);
        gattService.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(GattCharacteristicHelper.ALERT_UUID),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        status = new BluetoothGattCharacteristic(UUID.fromString(GattCharacteristicHelper.STATUS_UUID), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        // The status characteristic gets a writable descriptor, so the app's request to enable
        // notifications can be written to it.
        status.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
        gattService.addCharacteristic(status);
        // Notification is allowed on the status characteristic and the service made discoverable
        // before the connection is reported, so the app finds both when it discovers services.
        shadowOf(gatt).allowCharacteristicNotification(status);
        shadowOf(gatt).addDiscoverableService(gattService);
        shadowOf(gatt).notifyConnection(device.getAddress());
        return gatt;
    }

    @Test
    public void aTrackerOfTheProjectIsPairedWithItsPinConnectedRememberedAndDisconnected() throws Exception {
        BluetoothDevice alpha = tracker("LB-7F3A9C01D2E4", "AA:BB:CC:00:00:01");
        BluetoothDevice other = tracker("LB-7F3A9C01D2F0", "AA:BB:CC:00:00:02"); // project 2 only
        openScreen(1);
        // Two tracker requests to the server and one "other" row are expected; the row shows the
        // server's tracker name rather than the Bluetooth name.
        waitUntil(() -> server.received("GET api/BluetoothTracker").size() == 2 && list(R.id.rv_other_devices).getAdapter().getItemCount() == 1);
        assertEquals("Tracker Alpha", row(R.id.rv_other_devices, 0, R.id.tv_device_name));
        // another device bonding, while no bond was started here, is left alone
        shadowOf(other).setBondState(BluetoothDevice.BOND_BONDING);
        app.sendOrderedBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, other), null);
        ShadowLooper.idleMainLooper();

        // Tapping the row and confirming starts the bond; the test then moves the bond state
        // itself and sends the broadcasts the stack would send.
        list(R.id.rv_other_devices).findViewHolderForAdapterPosition(0).itemView.performClick();
        confirm();
        shadowOf(alpha).setBondState(BluetoothDevice.BOND_BONDING);
        app.sendOrderedBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_DEVICE, alpha), null);
        ShadowLooper.idleMainLooper();
        // The pairing request must make the app set exactly this PIN on the device.
        assertArrayEquals("4821".getBytes(), shadowOf(alpha).getPin());
        shadowOf(alpha).setBondState(BluetoothDevice.BOND_BONDED);
        app.sendOrderedBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, alpha), null);
        link(alpha);
        waitUntil(() -> list(R.id.rv_my_devices).getAdapter().getItemCount() == 1
                && "CONNECTED".equals(row(R.id.rv_my_devices, 0, R.id.tv_device_status)));
        // Once connected, the tracker moves from the other devices list to the user's own list.
        assertEquals(0, list(R.id.rv_other_devices).getAdapter().getItemCount());

        ((Switch) screen.findViewById(R.id.switch_remember_last_device)).setChecked(true);
        // The switch is saved to Room asynchronously, so this polls until the stored flag is true.
        waitUntil(() -> userDevice().getRememberLastDevice());
        assertEquals("AA:BB:CC:00:00:01", userDevice().getLastPairedDevice());

        list(R.id.rv_my_devices).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_disconnect).performClick();
        confirm();
        waitUntil(() -> list(R.id.rv_my_devices).getAdapter().getItemCount() == 0);
        // Disconnecting must also remove the bond, and the bond state then reads BOND_NONE.
        assertEquals(BluetoothDevice.BOND_NONE, alpha.getBondState());
        // Clearing the last paired address to an empty string is what the stored row is expected
        // to hold after the disconnect.
        assertEquals("", userDevice().getLastPairedDevice());
    }

    /** A tracker paired before, connected by a tap on it in "my devices". */
    private BluetoothGatt connectMyTracker(String name, String address, int projectId) throws InterruptedException {
        BluetoothDevice device = tracker(name, address);
        // Bonded before the screen opens, so the tracker appears in the user's own list instead of
        // the other devices list.
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        openScreen(projectId);
        waitUntil(() -> list(R.id.rv_my_devices).getAdapter().getItemCount() == 1);
        list(R.id.rv_my_devices).findViewHolderForAdapterPosition(0).itemView.performClick();
        BluetoothGatt gatt = link(device);
        waitUntil(() -> "CONNECTED".equals(row(R.id.rv_my_devices, 0, R.id.tv_device_status)));
        return gatt;
    }

    @Test
    public void aCustomAlertPushReachesTheConnectedTrackerAsItsCode() throws Exception {
        // GpsService is created before the tracker connects; the pushed alert is later delivered
        // through its start command.
        ServiceController<GpsService> gps = Robolectric.buildService(GpsService.class).create();
        BluetoothGatt gatt = connectMyTracker("LB-7F3A9C01D2E5", "AA:BB:CC:00:00:03", 2);
        MessagingApp.Companion.getCustomAlertsRepository().syncCustomAlerts();
        AtomicReference<Object> synced = new AtomicReference<>();
        // Each try queries the cache again, because the answer comes through an asynchronous
        // callback that sets the reference.
        waitUntil(() -> {
            MessagingApp.Companion.getCustomAlertsRepository().getCustomAlert("RED", red -> {
                synced.set(red);
                // The callback is a Kotlin function, so it must return Unit.
                return kotlin.Unit.INSTANCE;
            });
            return synced.get() != null;
        });

        reportRunning(GpsService.class);
        PushNotificationService push = Robolectric.buildService(PushNotificationService.class).create().get();
        push.onMessageReceived(new RemoteMessage(Map.of("Type", "1", "Data", "{\"Message\":\"Evacuate\",\"CustomAlertType\":\"RED\"}")));
        List<Intent> started = shadowOf(app).getAllStartedServices();
        // The most recent service start recorded by the shadow, the one the push made, is run on
        // the GpsService controller by hand.
        gps.withIntent(started.get(started.size() - 1)).startCommand(0, 1);
        // project 2's RED, 0xFF00FF00, little-endian
        waitUntil(() -> Arrays.equals(new byte[]{0, -1, 0, -1}, shadowOf(gatt).getLatestWrittenBytes()));
        gps.destroy();
    }

    /** The tracker notifies its status: battery level first, alarms (fall 0x1, SOS 0x8) last. */
    private void notifyBattery(BluetoothGatt gatt, int battery) {
        // No alarm bits, so only the battery level changes.
        notifyStatus(gatt, battery, 0);
    }

    private void notifyStatus(BluetoothGatt gatt, int battery, int alarms) {
        // Battery sits in byte 0 and alarms in byte 3, with bytes 1 and 2 fixed; for example
        // notifyStatus(gatt, 80, 0x8) sends {80, 0, 1, 8}.
        status.setValue(new byte[]{(byte) battery, 0, 1, (byte) alarms});
        // Calls the app's own GATT callback directly, as the stack would when the tracker
        // notifies.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, status);
    }

    @Test
    public void theTrackersSosButtonIsLoggedAndAlertsTheOtherUsers() throws Exception {
        ServiceController<GpsService> gps = Robolectric.buildService(GpsService.class).create();
        BluetoothGatt gatt = connectMyTracker("LB-7F3A9C01D2E4", "AA:BB:CC:00:00:01", 1);
        // The service that loads the rules is started so that an SOS press has a rule to act on.
        ServiceController<KmlDataLoaderService> rules = Robolectric.buildService(KmlDataLoaderService.class).create().startCommand(0, 1);
        int[] press = {0};
        waitUntil(() -> {
            // Each try switches the SOS bit between set and cleared, so the status keeps changing
            // until the alert request reaches the server.
            notifyStatus(gatt, 80, press[0]++ % 2 == 0 ? 0x8 : 0);
            return !server.received("POST UserActionRules/AlertUsers/{id}").isEmpty();
        });
        assertTrue("the SOS rule logs its alert", server.received("POST alerts").stream()
                .anyMatch(alert -> alert.contains("\"AlertType\":" + Alert.AlertType.SOS_BUTTON.value)));
        rules.destroy();
        gps.destroy();
    }

    @Test
    public void theTrackersBatteryFallingTo30PercentIsWarnedOnce() throws Exception {
        BluetoothGatt gatt = connectMyTracker("LB-7F3A9C01D2E4", "AA:BB:CC:00:00:01", 1);
        notifyBattery(gatt, 31);
        // Waiting on the service's stored level proves the 31% reading was processed before
        // checking that no dialog appeared.
        waitUntil(() -> BluetoothLeService.getBatteryLevel() == 31);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        notifyBattery(gatt, 29);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Tracker Alpha battery is at or below 30%.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        notifyBattery(gatt, 28);
        waitUntil(() -> BluetoothLeService.getBatteryLevel() == 28);
        // A short real-time pause, then an idle, gives a late warning time to show before the
        // final check.
        Thread.sleep(100);
        ShadowLooper.idleMainLooper();
        // The latest dialog is the one dismissed above; a second warning would have replaced it
        // and would be showing.
        assertTrue("28% after 29% is not warned again", !ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void aTrackerRemovedFromTheProjectOnTheHubIsDisconnectedAndUnlisted() throws Exception {
        BluetoothGatt gatt = connectMyTracker("LB-7F3A9C01D2E4", "AA:BB:CC:00:00:01", 1);
        // tracking keeps the live hub open, over which the server removes the tracker
        ServiceController<GpsService> gps = Robolectric.buildService(GpsService.class).create();
        // hubSend is retried until it returns true, so the message is only sent once it goes
        // through; the serial number sent is the one named in the dialog.
        waitUntil(() -> server.hubSend("TrackerDelete", "{\"trackerId\":7,\"trackerSerialNumber\":\"TRK-100231\",\"oldProjectId\":1}"));
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && list(R.id.rv_my_devices).getAdapter().getItemCount() == 0);
        assertEquals("Tracker TRK-100231 was removed from the project.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Besides the dialog and the empty list, the tracker's GATT connection must have been
        // closed.
        assertTrue(shadowOf(gatt).isClosed());
        gps.destroy();
    }

    @Test
    public void aProjectSwitchLetsTheOldProjectsTrackerGoWithoutTheRemovalDialog() throws Exception {
        // tracking binds the tracker service for its alerts
        ServiceController<GpsService> gps = Robolectric.buildService(GpsService.class).create();
        BluetoothGatt gatt = connectMyTracker("LB-7F3A9C01D2E4", "AA:BB:CC:00:00:01", 1);
        BluetoothDevice alpha = known.get(0);
        shadowOf(home).clickMenuItem(R.id.action_switch_project);
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount() == 2);
        // The project list must hold two entries, and the second is picked.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        waitUntil(() -> shadowOf(gatt).isClosed());
        waitUntil(() -> alpha.getBondState() == BluetoothDevice.BOND_NONE);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The dialog must give the plain disconnection message, not the removal text of the
        // previous test.
        assertEquals("told of the disconnection, not of a removal", app.getString(R.string.text_device_disconnected),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        gps.destroy();
    }
}
