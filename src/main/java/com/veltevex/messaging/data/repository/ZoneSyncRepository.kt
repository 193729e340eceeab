/*
 * Sends a zone sync result (success or failure) to the server in the background, without waiting
 * for it or returning anything. Any failure is printed and then dropped.
 */
package com.veltevex.messaging.data.repository

import com.veltevex.messaging.data.api.ZonesSyncService
import com.veltevex.messaging.data.entities.KmlSyncApproveRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import retrofit2.HttpException
import java.io.IOException

class ZoneSyncRepository(private val zonesSyncService: ZonesSyncService) {

    fun syncApproval(isSuccess: Boolean) {
        // GlobalScope ties this call to no caller, so it keeps running on the IO dispatcher after
        // syncApproval returns, and no caller can cancel it.
        GlobalScope.launch(Dispatchers.IO) {
            try {
                zonesSyncService.syncApproval(KmlSyncApproveRequest(isSuccess))
            } catch (exception: HttpException) {
                exception.printStackTrace()
            } catch (exception: IOException) {
                exception.printStackTrace()
            } catch (exception: Exception) {
                exception.printStackTrace()
            }
        }
    }
}
