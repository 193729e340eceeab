/*
 * Carries an id with a lat and lng pair, all immutable vals.
 */
package com.veltevex.entity

data class MoveExclusionZoneEntity(val id:Int,val lat:Double,val lng:Double)
