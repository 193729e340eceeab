/*
 * Base for activities that wires a view model's loading and unauthorised signals, watches
 * connectivity and passes unauthorised results back up the activity stack. setContentView drives
 * setup in order: toolbar, view model observers, then a first fetchData. While the activity is
 * resumed, a network callback shows a blocking "Connection Lost" dialog when the network is lost.
 * When the network returns, it dismisses that dialog and calls fetchData again. startActivity is
 * routed through startActivityForResult, so a child that finishes with RESULT_UNAUTHORISED makes
 * onActivityResult repeat that result and finish this activity too.
 */
package com.veltevex.messaging.presentation.BaseActivity

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.ConnectivityManager.NetworkCallback
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.veltevex.messaging.presentation.ConnectDevice.bluetooth.BluetoothGattMessageReceiver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

abstract class BaseActivity : AppCompatActivity() {

    abstract fun getViewModel(): BaseActivityViewModel?
    open fun showLoading() {}
    open fun hideLoading() {}
    private var bluetoothGattMessageReceiver: BluetoothGattMessageReceiver? = null
    protected open fun initViewModel() {
        // True shows loading and false hides it; the observer is tied to this activity's
        // lifecycle.
        getViewModel()?.subscribeOnLoading()?.observe(
            this
        ) {
            if (it)
                showLoading()
            else
                hideLoading()
        }
        // Puts the message under EXTRA_MESSAGE and finishes with RESULT_UNAUTHORISED, which the
        // parent's onActivityResult passes on in turn.
        getViewModel()?.subscribeOnUnauthorised()?.observe(
            this
        ) { it: String? ->
            val intent = Intent()
            intent.putExtra(EXTRA_MESSAGE, it)
            setResult(RESULT_UNAUTHORISED, intent)
            finish()
        }
        // Runs after the observers are attached, so loading and unauthorised signals from the
        // first fetch are seen.
        fetchData()
    }

    protected fun isNetworkConnected(): Boolean {
        val connectivityManager =
            getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network counts as disconnected.
        return if (connectivityManager.activeNetworkInfo != null)
            connectivityManager.activeNetworkInfo!!.isConnected
        else
            false
    }

    protected open fun initToolbar() {
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
    }

    /**
     * Only this layout-id overload runs toolbar and view model setup, so subclasses must set their
     * layout through it.
     */
    override fun setContentView(layoutResID: Int) {
        super.setContentView(layoutResID)
        initToolbar()
        initViewModel()
    }

    override fun onStart() {
        super.onStart()
        // The returned receiver is kept so onStop can unregister it.
        bluetoothGattMessageReceiver = BluetoothGattMessageReceiver.register(this)
    }

    override fun onResume() {
        super.onResume()
        // Registered here and unregistered in onPause, so each registration of the callback is
        // paired with one removal.
        initNetworkListener()
    }

    override fun onPause() {
        super.onPause()
        connectivityManager?.unregisterNetworkCallback(networkCallback)
    }

    override fun onStop() {
        super.onStop()
        unregisterReceiver(bluetoothGattMessageReceiver)
    }

    /**
     * Stays null until the first onResume, so the safe call in onPause skips unregistering before
     * that.
     */
    private var connectivityManager: ConnectivityManager? = null


    //Build a network callback
    private val networkCallback: NetworkCallback = object : NetworkCallback() {
        // A default-network callback is usually told of the current network right after it
        // registers, so fetchData may also run on each resume.
        override fun onAvailable(network: Network) {
            if (alertDialog != null)
                alertDialog!!.dismiss()
            CoroutineScope(Dispatchers.Main).launch {
                fetchData()
            }

        }

        override fun onLost(network: Network) {
            // Shown on the main thread, and an earlier dialog is dismissed first, so onAvailable
            // dismisses the only one.
            runOnUiThread {
                alertDialog?.dismiss()
                alertDialog = AlertDialog.Builder(this@BaseActivity)
                    .setTitle("Connection Lost")
                    .setMessage("Please connect to internet to use app")
                    .show()
            }

        }
    }

    // Initializing Connectivity Manager
    private fun initNetworkListener() {

        // Register network callback
        connectivityManager =
            getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        // API 24 and above follows the system default network; older versions follow any network
        // with internet capability.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            connectivityManager!!.registerDefaultNetworkCallback(networkCallback)
        } else {
            val builder = NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            connectivityManager!!.registerNetworkCallback(builder.build(), networkCallback)
        }
    }

    // Dialog shown while the network connection is lost
    private var alertDialog: AlertDialog? = null

    /**
     * Hook called after view model setup and each time the network becomes available; it does
     * nothing by default.
     */
    open fun fetchData(){

    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Passes the child's unauthorised result and data on unchanged, then finishes, so each
        // BaseActivity below unwinds in turn.
        if (resultCode == RESULT_UNAUTHORISED) {
            setResult(resultCode, data)
            finish()
        }
    }

    // Every activity is started for a result so an unauthorised result can travel back up the stack
    override fun startActivity(intent: Intent) {
        // Every plain startActivity call uses DEFAULT_REQUEST, so onActivityResult sees each
        // child's result.
        startActivityForResult(intent, DEFAULT_REQUEST)
    }
}
