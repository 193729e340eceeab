/*
 * Retrofit API for tasks: searching the list, loading details, notes and related objects, changing
 * status, and adding, editing or deleting notes. All calls suspend. The write calls have no return
 * type, so only a non-2xx status, raised as an exception, signals failure.
 */
package com.veltevex.messaging.data.api

import com.veltevex.messaging.data.entities.TaskDetailsItem
import com.veltevex.messaging.data.entities.TaskListItem
import com.veltevex.messaging.data.entities.TaskNote
import com.veltevex.messaging.data.entities.TaskPostModel
import com.veltevex.messaging.data.entities.TaskRelatedObjects

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface TasksService {
    /**
     * The empty default is still sent as a Search parameter, since Retrofit drops only null query
     * values.
     */
    @GET("api/Tasks")
    @Headers("Content-Type: application/json")
    suspend fun getTasksList(@Query("Search") search: String = ""): List<TaskListItem>

    @GET("api/Tasks/{id}")
    @Headers("Content-Type: application/json")
    suspend fun getTaskDetails(@Path("id") id: Int): TaskDetailsItem

    @GET("api/Tasks/{id}/Notes")
    @Headers("Content-Type: application/json")
    suspend fun getTaskNotes(@Path("id") id: Int): List<TaskNote>

    /**
     * Here the path id is the task's id; the note PUT and DELETE below take the note's own id.
     */
    @POST("api/Tasks/{id}/Notes")
    @Headers("Content-Type: application/json")
    suspend fun postTaskNote(
        @Body model: TaskPostModel,
        @Path("id") taskId: Int
    )

    /**
     * The body comes before the path id in the signature, so callers passing positional arguments
     * must keep that order.
     */
    @PUT("api/Tasks/Notes/{id}")
    @Headers("Content-Type: application/json")
    suspend fun editNote(
        @Body taskPostModel: TaskPostModel,
        @Path("id") noteForEditId: Int
    )

    @GET("api/Tasks/{id}/Relations")
    @Headers("Content-Type: application/json")
    suspend fun getTaskRelatedObjects(@Path("id") id: Int): TaskRelatedObjects

    /**
     * status and overdueReason go in the query string, not a body. Both are non-null, so both are
     * always sent.
     */
    @PUT("api/Tasks/{id}/Status")
    @Headers("Content-Type: application/json")
    suspend fun changeTaskStatus(
        @Path("id") id: Int,
        @Query("status") status: Int,
        @Query("overdueReason") overdueReason: String
    )

    @DELETE("api/Tasks/Notes/{id}")
    @Headers("Content-Type: application/json")
    suspend fun deleteNote(@Path("id") id: Int)
}
