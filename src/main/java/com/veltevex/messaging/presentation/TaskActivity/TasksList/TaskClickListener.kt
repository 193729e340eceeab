/*
 * Callback receiving a clicked task's integer id; declared Serializable.
 */
package com.veltevex.messaging.presentation.TaskActivity.TasksList

import java.io.Serializable

interface TaskClickListener : Serializable{
    fun onTaskClicked(id: Int)
}
