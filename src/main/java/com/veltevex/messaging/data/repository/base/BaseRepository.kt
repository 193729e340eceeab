/*
 * Gives repositories one wrapper that runs a suspending request, turns its result or an
 * IOException/HttpException into a BaseResponse, and passes that to a callback.
 */
package com.veltevex.messaging.data.repository.base

import android.util.Log
import retrofit2.HttpException
import java.io.IOException

abstract class BaseRepository {

    suspend fun <T> safeCall(
            onSuccess: suspend (BaseResponse<T>) -> Unit = {},
            onError: suspend (BaseResponse<T>) -> Unit = {},
            block: suspend () -> T
    ): BaseResponse<T> {
        var baseResponse: BaseResponse<T>
        try {
            val result = block.invoke()
            baseResponse = BaseResponse.SuccessResponse(result)
        } catch (throwable: IOException) {
            Log.e(throwable.toString(), throwable.message, throwable)
            baseResponse = BaseResponse.ErrorResponse()
        } catch (throwable: HttpException) {
            Log.e(throwable.toString(), throwable.message, throwable)
            // An HTTP error keeps its server status code; for example, a 404 gives code 404 with
            // isSuccess false.
            baseResponse = BaseResponse.ErrorConnectionResponse(code = throwable.code())
        }
        // The callbacks run only after the response is built. Any other exception type is not
        // caught, so it propagates and skips both callbacks.
        if (baseResponse.isSuccess) onSuccess.invoke(baseResponse) else onError.invoke(baseResponse)
        return baseResponse
    }
}
