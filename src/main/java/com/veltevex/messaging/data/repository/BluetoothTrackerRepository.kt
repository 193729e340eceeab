/*
 * Fetches decoded records for Bluetooth devices from a remote service and caches them in the local
 * database. It also stores the current user's device preferences. Each decoded result is tagged
 * with the caller's address at the same position before it is saved. Every user-preference call is
 * keyed by MessagingApp.userEmail, so that value must already be set.
 */
package com.veltevex.messaging.data.repository

import com.veltevex.messaging.MessagingApp
import com.veltevex.messaging.data.api.BluetoothTrackerService
import com.veltevex.messaging.data.db.BluetoothDao
import com.veltevex.messaging.data.entities.DecodedDeviceEntity
import com.veltevex.messaging.data.entities.UserDeviceEntity
import retrofit2.HttpException

class BluetoothTrackerRepository(
    private val bluetoothTrackerService: BluetoothTrackerService,
    private val bluetoothDao: BluetoothDao
) {

    /**
     * addresses is matched to the results by position, so it needs at least as many entries as the
     * service returns.
     */
    suspend fun getDecodedDevices(devices: List<String>, addresses: List<String>): List<DecodedDeviceEntity> {
        return try {
            // One serial uses the single-device endpoint. Any other count, including zero, sends a
            // comma-joined query, e.g. ["A","B","C"] becomes "A,B,C".
            val decodedDevices: List<DecodedDeviceEntity> = if (devices.size == 1) {
                listOf(bluetoothTrackerService.getDecodeDevice(devices[0]))
            } else {
                val delimiter = ","
                val queryBuilder = StringBuilder()
                devices.forEachIndexed { index, s ->
                    queryBuilder.append(s)
                    if (index < devices.size - 1) {
                        queryBuilder.append(delimiter)
                    }
                }
                bluetoothTrackerService.getDecodedDevices(queryBuilder.toString())
            }

            // Addresses are assigned before the insert so that the cached rows carry them.
            decodedDevices.forEachIndexed { index, element ->
                element.address = addresses[index]
            }
            bluetoothDao.insertDecodedDevices(decodedDevices)
            decodedDevices
        } catch (apiException: HttpException) {
            // Unauthorized responses are passed on to the caller; other HTTP errors yield an empty result
            if (apiException.code() == 401) {
                throw apiException
            }
            emptyList()
        } catch (ex: Exception) {
            emptyList()

        }
    }

    /**
     * Reads only the local cache and never calls the service.
     */
    suspend fun getDecodedDevice(serialNumber: String): DecodedDeviceEntity? {
       return bluetoothDao.getDecodedDeviceBySerial(serialNumber)
    }

    fun getUserDeviceEntity() :UserDeviceEntity? {
        return bluetoothDao.getUserDevice(MessagingApp.userEmail)
    }

    suspend fun insertUserDeviceEntity(lastPairedDevice: String, rememberLastDevice: Boolean) {
        val userDevice = UserDeviceEntity(
            user = MessagingApp.userEmail,
            lastPairedDevice = lastPairedDevice,
            rememberLastDevice = rememberLastDevice
        )
        bluetoothDao.insertUserDevices(userDevice)
    }

    suspend fun getUsersDevicesEntities(): List<UserDeviceEntity>? {
        // A null result from the DAO becomes an empty list.
        return bluetoothDao.getUsersDevices() ?: emptyList()
    }

    suspend fun updateUserRememberLastDevice(rememberLastDevice: Boolean) {
        // The DAO call updates the current user's row or inserts one, so no prior
        // insertUserDeviceEntity is needed.
        bluetoothDao.updateOrInsertRememberLastDevice(
            MessagingApp.userEmail,
            rememberLastDevice
        )
    }

    suspend fun updateUserLastPairedDevice(lastPairedDeviceAddress: String) {
        bluetoothDao.updateOrInsertLastPairedDevice(
            MessagingApp.userEmail,
            lastPairedDeviceAddress
        )
    }


}
