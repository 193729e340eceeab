/*
 * Retrofit call that tells the server, through a KmlSyncApproveRequest body, that zones are up to
 * date. A failure shows up only as an exception.
 */
package com.veltevex.messaging.data.api

import com.veltevex.messaging.data.entities.KmlSyncApproveRequest

import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

interface ZonesSyncService {
    @POST("api/SyncApproval/ZonesUpToDate")
    @Headers("Content-Type: application/json")
    suspend fun syncApproval(
        @Body kmlSyncApproveRequest: KmlSyncApproveRequest
    )
}
