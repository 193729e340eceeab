/*
 * Draws one zone as a clickable circle on a Google Map and moves it on request. Fill and stroke
 * styles are fixed once at construction. setMap clears any drawn circle, then redraws it at the
 * current position and tags it with the id. invalidate stores a new position, then either jumps
 * the circle there or animates it over 300 ms. An attached marker follows the circle only when its
 * tag marks a mine exclusion zone.
 */
package com.veltevex.model

import android.animation.ValueAnimator
import android.graphics.Color
import android.view.animation.LinearInterpolator
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.maps.android.data.AggregateAreaListener
import com.google.maps.android.data.LatLngInterpolator
import com.google.maps.android.data.Layer

class ExclusionZoneLayer(
        private val id: Int,
        var position: LatLng,
        val radius: Double,
        color: Int
) : Layer() {

    var circle: Circle? = null
    private val circleOptions: CircleOptions
    private var googleMap: GoogleMap? = null
    private var infoWindowMarker: Marker? = null

    init {
        // The channels are split out so the fill can reuse the color at alpha 40 of 255, about 16%
        // opacity, while the stroke keeps the full color.
        val r = Math.abs(Color.red(color))
        val g = Math.abs(Color.green(color))
        val b = Math.abs(Color.blue(color))
        circleOptions = CircleOptions()
                .center(position)
                .radius(radius)
                .clickable(true)
                .visible(true)
                .zIndex(10f)
                .fillColor(Color.argb(40, r, g, b))
                .strokeColor(color)
                .strokeWidth(2f)
    }

    override fun setMap(map: GoogleMap?) {
        // Clearing first keeps a second circle from appearing when the layer is moved to another
        // map or added again.
        removeLayerFromMap()
        googleMap = map
        drawCircle()
    }

    override fun getMap(): GoogleMap? {
        return googleMap
    }

    override fun removeLayerFromMap() {
        circle?.remove()
    }

    fun invalidate(latLon: LatLng, animate: Boolean) {
        // The position is stored before branching, so a later drawCircle places the circle here
        // even when none exists yet.
        position = latLon

        if (animate)
            animatePosition()
        else
            updatePosition(latLon)
    }

    override fun setOnFeatureClickListener(listener: AggregateAreaListener) {
        googleMap?.setOnCircleClickListener(listener as GoogleMap.OnCircleClickListener)
    }

    private fun drawCircle() {
        // Drawn at the current position, which invalidate may have moved
        circle = googleMap?.addCircle(circleOptions.center(position))
        // The id tag lets a circle click listener tell which zone was tapped.
        circle?.tag = id
    }

    fun addInfoWindowMarker(marker: Marker) {
        infoWindowMarker = marker
    }

    /**
     * Does nothing if no circle is drawn yet; the stored position is then applied on the next draw.
     */
    private fun animatePosition() {
        circle?.let { circle ->
            val start = circle.center // initial position
            val end = position // final position
            val latLngInterpolator = LatLngInterpolator.LinearFixed()
            val valueAnimator = ValueAnimator.ofFloat(0f, 1f)
            valueAnimator.duration = 300
            valueAnimator.interpolator = LinearInterpolator()
            valueAnimator.addUpdateListener { animation ->
                try {
                    val v = animation.animatedFraction // from 0 to 1
                    val newPos = latLngInterpolator.interpolate(v, start, end)
                    updatePosition(newPos)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }

            valueAnimator.start()
        }
    }

    internal fun updatePosition(latLong: LatLng) {
        circle?.center = latLong
        infoWindowMarker?.let {
            // The marker's tag must be a KmlFileResponseModel, and only markers flagged as mine
            // exclusion zones are moved.
            if ((it.tag as KmlFileResponseModel).isMineExclusionZone) {
                infoWindowMarker?.position = latLong
            }
        }
    }
}
