/*
 * Lists the coordinate datums; settings store the chosen one by ordinal.
 */
package com.veltevex.activity.settings

enum class Coordinates {
    OSGB36, WGS84
}
