/*
 * Shows a screen listing the user's bonded tracker devices and nearby ones found by a Bluetooth LE
 * scan, and lets the user bond, connect or disconnect them. onCreate binds BluetoothLeService.
 * Once connected, syncBluetooth either starts scanning or asks the user to enable Bluetooth, and
 * the answer returns through onActivityResult. Scan results and system bond broadcasts feed the
 * view model, whose devicesData updates route each device through updateDevice into the bonded or
 * found list by bond state. Receivers are registered and unregistered in matching lifecycle pairs:
 * the adapter-state receiver in onStart/onStop, the GATT and bond receivers in onResume/onPause.
 */
package com.veltevex.messaging.presentation.ConnectDevice

import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView

import com.veltevex.BuildConfig
import com.veltevex.messaging.MessagingApp
import com.veltevex.messaging.R
import com.veltevex.messaging.data.local.LastAlertModel
import com.veltevex.messaging.data.local.SettingsLocalData
import com.veltevex.messaging.presentation.BaseActivity.BaseActivity
import com.veltevex.messaging.presentation.BaseActivity.BaseActivityViewModel
import com.veltevex.messaging.presentation.BaseActivity.viewModelFactory.ViewModelFactory
import com.veltevex.messaging.presentation.ConnectDevice.adapter.DevicesListAdapter
import com.veltevex.messaging.presentation.ConnectDevice.bluetooth.BluetoothLeService
import com.veltevex.messaging.presentation.enitites.BluetoothDeviceWithStatus

import com.google.gson.Gson

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Request code for the enable-Bluetooth prompt; onActivityResult acts only on this value.
 */
const val REQUEST_ENABLE_BT = 200

class ConnectDeviceActivity : BaseActivity() {

    private val viewModel: ConnectDeviceViewModel by viewModels { ViewModelFactory() }

    override fun getViewModel(): BaseActivityViewModel = viewModel

    /**
     * Null until onServiceConnected runs and again after a disconnect. Every use goes through a
     * null check, so calls made before binding completes do nothing.
     */
    private var bluetoothService: BluetoothLeService? = null

