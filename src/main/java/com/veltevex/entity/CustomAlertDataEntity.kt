/*
 * Holds custom alert text, its KML id and a repeat flag, filled by Gson from capitalized JSON
 * keys.
 */
package com.veltevex.entity

import com.google.gson.annotations.SerializedName

data class CustomAlertDataEntity(@SerializedName("KMLId") var kmlId: Int,
                                 @SerializedName("CustomAlert") var customAlert:String,
                                 @SerializedName("RepeatAlert") var repeatAlert:Boolean)
