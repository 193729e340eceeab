/*
 * Keeps decoded Bluetooth device records and, for each user, a row holding the last paired device
 * and whether to remember it. Both updateOrInsert methods read the user's row first. They then
 * either update one column in place or insert a new row that fills the other column with a
 * default.
 */
package com.veltevex.messaging.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.veltevex.messaging.data.entities.DecodedDeviceEntity
import com.veltevex.messaging.data.entities.UserDeviceEntity

@Dao
abstract class BluetoothDao {

    /**
     * Replacing on conflict lets a repeated device list overwrite the stored rows instead of
     * failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertDecodedDevices(decodedDeviceEntity: List<DecodedDeviceEntity>)

    @Query("SELECT * FROM decodeddevices WHERE encodedId = :encodedId")
    abstract suspend fun getDecodedDevice(encodedId: String): DecodedDeviceEntity

    @Query("SELECT * FROM decodeddevices WHERE serialNumber = :serial")
    abstract suspend fun getDecodedDeviceBySerial(serial: String): DecodedDeviceEntity

    /**
     * If no row has this serial number, nothing changes and no error is raised.
     */
    @Query("UPDATE decodeddevices SET address = :address WHERE serialNumber = :serialNumber")
    abstract suspend fun updateDecodedDeviceAddress(serialNumber: String, address: String)

    /**
     * This is not suspend, so the query runs on the calling thread. Its nullable result decides
     * between update and insert in the methods below.
     */
    @Query("SELECT * FROM userdevices WHERE user = :user")
    abstract fun getUserDevice(user: String): UserDeviceEntity?

    @Query("UPDATE userdevices SET rememberLastDevice = :rememberLastDevice WHERE user = :user")
    abstract suspend fun updateUserRememberLastDevice(user: String, rememberLastDevice: Boolean)

    @Query("UPDATE userdevices SET lastPairedDevice = :lastPairedDevice WHERE user = :user")
    abstract suspend fun updateUserLastPairedDevice(user: String, lastPairedDevice: String)

    @Insert
    abstract suspend fun insertUserDevices(userDeviceEntity: UserDeviceEntity)

    suspend fun updateOrInsertRememberLastDevice(user: String, rememberLastDevice: Boolean) {
        // The update returns Unit, never null, so the elvis branch runs only when no row exists
        // for the user. A new row starts with an empty lastPairedDevice.
        getUserDevice(user)?.let {
            updateUserRememberLastDevice(user, rememberLastDevice)
        } ?: insertUserDevices(UserDeviceEntity(user = user, lastPairedDevice = "", rememberLastDevice = rememberLastDevice))
    }

    suspend fun updateOrInsertLastPairedDevice(user: String, lastPairedDevice: String) {
        // This follows the same read-then-write steps, and a newly inserted row starts with
        // rememberLastDevice set to false.
        getUserDevice(user)?.let {
            updateUserLastPairedDevice(user, lastPairedDevice)
        } ?: insertUserDevices(UserDeviceEntity(user = user, lastPairedDevice = lastPairedDevice, rememberLastDevice = false))
    }

    @Query("SELECT * FROM userdevices")
    abstract suspend fun getUsersDevices(): List<UserDeviceEntity>

}
