/*
 * Result code, request code and extra key for BaseActivity's unauthorised flow.
 */
@file:JvmName("BaseActivityKt")

package com.veltevex.messaging.presentation.BaseActivity

const val RESULT_UNAUTHORISED = 1000401

const val DEFAULT_REQUEST = 1000

const val EXTRA_MESSAGE = "unauthorised_message"
