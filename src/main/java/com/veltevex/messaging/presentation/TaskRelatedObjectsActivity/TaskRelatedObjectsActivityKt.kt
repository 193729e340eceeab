/*
 * Intent key and result code used when this screen returns a picked shape.
 */
@file:JvmName("TaskRelatedObjectsActivityKt")

package com.veltevex.messaging.presentation.TaskRelatedObjectsActivity

const val EXTRA_SHAPE = "shape"
const val RELATED_SHAPE_RESULT = 999
