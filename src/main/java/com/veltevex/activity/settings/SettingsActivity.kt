/*
 * Shows the settings screen, with a coordinate datum spinner and a biometric switch, and keeps
 * storage in SettingsViewModel. On each resume it rebinds the spinner from the view model's live
 * list and refreshes the biometric row, and user changes go straight back through the view model.
 * The isSpinnerInit flag skips saving on the first selection callback, which comes from filling
 * the spinner rather than from the user.
 */
package com.veltevex.activity.settings

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Spinner

import androidx.activity.viewModels
import androidx.appcompat.widget.SwitchCompat
import androidx.core.view.isVisible

import com.veltevex.messaging.R
import com.veltevex.messaging.presentation.BaseActivity.BaseActivity
import com.veltevex.messaging.presentation.BaseActivity.BaseActivityViewModel
import com.veltevex.messaging.presentation.BaseActivity.viewModelFactory.ViewModelFactory
import com.veltevex.messaging.utils.BiometricUtil

class SettingsActivity : BaseActivity() {

    /**
     * Set after the first selection callback and not reset on later resumes, so from then on every
     * selection callback saves.
     */
    private var isSpinnerInit: Boolean = false

    /**
     * Built by ViewModelFactory and also handed to the base class through getViewModel.
     */
    private val settingsViewModel: SettingsViewModel by viewModels { ViewModelFactory() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
    }

    override fun onResume() {
        super.onResume()
        // Both run on every resume rather than in onCreate, so the permission check and stored
        // values are read again each time the screen returns.
        initCoordinatesDatum()
        initBiometricPreference();
    }

    private fun initCoordinatesDatum() {
        // Rebuilds the adapter each time the list is posted, resetting the selection to the first
        // entry, which is the saved datum. The observer of an earlier resume is dropped first.
        settingsViewModel.availableCoordinatesDatum.removeObservers(this)
        settingsViewModel.availableCoordinatesDatum.observe(this) { availableCoordinatesDatum ->
            val spinner = findViewById<Spinner>(R.id.spinner_coordinates_formats)
            val arrayAdapter: ArrayAdapter<String> = ArrayAdapter<String>(
                this,
                R.layout.support_simple_spinner_dropdown_item,
                availableCoordinatesDatum
            )
            arrayAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item)
            spinner.adapter = arrayAdapter
        }
        // Posts nothing when no location permission is granted, leaving the spinner without an
        // adapter; otherwise the list arrives later through the observer.
        settingsViewModel.syncCoordinates(this)

        findViewById<Spinner>(R.id.spinner_coordinates_formats).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // The first callback comes from populating the spinner, not from the user
                    if (isSpinnerInit) {
                        // The selected item is one of the datum names from the adapter, which
                        // saveSettings turns back into an enum ordinal.
                        settingsViewModel.saveSettings(
                            this@SettingsActivity,
                            findViewById<Spinner>(R.id.spinner_coordinates_formats).selectedItem
                        )
                    }
                    isSpinnerInit = true
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                    //NON-OP
                }
            }
    }

    private fun initBiometricPreference() {
        // The row is hidden when no biometric authenticator exists, but the switch is still bound
        // below.
        findViewById<LinearLayout>(R.id.ll_biometric).isVisible =
            BiometricUtil.hasBiometricAuthenticator(this);

        findViewById<SwitchCompat>(R.id.switch_biometric).isChecked =
            settingsViewModel.getBiometricPreference(this)

        // The switch has already toggled when the click listener runs, so the new state is saved.
        findViewById<SwitchCompat>(R.id.switch_biometric).setOnClickListener {
            settingsViewModel.updateBiometricPreference(
                this@SettingsActivity,
                findViewById<SwitchCompat>(R.id.switch_biometric).isChecked
            )
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        // Consumes every menu selection, though only the home button acts.
        return true
    }

    override fun initToolbar() {
        // The toolbar must be the support action bar before the base setup runs.
        setSupportActionBar(findViewById(R.id.toolbar))
        super.initToolbar()
    }

    override fun getViewModel(): BaseActivityViewModel {
        return settingsViewModel
    }
}
