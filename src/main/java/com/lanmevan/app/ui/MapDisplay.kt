package com.lanmevan.app.ui

import com.lanmevan.app.domain.coordinates.CoordinateTransformer
import com.lanmevan.app.domain.survey.SolutionLevel
import org.json.JSONArray
import org.json.JSONObject

/**
 * The map's points and target, already converted to display coordinates, plus the GeoJSON
 * builders and camera fitting that render them.
 */
class MapDisplay(
    val points: List<MapPointOut>,
    val target: Pair<String, GeoPoint>?,
) {
    /**
     * Level is written as its enum name, so a style expression filtering on "level" must compare
     * against those names.
     */
    fun pointsGeoJson(): String = featureCollection(points.map { feature(it.geo, JSONObject().put("id", it.id).put("name", it.name).put("level", it.level.name)) })

    fun targetGeoJson(): String = featureCollection(listOfNotNull(target?.let { (name, geo) -> feature(geo, JSONObject().put("name", name)) }))

    fun legGeoJson(rover: GeoPoint?): String {
        // With no target or no usable rover the layer still gets an empty collection, so a
        // previously drawn leg is cleared.
        val dest = target?.second ?: return featureCollection(emptyList())
        if (rover == null || !MapGeo.isUsable(rover)) return featureCollection(emptyList())
        val line = JSONObject()
            .put("type", "Feature")
            .put("geometry", JSONObject().put("type", "LineString").put("coordinates", JSONArray().put(JSONArray().put(rover.lon).put(rover.lat)).put(JSONArray().put(dest.lon).put(dest.lat))))
            .put("properties", JSONObject())
        return featureCollection(listOf(line))
    }

    /** Camera plan covering the points, the target and, if given, the [rover]. */
    fun fit(rover: GeoPoint? = null): FitPlan = fitPlan(points.map { it.geo } + listOfNotNull(target?.second, rover))

    companion object {

        /**
         * Keeps the [points] that belong to the given project and system, converts them and the
         * projected [target] to display coordinates, and applies the imagery [alignment].
         */
        fun build(
            tr: CoordinateTransformer?,
            points: List<MapPointIn>,
            target: Triple<String, Double, Double>?,
            projectId: Long? = null,
            systemId: Long? = null,
            alignment: ImageryAlignment = ImageryAlignment.NONE,
        ): MapDisplay {
            if (tr == null) return MapDisplay(emptyList(), null) // no system yet -> no map at all
            // Points without a project or system id are always kept.
            val visible = points
                .filter { projectId == null || it.projectId == null || it.projectId == projectId }
                .filter { systemId == null || it.systemId == null || it.systemId == systemId }
            // Points whose conversion fails are dropped here, so they are absent from both the
            // layer and the camera fit.
            val out = visible.mapNotNull { p ->
                MapImageryAlignment.toDisplay(tr, p.easting, p.northing, p.elevation, alignment)
                    ?.let { MapPointOut(p.id, p.name, it, p.level) }
            }
            // The target is converted at elevation 0; if that fails the map shows no target and no
            // leg.
            val t = target?.let { (name, e, n) ->
                MapImageryAlignment.toDisplay(tr, e, n, 0.0, alignment)?.let { name to it }
            }
            return MapDisplay(out, t)
        }

        fun emptyGeoJson(): String = featureCollection(emptyList())

        fun roverGeoJson(rover: GeoPoint?, level: SolutionLevel): String {
            if (rover == null || !MapGeo.isUsable(rover)) return emptyGeoJson()
            return featureCollection(listOf(feature(rover, JSONObject().put("level", level.name))))
        }

        // GeoJSON positions are [longitude, latitude]; swapping them would misplace every point
        // and leg.
        private fun feature(g: GeoPoint, props: JSONObject): JSONObject = JSONObject()
            .put("type", "Feature")
            .put("geometry", JSONObject().put("type", "Point").put("coordinates", JSONArray().put(g.lon).put(g.lat)))
            .put("properties", props)

        private fun featureCollection(features: List<JSONObject>): String = JSONObject()
            .put("type", "FeatureCollection")
            .put("features", JSONArray(features))
            .toString()

        /**
         * The camera the map should move to for a set of drawn vertices. Unusable vertices are
         * ignored; with none left the plan is [FitPlan.None]. When the bounding box is smaller
         * than [MIN_BOX_EXTENT_DEG] in both axes it collapses to its center, otherwise every
         * usable vertex is framed.
         */
        fun fitPlan(all: List<GeoPoint>): FitPlan {
            val live = all.filter { MapGeo.isUsable(it) }
            if (live.isEmpty()) return FitPlan.None
            val south = live.minOf { it.lat }
            val north = live.maxOf { it.lat }
            val west = live.minOf { it.lon }
            val east = live.maxOf { it.lon }
            // Both axes must be below the threshold, so a box 0.5 m tall but 1 km wide is still
            // framed. For example, latitudes 45.000000 and 45.000004 at one longitude give extents
            // 4e-6 and 0, so the plan is Single at latitude 45.000002.
            val tooSmallToFrame = (north - south) < MIN_BOX_EXTENT_DEG && (east - west) < MIN_BOX_EXTENT_DEG
            if (tooSmallToFrame) return FitPlan.Single(GeoPoint((south + north) / 2.0, (west + east) / 2.0))
            return FitPlan.Box(south, west, north, east)
        }

        /**
         * Below this extent in BOTH axes a bounding box is treated as a point: about one
         * metre in latitude. An extent of exactly zero (a single point) takes the same branch.
         */
        const val MIN_BOX_EXTENT_DEG = 1e-5
    }
}
