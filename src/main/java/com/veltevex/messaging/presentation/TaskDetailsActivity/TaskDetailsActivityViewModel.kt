/*
 * Loads one task's details into a single shared LiveData and changes the task's status, setting
 * the inherited loading flag around each step. Repository calls run on the IO dispatcher, and
 * results are posted back on Main. An overdue reason stored beforehand is sent with the next
 * status change.
 */
package com.veltevex.messaging.presentation.TaskDetailsActivity

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.veltevex.messaging.data.entities.TaskDetailsItem
import com.veltevex.messaging.data.repository.TasksRepository
import com.veltevex.messaging.presentation.BaseActivity.BaseActivityViewModel
import com.veltevex.messaging.utils.Utils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class TaskDetailsActivityViewModel(
    private val repo: TasksRepository
) : BaseActivityViewModel() {

    /**
     * This one instance is returned by getTaskDetails, so every fetch updates the same observers.
     */
    private val taskDetails = MutableLiveData<TaskDetailsItem>()
    private var overdueReason: String? = null

    fun getTaskDetails(id: Int): MutableLiveData<TaskDetailsItem> {
        fetchTaskDetails(id)
        return taskDetails
    }

    fun changeTaskStatus(id: Int, status: Int) {
        isLoading().value = true
        viewModelScope.launch(Dispatchers.IO) {
            safeCall {
                repo.changeTaskStatus(id, status, overdueReason)
            }
            // Cleared after the call so that a later status change does not resend the same
            // reason.
            overdueReason = null
            viewModelScope.launch(Dispatchers.Main) {
                isLoading().value = false
                // Refetches so that observers see the status the repository now holds.
                fetchTaskDetails(id)
            }
        }
    }

    internal fun fetchTaskDetails(id: Int) {
        isLoading().value = true
        viewModelScope.launch(Dispatchers.IO) {
            safeCall {
                val item = repo.getTaskDetails(id)
                viewModelScope.launch(Dispatchers.Main) {
                    taskDetails.value = item
                    isLoading().value = false
                }
            }
        }
    }

    fun isTaskOverdue(): Boolean {
        val plannedCompleteDate = taskDetails.value?.plannedCompleteDate
        plannedCompleteDate?.let {
            val plannedDate = Utils.convertStrToDate(plannedCompleteDate)
            // Returns false when no details are loaded, no planned date is set, or the date string
            // does not parse.
            return plannedDate != null && (plannedDate.time) < System.currentTimeMillis()
        } ?: return false
    }

    fun setOverdueReason(overdueReason: String) {
        this.overdueReason = overdueReason
    }

}
