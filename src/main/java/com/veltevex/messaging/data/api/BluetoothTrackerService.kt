/*
 * Retrofit lookups that resolve an encoded Bluetooth tracker id. All three hit the same endpoint
 * with the same idEncoded query and differ only in parsing the reply as a list or as one device.
 */
package com.veltevex.messaging.data.api

import com.veltevex.messaging.data.entities.DecodedDeviceEntity

import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Query

interface BluetoothTrackerService {
    @GET("api/BluetoothTracker/")
    @Headers("Content-Type: application/json")
    suspend fun getDecodedDevices(
        @Query("idEncoded") device: String
    ): List<DecodedDeviceEntity>

    @GET("api/BluetoothTracker/")
    @Headers("Content-Type: application/json")
    suspend fun getDecodeDevice(
        @Query("idEncoded") device: String
    ): DecodedDeviceEntity

    @GET("api/BluetoothTracker/")
    @Headers("Content-Type: application/json")
    suspend fun getDecodeDeviceByAddress(
        @Query("idEncoded") device: String
    ): DecodedDeviceEntity
}
