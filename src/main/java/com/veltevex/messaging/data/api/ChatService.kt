/*
 * Retrofit API for chats: a paged and filtered chat list, project users, shapes and tasks for
 * pickers, chat creation and update, messages, and attachment upload. Most calls suspend. getChat
 * instead returns a Call, so nothing is sent until the caller executes or enqueues it.
 */
package com.veltevex.messaging.data.api

import com.veltevex.messaging.data.api.responseModels.ListResponse
import com.veltevex.messaging.data.entities.Attachment
import com.veltevex.messaging.data.entities.BaseIdName
import com.veltevex.messaging.data.entities.DChatCreate
import com.veltevex.messaging.data.entities.DChatDetails
import com.veltevex.messaging.data.entities.DChatList
import com.veltevex.messaging.data.entities.DChatUpdate
import com.veltevex.messaging.data.entities.DMessageCreate
import com.veltevex.messaging.data.entities.DMessageDetails

import okhttp3.MultipartBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface ChatService {
    /**
     * Length and StartFrom page the list; for example Length 20 and StartFrom 40 request the third
     * page of 20. A null isStarred is left out of the query, so the server gets no starred filter.
     */
    @GET("api/Chat/List")
    @Headers("Content-Type: application/json")
    suspend fun getChatList(
        @Query("Length")
        length: Int,
        @Query("StartFrom")
        startFrom: Int,
        @Query("Search")
        search: String,
        @Query("IsTrashed")
        isTrashed: Boolean,
        @Query("IsStarred")
        isStarred: Boolean? = null
    ): ListResponse<DChatList>

    @GET("api/Chat/ProjectUsers")
    @Headers("Content-Type: application/json")
    suspend fun getChatUsers(): List<BaseIdName>

    @GET("api/Chat/ProjectShapes")
    @Headers("Content-Type: application/json")
    suspend fun getChatShapes(): List<BaseIdName>

    @GET("api/Chat/ProjectTasks")
    @Headers("Content-Type: application/json")
    suspend fun getChatTasks(): List<BaseIdName>

    /**
     * No return type, so the reply body is ignored; a non-2xx status still throws.
     */
    @POST("api/Chat")
    @Headers("Content-Type: application/json")
    suspend fun createChat(@Body model: DChatCreate)

    @PUT("api/Chat/{id}")
    @Headers("Content-Type: application/json")
    suspend fun updateChat(@Path("id") id: Int, @Body model: DChatUpdate)

    /**
     * The only non-suspend call, returning a Call that can be run synchronously or with a
     * callback.
     */
    @GET("api/Chat/{id}")
    @Headers("Content-Type: application/json")
    fun getChat(@Path("id") id: Int): Call<DChatDetails>

    @GET("api/Chat/{id}/Message/List")
    @Headers("Content-Type: application/json")
    suspend fun getChatMessages(@Path("id") id: Int): List<DMessageDetails>

    @POST("api/Chat/{id}/Message")
    @Headers("Content-Type: application/json")
    suspend fun sendMessage(@Path("id") id: Int, @Body model: DMessageCreate)

    /**
     * Every Part in the list goes into a single multipart request. No JSON Content-Type is
     * declared because the multipart body supplies its own.
     */
    @Multipart
    @POST("api/Attachment")
    suspend fun uploadChatAttachments(@Part file: List<MultipartBody.Part>): List<Attachment>
}
