/*
 * A base ViewModel that exposes loading and unauthorised state as LiveData and wraps suspend calls
 * so that Retrofit HTTP failures become state updates instead of crashes. On a 401, the error body
 * is parsed with Gson into ErrorMessage and its Message text is posted to the unauthorised stream,
 * which screens can observe through subscribeOnUnauthorised.
 */
package com.veltevex.messaging.presentation.BaseActivity

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.veltevex.messaging.data.api.responseModels.ErrorMessage
import com.google.gson.Gson

import java.io.IOException

import retrofit2.HttpException

abstract class BaseActivityViewModel : ViewModel() {

    /**
     * Both are mutable and handed out as is; postValue is used throughout so updates can come from
     * background coroutines.
     */
    private val isLoading = MutableLiveData<Boolean>()
    private val isUnauthorised = MutableLiveData<String>()

    /**
     * Returns the same instance as subscribeOnLoading.
     */
    fun isLoading() = isLoading
    fun subscribeOnLoading(): MutableLiveData<Boolean> = isLoading
    fun subscribeOnUnauthorised(): MutableLiveData<String> = isUnauthorised

    /**
     * Only HttpException is caught here; IOException and any other exception propagate to the
     * caller, unlike safeCallWithResult. Any other HTTP error ends the loading the call started.
     */
    suspend fun safeCall(call: suspend () -> Unit) {
        try {
            call()
        } catch (e: HttpException) {

            if (e.code() == 401) {

                val message =
                    Gson().fromJson<ErrorMessage>(
                        e.response()?.errorBody()?.string(),
                        ErrorMessage::class.java
                    )
                // A missing error body makes fromJson return null, so a 401 without a parsable
                // Message posts nothing.
                message?.Message?.let { isUnauthorised.postValue(it) }
            } else {
                isLoading.postValue(false)
            }
        }
    }


    /**
     * Returns the call's value, or null after any HttpException (401 or otherwise) or IOException;
     * it does not touch isLoading on non-401 errors.
     */
    suspend fun <T : Any> safeCallWithResult(call: suspend () -> T): T? {
        try {
            return call()
        } catch (e: HttpException) {

            if (e.code() == 401) { //UNAUTHORIZED

                val message =
                    Gson().fromJson<ErrorMessage>(
                        e.response()?.errorBody()?.string(),
                        ErrorMessage::class.java
                    )
                message?.Message?.let { isUnauthorised.postValue(it) }
            }
        } catch (e: IOException) {
            // Network failures yield a null result
        }
        // Reached only when one of the caught exceptions was thrown.
        return null;
    }
}
