package com.veltevex.messaging.presentation.TaskNotesActivity

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.veltevex.messaging.data.entities.TaskNote
import com.veltevex.messaging.data.repository.TasksRepository
import com.veltevex.messaging.presentation.BaseActivity.BaseActivityViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class TaskNotesActivityViewModel(private val repo: TasksRepository) : BaseActivityViewModel() {
    private val notes: MutableLiveData<List<TaskNote>> = MutableLiveData()

    /**
     * Each call starts a new fetch but always returns the same LiveData instance, so observers
     * registered earlier also receive the refreshed list.
     */
    fun getTaskNotes(taskId: Int) : MutableLiveData<List<TaskNote>> {
        fetchNotes(taskId)
        return notes
    }

    fun fetchNotes(taskId: Int) {
        // Set before launching, while still on the caller's main thread; setting it inside the IO
        // block would break the main-thread rule of LiveData.value.
        isLoading().value = true
        viewModelScope.launch(Dispatchers.IO) {
            safeCall {
                val notesList = repo.getTaskNotes(taskId)
                // LiveData.value may only be set on the main thread, so the result is handed back
                // from the IO coroutine through a Main launch.
                viewModelScope.launch(Dispatchers.Main) {
                    notes.value = notesList
                    isLoading().value = false
                }
            }
        }
    }

    fun postNote(text: String, taskId: Int) {
        isLoading().value = true
        viewModelScope.launch(Dispatchers.IO) {
            safeCall {
                repo.postTaskNote(text, taskId)
                viewModelScope.launch(Dispatchers.Main) {
                    // The list is reloaded from the repository after the change rather than
                    // patched locally, so the UI shows what the repository now holds.
                    // The reload keeps the loading flag on until the refreshed list arrives
                    isLoading().value = false
                    fetchNotes(taskId)
                }
            }
        }
    }

    fun deleteNote(id: Int, taskId: Int) {
        isLoading().value = true
        viewModelScope.launch(Dispatchers.IO) {
            safeCall {
                repo.deleteNote(id)
                viewModelScope.launch(Dispatchers.Main) {
                    // The reload keeps the loading flag on until the refreshed list arrives
                    isLoading().value = false
                    fetchNotes(taskId)
                }
            }
        }
    }

    fun editNote(text: String, noteForEditId: Int, taskId: Int) {
        isLoading().value = true
        viewModelScope.launch(Dispatchers.IO) {
            safeCall {
                repo.editNote(text, noteForEditId)
                viewModelScope.launch(Dispatchers.Main) {
                    // The reload keeps the loading flag on until the refreshed list arrives
                    isLoading().value = false
                    fetchNotes(taskId)
                }
            }
        }
    }
}
