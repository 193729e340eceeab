/*
 * Retrofit call that fetches all custom alerts as a list of CustomAlertEntity, with no parameters.
 */
package com.veltevex.messaging.data.api

import com.veltevex.messaging.data.entities.CustomAlertEntity

import retrofit2.http.GET
import retrofit2.http.Headers

interface CustomAlertService {
    @GET("api/CustomAlert/")
    @Headers("Content-Type: application/json")
    suspend fun getCustomAlerts(): List<CustomAlertEntity>
}
