/*
 * Defines one accuracy band per row: its project, colour code and optional distance range. It is
 * stored in Room, filled from JSON under the Gson keys, and passed between Android components as a
 * Parcelable. The parcel constructor must read fields in the order writeToParcel writes them:
 * three ints, then two nullable floats. The nested enum maps each colour level to one colour
 * resource and three drawables.
 */
package com.veltevex.messaging.data.entities

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.room.Entity
import androidx.room.PrimaryKey

import com.veltevex.messaging.R
import com.google.gson.annotations.SerializedName

@Entity(tableName = "accuracy_indication")
data class AccuracyIndicationEntity(

    @PrimaryKey
    @SerializedName("Id") val id: Int,
    @SerializedName("ProjectId") val projectId: Int,
    @SerializedName("Color") val color: Int,
    @SerializedName("DistanceFrom") val distanceFrom: Float?,
    @SerializedName("DistanceTo") val distanceTo: Float?

) : Parcelable {

    /**
     * Reads in the order writeToParcel wrote; readValue returns null for a written null, and as?
     * Float keeps it null rather than throwing.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readValue(Float::class.java.classLoader) as? Float,
        parcel.readValue(Float::class.java.classLoader) as? Float
    )

    /**
     * The distances go through writeValue because writeFloat cannot record a null.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeInt(projectId)
        parcel.writeInt(color)
        parcel.writeValue(distanceFrom)
        parcel.writeValue(distanceTo)
    }

    /**
     * Zero means the parcel carries no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    enum class AccuracyIndicationColor(
        @ColorRes val colorRes: Int,
        @DrawableRes val mobileIconDrawableRes: Int,
        @DrawableRes val trackerIconDrawableRes: Int,
        @DrawableRes val accuracyIndicatorDrawableRes: Int
    ) {
        Green(
            R.color.accuracy_green,
            R.drawable.location_accuracy_green,
            R.drawable.tracker_location_accuracy_green,
            R.drawable.ic_accuracy_green
        ),
        Amber(
            R.color.accuracy_amber,
            R.drawable.location_accuracy_amber,
            R.drawable.tracker_location_accuracy_amber,
            R.drawable.ic_accuracy_amber
        ),
        Red(
            R.color.accuracy_red,
            R.drawable.location_accuracy_red,
            R.drawable.tracker_location_accuracy_red,
            R.drawable.ic_accuracy_red
        ),
        /**
         * Default has its own colour and location drawables but reuses the green accuracy
         * indicator icon.
         */
        Default(
            R.color.accuracy_default,
            R.drawable.location_accuracy_default,
            R.drawable.tracker_location_accuracy_default,
            R.drawable.ic_accuracy_green
        )
    }

    /**
     * Named CREATOR because Android's parcel code looks up a static field by that name to rebuild
     * instances.
     */
    companion object CREATOR : Parcelable.Creator<AccuracyIndicationEntity> {
        override fun createFromParcel(parcel: Parcel): AccuracyIndicationEntity {
            return AccuracyIndicationEntity(parcel)
        }

        /**
         * Returns an array of nulls for the caller to fill.
         */
        override fun newArray(size: Int): Array<AccuracyIndicationEntity?> {
            return arrayOfNulls(size)
        }
    }


}
