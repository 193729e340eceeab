/*
 * Retrofit call fetching a SignalR token; the leading slash resolves the path from the host root.
 */
package com.veltevex.messaging.data.api

import retrofit2.http.GET
import retrofit2.http.Headers

interface SignalRService {
    @GET("/api/Account/signalr")
    @Headers("Content-Type: application/json")
    suspend fun getToken(): String

}
