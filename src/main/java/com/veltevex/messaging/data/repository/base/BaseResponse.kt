/*
 * Models every request outcome as one of three shapes, and each shape sets its own code and
 * isSuccess.
 */
package com.veltevex.messaging.data.repository.base

sealed class BaseResponse<T>(
        val data: T?,
        val message: String?,
        val code: Int,
        val isSuccess: Boolean
) {

    /**
     * This always uses code 400, even for an IOException, which carries no HTTP status.
     */
    class ErrorResponse<T>(data: T? = null, message: String = "Request failed") : BaseResponse<T>(data, message, 400, false)

    class ErrorConnectionResponse<T>(
        data: T? = null,
        message: String = "Bad internet connection",
        code: Int
    ) : BaseResponse<T>(data, message, code, false)

    class SuccessResponse<T>(data: T?, message: String = "Success") : BaseResponse<T>(data, message, 200, true)

}