    /**
     * The bonded list: tapping a row connects, and the disconnect button asks for confirmation
     * first.
     */
    private val bondedDevices = DevicesListAdapter(
        onItemClick = { device -> onBondedDeviceClicked(device) },
        onDisconnectClick = this::onBondedDeviceDisconnectClicked
    )
    /**
     * The found list: tapping a row asks whether to bond with the device.
     */
    private val foundDevices = DevicesListAdapter(
        onItemClick = { device -> onFoundDeviceClicked(device) }
    )

    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName?, service: IBinder?) {
            // The binder must be this service's LocalBinder; any other binder would fail this
            // cast.
            bluetoothService = (service as BluetoothLeService.LocalBinder).service
            // The service only becomes usable here, so this is where the first Bluetooth check and
            // scan happen.
            syncBluetooth()
        }

        override fun onServiceDisconnected(componentName: ComponentName?) {
            bluetoothService = null
        }
    }

    private val gattUpdateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            onGattUpdateReceived(intent)
        }
    }

    private val deviceStatusUpdatedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            // onDeviceStatusUpdated returns true only for a pairing request the view model
            // handled.
            if (onDeviceStatusUpdated(intent)) {
                // stop the ordered broadcast from reaching further receivers
                abortBroadcast()
            }
        }
    }

    private val bluetoothStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A missing extra gives -1, which matches no state and is ignored.
            val state = intent?.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)
            if (state == BluetoothAdapter.STATE_OFF) {
                bondedDevices.clearData()
                foundDevices.clearData()
                // Both lists are emptied first. syncBluetooth then finds Bluetooth off and prompts
                // to turn it back on, or finishes the screen if the service cannot initialize.
                syncBluetooth()
            }
        }
    }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            super.onScanResult(callbackType, result)
            result?.device?.let {
                // Only devices that BluetoothLeService recognizes reach the view model; other scan
                // hits are dropped.
                if (BluetoothLeService.isLightBugDevice(it)) {
                    viewModel.onNewScanResult(it)
                }
            }
        }

        override fun onScanFailed(errorCode: Int) {
            super.onScanFailed(errorCode)
            // An already-started error keeps the spinner showing. Any other error brings the
            // refresh button back.
            if (errorCode != SCAN_FAILED_ALREADY_STARTED) {
                updateProgressView(false)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_connect_device)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        // The layout and toolbar are set before the base onCreate runs, so they already exist when
        // it does.
        super.onCreate(savedInstanceState)

        findViewById<RecyclerView>(R.id.rv_my_devices).apply {
            adapter = bondedDevices
        }

        findViewById<RecyclerView>(R.id.rv_other_devices).apply {
            adapter = foundDevices
        }

        findViewById<Switch>(R.id.switch_remember_last_device).setOnCheckedChangeListener { buttonView, isChecked ->
            viewModel.rememberLastDevice(isChecked)
        }
        findViewById<ImageView>(R.id.btn_refresh).setOnClickListener {
            startScan()
        }

        // The saved setting is read off the main thread and then applied on Main. Setting
        // isChecked fires the listener above, which saves the same value back.
        GlobalScope.launch(Dispatchers.IO) {
            val rememberLastDevice = viewModel.isRememberLastDevice()
            launch(Dispatchers.Main) {
                findViewById<Switch>(R.id.switch_remember_last_device).isChecked = rememberLastDevice
            }
        }

        // BIND_AUTO_CREATE starts the service if needed. The connection arrives later through
        // serviceConnection, not during this call.
        bindService(
            Intent(this, BluetoothLeService::class.java),
            serviceConnection,
            BIND_AUTO_CREATE
        )
        observeData()

        // The debug panel is wired only in the owl_develop flavor; otherwise its button stays in
        // the layout's default state.
        if (BuildConfig.FLAVOR == "owl_develop") {
            initDebugSettings()
        }
    }

    @SuppressLint("SetTextI18n")
    private fun initDebugSettings() {
        // debug settings toggle
        findViewById<Button>(R.id.btn_debug_settings).apply {
            visibility = View.VISIBLE
        }
        findViewById<Button>(R.id.btn_debug_settings).setOnClickListener {
            findViewById<LinearLayout>(R.id.ll_debug_settings).apply {
                // Each tap flips the debug panel between shown and gone.
                visibility = if (isVisible) View.GONE else View.VISIBLE
            }
        }

        // alert sending
        findViewById<Button>(R.id.btn_send_big_endian).setOnClickListener {
            sendAlert(findViewById<EditText>(R.id.et_custom_alert).text.toString(), bigEndian = true)
        }
        findViewById<Button>(R.id.btn_send_little_endian).setOnClickListener {
            sendAlert(findViewById<EditText>(R.id.et_custom_alert).text.toString(), bigEndian = false)
        }

        // logs toggle
        findViewById<Switch>(R.id.switch_logs).setOnCheckedChangeListener { buttonView, isChecked ->
            findViewById<NestedScrollView>(R.id.devices).apply {
                // The logs switch swaps the device lists and the log panel, so only one of them is
                // visible at a time.
                visibility = if (isChecked == false) View.VISIBLE else View.GONE
            }
            findViewById<LinearLayout>(R.id.logs).apply {
                visibility = if (isChecked == false) View.GONE else View.VISIBLE
            }
        }
        // logs view
        lifecycleScope.launch(Dispatchers.IO) {
            // Each emission rebuilds the log text from the stored "last_alerts" set. collectLatest
            // drops an unfinished rebuild when a newer emission arrives.
            SettingsLocalData.syncSharedFlow.collectLatest {
                val strings = SettingsLocalData.instance.getStringSet("last_alerts", emptySet())!!.toList()
                val alerts = strings.map { Gson().fromJson(it, LastAlertModel::class.java) }
                val buffer = StringBuilder()
                // Alerts are sorted by timestamp and reversed, so the newest appears first.
                alerts.sortedBy { it.timestamp }.reversed().forEach {
                    buffer.append(it.toString())
                    buffer.append("\n")
                }
                val logText = buffer.toString()
                launch(Dispatchers.Main) {
                    findViewById<TextView>(R.id.tv_logs).text = logText
                }
            }
        }
        findViewById<Button>(R.id.btn_clear_logs).setOnClickListener {
            SettingsLocalData.edit()("last_alerts", emptySet<String>())
        }
    }

    /**
     * Numeric input such as "42" is sent as the Long 42 with the chosen byte order. Anything that
     * fails to parse is treated as a custom alert name instead.
     */
    private fun sendAlert(alert: String, bigEndian: Boolean) {
        try {
            bluetoothService?.alertTracker(alert.toLong(), bigEndian)
        } catch (nfe: NumberFormatException) {
            this.lifecycleScope.launch(Dispatchers.IO) {
                // The name is uppercased before the lookup, so "sos" looks up "SOS". An unknown
                // name sends nothing.
                val customAlert = MessagingApp.customAlertsRepository.getCustomAlert(alert.uppercase())
                if (customAlert != null) {
                    bluetoothService?.alertTracker(customAlert, findViewById<Switch>(R.id.switch_infinite).isChecked, bigEndian)
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // The lists are cleared on every start so they are rebuilt from a fresh scan.
        bondedDevices.clearData()
        foundDevices.clearData()
        this.registerReceiver(bluetoothStateReceiver, IntentFilter().apply {
            addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        })
        // On the first start the service is usually not yet bound, and onServiceConnected does the
        // sync instead.
        if (bluetoothService != null) {
            syncBluetooth()
        }
    }

    private fun observeData() {
        // Each emission is a full list of devices, and every device is placed again through
        // updateDevice.
        viewModel.devicesData.observe(this, Observer { devices ->
            devices.forEach { device -> updateDevice(device) }
        })
    }

    private fun startScan() {
        // If initialize fails, the scan is skipped and the spinner is not shown.
        bluetoothService?.let { service ->
            if (service.initialize()) {
                updateProgressView(true)
                viewModel.onScanStarted()
                updateMyDevices()
                // The bonded list is refreshed before the scan starts, so the user's devices
                // appear while nearby ones are still being found.
                bluetoothService?.startScanning(scanCallback)
            }
        }
    }

    private fun updateMyDevices() {
        bluetoothService?.let { service ->
            bondedDevices.clearData()
            // The bonded list is emptied first, then the view model is given the service's
            // getMyDevices function to fetch it again.
            viewModel.updateMyDevices(service::getMyDevices)
        }
    }

    private fun updateProgressView(isScanning: Boolean) {
        findViewById<ImageView>(R.id.btn_refresh).apply {
            // INVISIBLE rather than GONE keeps the space for the button and the spinner, so the
            // toolbar row does not shift.
            visibility = if (isScanning) View.INVISIBLE else View.VISIBLE
        }
        findViewById<ProgressBar>(R.id.pb_device_search).apply {
            visibility = if (isScanning) View.VISIBLE else View.INVISIBLE
        }
    }

    private fun onGattUpdateReceived(intent: Intent) {
        when (intent.action) {
            // Deleting a device can change both lists, so both are cleared and the bonded list is
            // fetched again.
            BluetoothLeService.ACTION_DEVICE_DELETED_FROM_PROJECT -> {
                bondedDevices.clearData()
                foundDevices.clearData()
                updateMyDevices()
            }
            // Connection changes affect only the bonded list, so only that list is refreshed.
            BluetoothLeService.ACTION_GATT_CONNECTED, BluetoothLeService.ACTION_GATT_UPDATE, BluetoothLeService.ACTION_GATT_ABORTED, BluetoothLeService.ACTION_GATT_DISCONNECTED -> updateMyDevices()
        }
        // The view model hears about GATT actions only while the service is bound.
        bluetoothService?.let {
            viewModel.onReceiveGattUpdate(intent.action)
        }
    }

    private fun onDeviceStatusUpdated(intent: Intent): Boolean {
        // Losing Bluetooth permission closes the screen, and the broadcast is not aborted.
        if (BluetoothLeService.appHasBluetoothPermission().not()) {
            finish()
            return false
        }
        val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE) ?: return false
        // False here lets broadcasts about unrecognized devices reach other receivers untouched.
        if (BluetoothLeService.isLightBugDevice(device).not()) {
            return false
        }
        // The view model is asked first, because the BOND_NONE case below depends on whether it
        // handled the intent.
        val handled = viewModel.onDeviceStatusUpdated(intent)
        when (intent.action) {
            BluetoothDevice.ACTION_PAIRING_REQUEST, BluetoothDevice.ACTION_BOND_STATE_CHANGED -> {
                when (device.bondState) {
                    BluetoothDevice.BOND_BONDING -> foundDevices.updateItemStatus(
                        device.address,
                        BluetoothDeviceWithStatus.Status.CONNECTING
                    )
                    BluetoothDevice.BOND_BONDED -> {
                        // A freshly bonded device is connected at once and marked CONNECTING. Its
                        // bonded state moves it into the bonded list.
                        bluetoothService?.connect(device.address)
                        updateDevice(BluetoothDeviceWithStatus(device, BluetoothDeviceWithStatus.Status.CONNECTING))
                    }
                    // A failed or removed bond resets the found row to NONE, unless the view model
                    // already dealt with it.
                    BluetoothDevice.BOND_NONE -> if (!handled) {
                        foundDevices.updateItemStatus(device.address, BluetoothDeviceWithStatus.Status.NONE)
                    }
                }
            }
        }
        // Only a handled pairing request returns true and so is aborted; bond-state changes always
        // pass on.
        return when (intent.action) {
            BluetoothDevice.ACTION_PAIRING_REQUEST -> handled
            else -> false
        }
    }

    private fun updateDevice(device: BluetoothDeviceWithStatus) {
        if (BluetoothLeService.appHasBluetoothPermission()) {
            // Bond state alone picks the list. The device is added to one list, and the other list
            // is asked to drop it through removeIfStatusChanged.
            if (device.device.bondState == BluetoothDevice.BOND_BONDED) {
                bondedDevices.addItem(device)
                foundDevices.removeIfStatusChanged(device)
            } else {
                foundDevices.addItem(device)
                bondedDevices.removeIfStatusChanged(device)
            }
        } else {
            finish()
        }
    }

    private fun syncBluetooth() {
        // A null service compares as not true, so an unbound service also shows the toast and
        // finishes the screen.
        if (bluetoothService?.initialize() != true) {
            Toast.makeText(this, "Device doesn't support Bluetooth", Toast.LENGTH_LONG).show()
            finish()
            return
        }
        if (bluetoothService?.isEnabled == true) {
            if (bluetoothService != null) {
                startScan()
            }
        } else {
            // The request code must match the check in onActivityResult.
            startActivityForResult(
                Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE).apply {
                    // SINGLE_TOP avoids stacking a second enable prompt if one is already on top.
                    flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                },
                REQUEST_ENABLE_BT
            )
        }
    }

    private fun onBondedDeviceClicked(deviceUIModel: BluetoothDeviceWithStatus): Boolean {
        bluetoothService?.let { bluetoothService ->
            if (bluetoothService.initialize()) {
                deviceUIModel.device.address.also {
                    viewModel.onDeviceConnect(it)
                    bluetoothService.connect(it)
                }
            }
        }
        // The click handler always reports false.
        return false
    }

    private fun onBondedDeviceDisconnectClicked(address: String) {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.title_are_you_sure_you_want_to_disconnect_device_from_owl_app))
            .setMessage(R.string.text_unpair_device_in_settings)
            .setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
            .setPositiveButton(R.string.disconnect) { dialog, _ ->
                bluetoothService?.disconnectDevice(address)
                dialog.dismiss()
            }.show()
    }

    private fun onFoundDeviceClicked(deviceUIModel: BluetoothDeviceWithStatus) {

        AlertDialog.Builder(this)
            .setTitle(getString(R.string.text_connect_to_this_device))
            .setMessage(deviceUIModel.decodedName)
            .setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
            .setPositiveButton(R.string.connect) { dialog, _ ->
                dialog.dismiss()
                // The prompt is dismissed before bonding starts. A false result opens a separate
                // failure dialog with only a cancel button.
                val result = viewModel.createBond(deviceUIModel)
                if (result.not()) {
                    AlertDialog.Builder(this@ConnectDeviceActivity)
                        .setTitle(getString(R.string.text_connection_failed))
                        .setNegativeButton(getString(R.string.cancel)) { dialog, _ -> dialog.dismiss() }
                        .show()
                }
            }.setCancelable(false)
            .run {
                runOnUiThread {
                    show()
                }
            }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_ENABLE_BT) {
            // Declining to enable Bluetooth closes the screen, since it cannot scan without it.
            if (resultCode == Activity.RESULT_OK) {
                if (bluetoothService != null) {
                    startScan()
                }
            } else {
                finish()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
            }
        }
        // Every menu item is reported as handled; only the home button has an action.
        return true
    }

    override fun onResume() {
        super.onResume()
        // These app actions come from BluetoothLeService and are handled by onGattUpdateReceived.
        val gattUpdateFilter = IntentFilter().apply {
                addAction(BluetoothLeService.ACTION_GATT_CONNECTED)
                addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED)
                addAction(BluetoothLeService.ACTION_GATT_UPDATE)
                addAction(BluetoothLeService.ACTION_GATT_ABORTED)
                addAction(BluetoothLeService.ACTION_DEVICE_DELETED_FROM_PROJECT)
            }
        // The app's own actions need the export flag from Android 14 on (targetSdk 34)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(gattUpdateReceiver, gattUpdateFilter, RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(gattUpdateReceiver, gattUpdateFilter)
        }
        // The bond receiver listens for the system bond and pairing broadcasts.
        registerReceiver(
            deviceStatusUpdatedReceiver,
            IntentFilter().apply {
                addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                addAction(BluetoothDevice.ACTION_PAIRING_REQUEST)
            }
        )
        if (bluetoothService != null) {
            // The scan restarts on every resume once bound, matching the stopScanning call in
            // onPause.
            startScan()
        }
    }

    override fun onPause() {
        super.onPause()
        // Each unregister here must match a registration in onResume; unregistering a receiver
        // that is not registered throws IllegalArgumentException.
        unregisterReceiver(gattUpdateReceiver)
        unregisterReceiver(deviceStatusUpdatedReceiver)
        bluetoothService?.stopScanning()
    }

    override fun onStop() {
        super.onStop()
        // This receiver pairs with the registration in onStart.
        this.unregisterReceiver(bluetoothStateReceiver)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unbinding here ends the connection made in onCreate, and any scan still running is
        // stopped.
        unbindService(serviceConnection)
        bluetoothService?.stopScanning()
    }

}
