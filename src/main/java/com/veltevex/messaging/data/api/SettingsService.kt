/*
 * Retrofit call that reads the zone-state notification settings from the account settings
 * endpoint.
 */
package com.veltevex.messaging.data.api

import com.veltevex.messaging.data.entities.ZoneStateNotification

import retrofit2.http.GET
import retrofit2.http.Headers

interface SettingsService {
    @GET("api/AccountSettings/GetZoneStateNotifications")
    @Headers("Content-Type: application/json")
    suspend fun getZoneStateNotifications(): List<ZoneStateNotification>
}
