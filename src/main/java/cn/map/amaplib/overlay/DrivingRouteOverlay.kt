/*
 * Turns an AMap DrivePath into map objects. addToMap joins every step's polyline into one line. It
 * adds markers for the start and end points and for each step's first point, and keeps them so
 * removeFromMap can take them all off. The visibility setters only affect a later addToMap.
 */
package cn.map.amaplib.overlay

import android.content.Context
import com.amap.api.maps.AMap
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.Polyline
import com.amap.api.maps.model.PolylineOptions
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.route.DrivePath

/** Draws a driving route on the map: the path's line, start/end markers and step-node markers. */
@Suppress("UNUSED_PARAMETER")
class DrivingRouteOverlay(
    context: Context?,
    private val aMap: AMap,
    private val path: DrivePath,
    private val start: LatLonPoint,
    private val end: LatLonPoint
) {
    private var throughPointVisible = true
    private var startEndMarkerVisible = true
    private var nodeIconVisible = true
    private var colorfulLine = true
    private var polyline: Polyline? = null
    private val markers = ArrayList<Marker>()

    fun setThroughPointVisible(visible: Boolean) {
        throughPointVisible = visible
    }

    fun setStartEndMarkerVisible(visible: Boolean) {
        startEndMarkerVisible = visible
    }

    fun setNodeIconVisible(visible: Boolean) {
        nodeIconVisible = visible
    }

    fun setColorfulLine(colorful: Boolean) {
        colorfulLine = colorful
    }

    private fun LatLonPoint.toLatLng() = LatLng(latitude, longitude)

    fun addToMap() {
        // A null step list gives an empty line and no node markers.
        val steps = path.steps.orEmpty()
        // Steps are joined in order, so each step's points follow the previous step's, and a step
        // with no polyline adds nothing.
        val points = steps.flatMap { it.polyline.orEmpty() }.map { it.toLatLng() }
        polyline = aMap.addPolyline(PolylineOptions().addAll(points))
        // The first point of each step marks where that step begins; steps without points are
        // skipped.
        val nodes = if (nodeIconVisible) steps.mapNotNull { it.polyline.orEmpty().firstOrNull() } else emptyList()
        val ends = if (startEndMarkerVisible) listOf(start, end) else emptyList()
        (ends + nodes).forEach { markers.add(aMap.addMarker(MarkerOptions().position(it.toLatLng()))) }
    }

    /**
     * Clearing the list means a later addToMap tracks only its own markers.
     */
    fun removeFromMap() {
        polyline?.remove()
        markers.forEach { it.remove() }
        markers.clear()
    }
}
