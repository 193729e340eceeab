/*
 * Turns each TasksService call into a result callers can use without their own error handling:
 * reads return the fetched data or a fallback value, and writes return nothing. Each method makes
 * one service call inside a try block and rethrows an HttpException whose code is 401. Most other
 * failures become the fallback value or a debug log line. No mutable state is kept, so the methods
 * have no required call order.
 */
package com.veltevex.messaging.data.repository

import android.util.Log
import com.veltevex.messaging.data.api.TasksService
import com.veltevex.messaging.data.entities.TaskDetailsItem
import com.veltevex.messaging.data.entities.TaskListItem
import com.veltevex.messaging.data.entities.TaskNote
import com.veltevex.messaging.data.entities.TaskPostModel
import com.veltevex.messaging.data.entities.TaskRelatedObjects
import kotlin.coroutines.cancellation.CancellationException
import retrofit2.HttpException

/**
 * Wraps TasksService so callers see fallbacks instead of failures; only an HTTP 401 is rethrown,
 * so callers must catch HttpException to react to an expired session. The task lists also pass on
 * a cancellation of their caller.
 */
class TasksRepository(private val tasksService: TasksService, private val token: String) {

    /**
     * Passes an empty search to the same endpoint searchTasks uses. A non-401 HTTP error, or any
     * other exception that is not a cancellation, yields an empty list, so callers cannot tell a
     * failure from having no tasks.
     */
    suspend fun fetchTasks(): List<TaskListItem> {
        val tasks: List<TaskListItem>
        try {
            tasks = tasksService.getTasksList("")

        } catch (e: HttpException) {
            if (e.code() == 401) {
                throw e
            }
            return emptyList()

        } catch (e: Exception) {
            // A cancelled caller stays cancelled rather than getting an empty list
            if (e is CancellationException) throw e
            return emptyList()

        }
        return tasks
    }

    /**
     * Handles failures the same way as fetchTasks, with the caller's search text passed through
     * unchanged.
     */
    suspend fun searchTasks(search: String): List<TaskListItem> {
        val tasks: List<TaskListItem>
        try {
            tasks = tasksService.getTasksList(search)

        } catch (e: HttpException) {
            if (e.code() == 401) {
                throw e
            }
            return emptyList()

        } catch (e: Exception) {
            // A cancelled caller stays cancelled rather than getting an empty list
            if (e is CancellationException) throw e
            return emptyList()

        }
        return tasks
    }

    /**
     * Null means no details were obtained: task keeps its initial null whenever the call throws,
     * and only a 401 escapes.
     */
    suspend fun getTaskDetails(id: Int): TaskDetailsItem?{
        var task: TaskDetailsItem? = null
        try {
            task = tasksService.getTaskDetails(id)
        } catch (e: HttpException) {
            if (e.code() == 401) {
                throw e
            }
        } catch (e: Exception) {

        }
        return task
    }

    /**
     * Starts from a value with two empty lists, so a failed call still returns a usable object
     * rather than null.
     */
    suspend fun getTaskRelatedObjects(id: Int): TaskRelatedObjects{
        var relatedObjects = TaskRelatedObjects(emptyList(), emptyList())
        try {
            relatedObjects = tasksService.getTaskRelatedObjects(id)
        } catch (e: HttpException) {
            if (e.code() == 401) {
                throw e
            }
        } catch (e: Exception) {

        }
        return relatedObjects
    }

    /**
     * A null overdueReason is sent as an empty string. Failures other than 401 are only logged
     * under the STATUS tag, so the caller gets no signal that the status did not change.
     */
    suspend fun changeTaskStatus(id: Int, status: Int, overdueReason: String?){
        try {
            tasksService.changeTaskStatus(id, status, overdueReason ?: "")
        } catch (e: HttpException) {
            if (e.code() == 401) {
                throw e
            }
            Log.d("STATUS", e.message?:"")
        } catch (e: Exception) {
            Log.d("STATUS", e.message?:"")
        }
    }

    suspend fun getTaskNotes(taskId: Int): List<TaskNote> {
        val notes: List<TaskNote>
        try {
            notes = tasksService.getTaskNotes(taskId)

        } catch (e: HttpException) {
            if (e.code() == 401) {
                throw e
            }
            return emptyList()

        } catch (e: Exception) {
            // A cancelled caller stays cancelled rather than getting an empty list
            if (e is CancellationException) throw e
            return emptyList()

        }
        return notes
    }

    /**
     * Wraps the text in a TaskPostModel before posting. A non-401 HTTP error is dropped without a
     * log line, while other exceptions are logged under TASK_NOTE.
     */
    suspend fun postTaskNote(text: String, taskId: Int) {
        try {
            val taskForPost = TaskPostModel(text)
            tasksService.postTaskNote(taskForPost, taskId)
        } catch (e: HttpException) {
            if (e.code() == 401) {
                throw e
            }
        } catch (e: Exception) {
            Log.d("TASK_NOTE", e.message?:"")
        }
    }

    /**
     * Nothing is returned, so a caller can refetch with getTaskNotes to see the result.
     */
    suspend fun deleteNote(id: Int) {
        try {
            tasksService.deleteNote(id)
        } catch (e: HttpException) {
            if (e.code() == 401) {
                throw e
            }
        } catch (e: Exception) {
            Log.d("TASK_NOTE", e.message?:"")
        }
    }

    /**
     * Reuses TaskPostModel as the request body, so posting and editing a note send the same shape.
     */
    suspend fun editNote(text: String, noteForEditId: Int) {
        try {
            val taskForPost = TaskPostModel(text)
            tasksService.editNote(taskForPost, noteForEditId)
        } catch (e: HttpException) {
            if (e.code() == 401) {
                throw e
            }
        } catch (e: Exception) {
            Log.d("TASK_NOTE", e.message?:"")
        }
    }
}
