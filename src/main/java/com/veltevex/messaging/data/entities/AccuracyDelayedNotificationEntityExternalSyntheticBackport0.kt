/*
 * Declares an empty class with no fields or methods.
 */
package com.veltevex.messaging.data.entities

class `AccuracyDelayedNotificationEntity$$ExternalSyntheticBackport0`
