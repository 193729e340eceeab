/*
 * Retrofit declarations for accuracy notifications, keyed by project: fetching the rule list and
 * settings, and reporting that a rule fired. All calls suspend, and the plain return types are the
 * parsed JSON bodies.
 */
package com.veltevex.messaging.data.api

import com.veltevex.messaging.data.entities.AccuracyNotificationRuleEntity
import com.veltevex.messaging.data.entities.AccuracyNotificationSettingsEntity
import com.veltevex.messaging.data.entities.AccuracyTriggeredEntity

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface AccuracyNotificationService {

    @GET("api/AccuracyNotification/Get")
    @Headers("Content-Type: application/json")
    suspend fun getAccuracyNotificationRules(@Query("projectId") projectId: Int): List<AccuracyNotificationRuleEntity>

    @GET("api/AccuracyNotification/settings")
    @Headers("Content-Type: application/json")
    suspend fun getAccuracyNotificationSettings(@Query("projectId") projectId: Int): AccuracyNotificationSettingsEntity

    /**
     * Returning Response<Unit> lets the caller read the HTTP status itself instead of getting an
     * exception on a non-2xx reply, as the other two calls would.
     */
    @POST("api/AccuracyNotification/Triggered/{id}")
    @Headers("Content-Type: application/json")
    suspend fun sendAccuracyNotification(
        @Path("id") id: Int,
        @Body accuracyTriggeredEntity: AccuracyTriggeredEntity
    ): Response<Unit>

}
