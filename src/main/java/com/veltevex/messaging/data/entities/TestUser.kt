/*
 * Holds a single gender string and nothing else.
 */
package com.veltevex.messaging.data.entities

data class TestUser(val gender: String)
