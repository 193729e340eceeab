/*
 * Holds the settings logic, reading and writing the datum and the biometric flag in
 * SettingsLocalData. syncCoordinates publishes the selectable datum names as LiveData, but only
 * when a location permission is granted. The activity observes that list and passes the chosen
 * name back to saveSettings, which stores its ordinal.
 */
package com.veltevex.activity.settings

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.lifecycle.MutableLiveData

import com.veltevex.messaging.data.local.SettingsLocalData
import com.veltevex.messaging.presentation.BaseActivity.BaseActivityViewModel

class SettingsViewModel : BaseActivityViewModel() {
    val availableCoordinatesDatum = MutableLiveData<List<String>>()
     fun syncCoordinates(context: Context) {
        // Returns only when both fine and coarse are refused; either one is enough to continue.
        if ((ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
            && ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED)
        ) {
            return
        }
        // With nothing saved, the datum defaults to the WGS84 ordinal.
        val datumOrdinal = SettingsLocalData.getInstance().getInt(
            "datum",
            Coordinates.WGS84.ordinal
        )

        // Outside Great Britain only WGS84 is offered; inside, sortedBy is stable and false sorts
        // first, so saved WGS84 gives [WGS84, OSGB36] and saved OSGB36 keeps [OSGB36, WGS84].
        val availableValues = if (SettingsLocalData.getInstance()
                .getBoolean("is_great_britain", false)
        ) {
            // The saved datum is listed first
            Coordinates.values().sortedBy { it.ordinal != datumOrdinal }.map { it.name }
        } else {
            listOf(Coordinates.WGS84.name)
        }
        // postValue delivers asynchronously on the main thread, so observers see the list after
        // this returns.
        availableCoordinatesDatum.postValue(availableValues)
    }

    fun saveSettings(context: Context, selectedItem: Any?) {
        SettingsLocalData.edit()(
            "datum",
            Coordinates.valueOf(selectedItem as String).ordinal
        )
    }

     fun getBiometricPreference(context: Context): Boolean {
        // Defaults to off when the flag was never stored.
        return SettingsLocalData.getInstance()
            .getBoolean("is_biometric", false)
    }

     fun updateBiometricPreference(context: Context, isBiometricEnabled: Boolean) {
        // Writes the key that getBiometricPreference reads back.
        SettingsLocalData.edit()("is_biometric", isBiometricEnabled)
    }
}
