/*
 * Carries a zone id with global and deleted flags, all three read-only vals.
 */
package com.veltevex.entity

data class UpdateZoneEntity(
    val id: Int,
    val global: Boolean,
    val deleted:Boolean
)
