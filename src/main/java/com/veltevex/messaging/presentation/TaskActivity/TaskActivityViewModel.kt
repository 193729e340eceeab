/*
 * Loads tasks and task search results from the repository on the IO dispatcher, then publishes
 * them to LiveData on the main thread. The loading flag from the base view model is raised before
 * each request and cleared once its results are posted.
 */
package com.veltevex.messaging.presentation.TaskActivity

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.veltevex.messaging.data.entities.TaskListItem
import com.veltevex.messaging.data.repository.TasksRepository
import com.veltevex.messaging.presentation.BaseActivity.BaseActivityViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class TaskActivityViewModel(
    private val repo: TasksRepository
) :
    BaseActivityViewModel() {

    var tasks: MutableLiveData<List<TaskListItem>> = MutableLiveData()
        private set
    var searchTasks: MutableLiveData<List<TaskListItem>> = MutableLiveData()
        private set

    // The search still running; a newer one cancels it, so older results never arrive last
    private var searchJob: Job? = null

    fun search(search: String) {
        // Set directly rather than posted, so search must be called on the main thread, where
        // LiveData values may be assigned.
        isLoading().value = true
        searchJob?.cancel()
        searchJob = viewModelScope.launch(Dispatchers.IO) {
            safeCall {

                val response = repo.searchTasks(search)
                //this is for Performing actions on result
                viewModelScope.launch(Dispatchers.Main) {
                    searchTasks.value = response
                    isLoading().value = false
                }

            }
        }
    }

    fun fetchTasks() {
        // Switching to Main lets fetchTasks be called from any thread.
        viewModelScope.launch(Dispatchers.Main) {
            isLoading().value = true
        }
        viewModelScope.launch(Dispatchers.IO) {
            safeCall {
                val response = repo.fetchTasks()
                // Results are assigned on Main, because setting LiveData.value off the main thread
                // throws.
                viewModelScope.launch(Dispatchers.Main) {
                    tasks.value= response
                    // A full fetch also seeds the search results with every task.
                    searchTasks.value= response
                    isLoading().value = false
                }

            }
        }
    }


}
