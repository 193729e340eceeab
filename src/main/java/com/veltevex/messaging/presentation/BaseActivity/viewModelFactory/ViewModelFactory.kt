/*
 * Builds each presentation ViewModel by matching the requested class and passing it repositories
 * or data from the launching Intent. Chat and task ViewModels each get a fresh repository made
 * from a new ServiceFactory service plus the stored token, while ConnectDeviceViewModel receives
 * the app-wide repository held by MessagingApp. The Intent is read only for ChatActivityViewModel,
 * so other ViewModels can be created with the default null Intent. Requesting any class not listed
 * throws IllegalArgumentException.
 */
package com.veltevex.messaging.presentation.BaseActivity.viewModelFactory

import android.content.Intent

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.veltevex.activity.settings.SettingsViewModel
import com.veltevex.messaging.MessagingApp
import com.veltevex.messaging.data.api.base.ServiceFactory
import com.veltevex.messaging.data.repository.BluetoothTrackerRepository
import com.veltevex.messaging.data.repository.ChatRepository
import com.veltevex.messaging.data.repository.TasksRepository
import com.veltevex.messaging.presentation.CaptureImageActivity.CaptureImageViewModel
import com.veltevex.messaging.presentation.ChatActivity.ChatActivityViewModel
import com.veltevex.messaging.presentation.ComposeActivity.ComposeViewModel
import com.veltevex.messaging.presentation.ConnectDevice.ConnectDeviceViewModel
import com.veltevex.messaging.presentation.MainActivity.MessagingMainViewModel
import com.veltevex.messaging.presentation.TaskActivity.TaskActivityViewModel
import com.veltevex.messaging.presentation.TaskDetailsActivity.TaskDetailsActivityViewModel
import com.veltevex.messaging.presentation.TaskNotesActivity.TaskNotesActivityViewModel
import com.veltevex.messaging.presentation.TaskRelatedObjectsActivity.TaskRelatedObjectsActivityViewModel
import com.veltevex.messaging.presentation.enitites.ChatListItem

/**
 * Creates the app's ViewModels, which have non-default constructors.
 */
class ViewModelFactory(private val intent: Intent? = null) : ViewModelProvider.Factory {


    /**
     * Matching uses class equality, so a subclass of a listed ViewModel is not matched and reaches
     * the else branch.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        val viewModel = when {
            modelClass == CaptureImageViewModel::class.java -> {
                CaptureImageViewModel()
            }
            modelClass == ChatActivityViewModel::class.java -> {
                // The factory must have been given an Intent here or !! throws. If there is no
                // "CHAT" extra, the chat is built from "chat_id"; with neither extra present it
                // becomes ChatListItem(-1). A "CHAT" extra of another type fails the cast.
                val chat =
                    intent!!.getSerializableExtra("CHAT") as (ChatListItem?) ?: ChatListItem(
                        intent.getIntExtra(
                            "chat_id",
                            -1
                        )
                    )

                ChatActivityViewModel(buildChatRepository(), chat)
            }
            modelClass == ComposeViewModel::class.java -> {

                ComposeViewModel(buildChatRepository())
            }
            modelClass == MessagingMainViewModel::class.java -> {

                MessagingMainViewModel(buildChatRepository())
            }
            modelClass == TaskActivityViewModel::class.java -> {

                TaskActivityViewModel(buildTaskRepository())
            }
            modelClass == TaskDetailsActivityViewModel::class.java -> {

                TaskDetailsActivityViewModel(buildTaskRepository())
            }
            modelClass == TaskNotesActivityViewModel::class.java -> {

                TaskNotesActivityViewModel(buildTaskRepository())
            }
            modelClass == TaskRelatedObjectsActivityViewModel::class.java -> {

                TaskRelatedObjectsActivityViewModel(buildTaskRepository())
            }
            modelClass == ConnectDeviceViewModel::class.java -> {

                // Every ConnectDeviceViewModel gets this same shared repository instead of a newly
                // built one.
                ConnectDeviceViewModel(MessagingApp.bluetoothTrackerRepository)
            }
            modelClass == SettingsViewModel::class.java -> {

                SettingsViewModel()
            }


            else ->
                throw(IllegalArgumentException("Unknown class name"))
        }

        // The unchecked cast holds because each branch constructs exactly the class it matched.
        return viewModel as T
    }


    /**
     * Reads the token at creation time; !! throws if none is stored, so chat ViewModels can only
     * be created once a token exists.
     */
    private fun buildChatRepository(): ChatRepository {

        return ChatRepository(ServiceFactory().buildChatService(),
            MessagingApp.retrieveTokenFromStorage()!!
        )
    }

    /**
     * Same rules as buildChatRepository, using the tasks service instead.
     */
    private fun buildTaskRepository(): TasksRepository {

        return TasksRepository(
            ServiceFactory().buildTasksService(),
            MessagingApp.retrieveTokenFromStorage()!!
        )
    }

    private fun buildBluetoothTrackerRepository(): BluetoothTrackerRepository {

        return BluetoothTrackerRepository(
            ServiceFactory().buildBluetoothTrackerService(),
                MessagingApp.bluetoothDao
        )
    }

}
