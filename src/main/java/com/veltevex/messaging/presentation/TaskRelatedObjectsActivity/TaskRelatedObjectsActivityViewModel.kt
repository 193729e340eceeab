/*
 * Loads a task's related objects from the repository on an IO coroutine, then switches to the main
 * dispatcher to publish them and clear the loading flag through LiveData the caller observes.
 */
package com.veltevex.messaging.presentation.TaskRelatedObjectsActivity

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.veltevex.messaging.data.entities.TaskRelatedObjects
import com.veltevex.messaging.data.repository.TasksRepository
import com.veltevex.messaging.presentation.BaseActivity.BaseActivityViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class TaskRelatedObjectsActivityViewModel(private val repo: TasksRepository) : BaseActivityViewModel() {

    private val details = MutableLiveData<TaskRelatedObjects>()

    /**
     * Each call starts a new fetch but returns the same LiveData instance, so results for
     * different ids all land in one holder.
     */
    fun getRelatedObjects(id: Int): MutableLiveData<TaskRelatedObjects> {
        fetchRelatedObjects(id)
        return details
    }

    private fun fetchRelatedObjects(id: Int) {
        // Set before the coroutine launches, so the caller sees loading as true at once.
        isLoading().value = true
        viewModelScope.launch(Dispatchers.IO) {
            safeCall {
                val result = repo.getTaskRelatedObjects(id)
                // LiveData must be updated on the main thread
                viewModelScope.launch(Dispatchers.Main) {
                    details.value = result
                    isLoading().value = false
                }
            }
        }
    }
}
