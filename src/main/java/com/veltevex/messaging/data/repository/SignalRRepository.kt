/*
 * Fetches the SignalR token through the shared safeCall wrapper and, on success, stores it in
 * app-wide state.
 */
package com.veltevex.messaging.data.repository

import com.veltevex.messaging.MessagingApp
import com.veltevex.messaging.data.api.SignalRService
import com.veltevex.messaging.data.repository.base.BaseRepository
import com.veltevex.messaging.data.repository.base.BaseResponse

class SignalRRepository(private val signalRService: SignalRService) : BaseRepository() {

    /**
     * It suspends, so it must be called from a coroutine.
     */
    suspend fun getToken(): BaseResponse<String> = safeCall(
        block = {
            signalRService.getToken()
        },
        onSuccess = {
            MessagingApp.updateSignalRToken(it.data)
        }
    )
}
