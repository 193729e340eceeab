/*
 * Request code and intent extra key shared by the task screen.
 */
@file:JvmName("TaskActivityKt")

package com.veltevex.messaging.presentation.TaskActivity

const val TASK_ACTIVITY = 222

const val TASK_ID = "task_id"
