/*
 * Holds one alert setup that Gson reads from JSON, with @SerializedName tying each PascalCase key
 * to a property; "Code" and "RepeatedCode" fill alertBytes and repeatAlertBytes. Intensity,
 * frequency and duration values stay plain Ints. The class replaces the data-class equals and
 * hashCode with hand-written versions over all eleven properties, and it also writes its own
 * toString.
 */
package com.veltevex.messaging.data.entities

import com.google.gson.annotations.SerializedName

data class CustomAlertEntity(
    @SerializedName("Id")
    val id: Int,
    @SerializedName("Option")
    val option: String,
    @SerializedName("SoundIntensity")
    val soundIntensity: Int,
    @SerializedName("SoundFrequency")
    val soundFrequency: Int,
    @SerializedName("HapticIntensity")
    val hapticIntensity: Int,
    @SerializedName("HapticFrequency")
    val hapticFrequency: Int,
    @SerializedName("StrobeIntensity")
    val strobeIntensity: Int,
    @SerializedName("StrobeFrequency")
    val strobeFrequency: Int,
    @SerializedName("Duration")
    val duration: Int,
    @SerializedName("Code")
    val alertBytes: Long,
    @SerializedName("RepeatedCode")
    val repeatAlertBytes: Long
) {

    /**
     * Ordinals follow declaration order, so Off is 0, Low is 1, Medium is 2 and High is 3, and
     * reordering the entries would change them.
     */
    enum class CustomAlertIntensity {
        Off, Low, Medium, High
    }

    override fun toString(): String {
        return "CustomAlertEntity(id=$id, option='$option', soundIntensity=$soundIntensity, soundFrequency=$soundFrequency, hapticIntensity=$hapticIntensity, hapticFrequency=$hapticFrequency, strobeIntensity=$strobeIntensity, strobeFrequency=$strobeFrequency, duration=$duration, alertBytes=$alertBytes)"
    }


    /**
     * Two entities are equal only when all eleven properties match.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // A null other gives a null javaClass, so this returns false before the cast below.
        if (javaClass != other?.javaClass) return false

        other as CustomAlertEntity

        if (id != other.id) return false
        if (option != other.option) return false
        if (soundIntensity != other.soundIntensity) return false
        if (soundFrequency != other.soundFrequency) return false
        if (hapticIntensity != other.hapticIntensity) return false
        if (hapticFrequency != other.hapticFrequency) return false
        if (strobeIntensity != other.strobeIntensity) return false
        if (strobeFrequency != other.strobeFrequency) return false
        if (duration != other.duration) return false
        if (alertBytes != other.alertBytes) return false
        if (repeatAlertBytes != other.repeatAlertBytes) return false

        return true
    }

    /**
     * Folds the same eleven properties as equals, multiplying by 31 each step with Int overflow
     * wrapping, so equal objects always hash alike.
     */
    override fun hashCode(): Int {
        var result = id
        result = 31 * result + option.hashCode()
        result = 31 * result + soundIntensity
        result = 31 * result + soundFrequency
        result = 31 * result + hapticIntensity
        result = 31 * result + hapticFrequency
        result = 31 * result + strobeIntensity
        result = 31 * result + strobeFrequency
        result = 31 * result + duration
        // Long.hashCode XORs the high and low 32 bits, so 1L shl 32 hashes to 1, the same as 1L.
        result = 31 * result + alertBytes.hashCode()
        result = 31 * result + repeatAlertBytes.hashCode()
        return result
    }

}
