package com.lanmevan.app.domain.cogo

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * The coordinate-geometry engine.
 *
 * Every method is a pure function of its inputs: it reads no state and mutates nothing it was
 * handed.
 *
 * Conventions, used identically throughout:
 *  - Northings are measured from the North axis, eastings from the East axis.
 *  - Bearings and azimuths are compass angles, decimal degrees clockwise from North in [0, 360).
 *  - Elevation is the raw Z of the survey grid.
 *
 * Invalid or degenerate input -- a non-finite coordinate, a line that has no length, parallel
 * lines -- comes back as a [CogoResult.Err] carrying a sentence that explains the situation, never
 * as a silently chosen point or a zero that could be mistaken for a measurement.
 */
object CogoMath {

    // ---------------------------------------------------------------------------------------
    // Azimuth and distance
    // ---------------------------------------------------------------------------------------

    /**
     * The compass azimuth, in decimal degrees, of the direction given by an easting and a
     * northing difference.
     *
     * Computed as `atan2(deltaE, deltaN)`. This cannot fail: two coincident points simply have no
     * direction between them and read as 0.
     */
    fun azimuthOf(deltaE: Double, deltaN: Double): Double {
        // Signed zeros matter here: atan2(0.0, -0.0) is pi, which would read as 180 degrees, so
        // every zero pair is made to read as 0.
        if (deltaE == 0.0 && deltaN == 0.0) return 0.0
        // East as atan2's first argument turns the maths angle into a clockwise compass one:
        // deltaE 1, deltaN 0 gives 90; deltaE -1 gives -90, normalised to 270.
        return AngleFormatter.normalise(
            Math.toDegrees(atan2(deltaE, deltaN)),
        )
    }

    /**
     * The direct relationship between two points.
     *
     * Two coincident points are reported as an error rather than as an azimuth of zero: a bearing
     * of zero from a line with no length is not something anybody measured.
     */
    fun inverse(a: CogoPoint, b: CogoPoint): CogoResult<InverseResult> {
        if (!a.isFinite || !b.isFinite) {
            return CogoResult.Err("Enter valid coordinates for both points.")
        }
        val deltaEasting = b.easting - a.easting
        val deltaNorthing = b.northing - a.northing
        // hypot avoids the overflow and underflow of squaring the differences directly.
        val distance2D = hypot(deltaEasting, deltaNorthing)
        // Unlike azimuthOf, coincident points are refused here rather than reported as 0.
        if (distance2D < LENGTH_EPS) {
            return CogoResult.Err(
                "The two points are at the same position, so there is no direction between them.",
            )
        }
        val elevationA = a.elevation
        val elevationB = b.elevation
        // Height difference and slope distance exist only when both points carry an elevation; one
        // missing Z leaves both null. Example: deltas 3, 4 and 12 give distance2D 5 and distance3D
        // 13.
        val deltaElevation =
            if (elevationA != null && elevationB != null) elevationB - elevationA else null
        val slopeDistance = deltaElevation?.let {
            sqrt(deltaEasting * deltaEasting + deltaNorthing * deltaNorthing + it * it)
        }
        return CogoResult.Ok(
            InverseResult(
                deltaE = deltaEasting,
                deltaN = deltaNorthing,
                deltaZ = deltaElevation,
                horizontalM = distance2D,
                distance3dM = slopeDistance,
                azimuthDeg = azimuthOf(deltaEasting, deltaNorthing),
            ),
        )
    }

    // ---------------------------------------------------------------------------------------
    // Forward / offset point
    // ---------------------------------------------------------------------------------------

    /**
     * A new point reached from [from] along an azimuth at a horizontal distance.
     *
     * [deltaZ] is a height difference added to the starting elevation. When it is given but
     * [from] has no elevation the new point has none either; when it is omitted the starting
     * elevation is carried over unchanged.
     */
    fun forward(
        from: CogoPoint,
        azimuthDeg: Double,
        distance: Double,
        deltaZ: Double? = null,
    ): CogoResult<CogoPoint> {
        if (!from.isFinite) return CogoResult.Err("Enter a valid known point.")
        if (azimuthDeg.isNaN() || azimuthDeg.isInfinite()) {
            return CogoResult.Err("Enter a valid azimuth.")
        }
        if (distance.isNaN() || distance.isInfinite()) {
            return CogoResult.Err("Enter a valid distance.")
        }
        // A negative distance is refused instead of being silently turned into the opposite
        // direction.
        if (distance < 0.0) {
            return CogoResult.Err("Distance cannot be negative. Add 180 degrees to the azimuth instead.")
        }
        // Example: azimuth 90, distance 10 from easting 100, northing 200 gives easting 110,
        // northing 200.
        val theta = Math.toRadians(AngleFormatter.normalise(azimuthDeg))
        val easting = from.easting + distance * sin(theta)
        val northing = from.northing + distance * cos(theta)
        val elevation = when {
            // hasElevation has just shown the elevation is present, so the non-null assertion
            // holds.
            deltaZ != null && from.hasElevation -> from.elevation!! + deltaZ
            deltaZ != null -> null
            else -> from.elevation
        }
        return CogoResult.Ok(CogoPoint(easting, northing, elevation))
    }

    // ---------------------------------------------------------------------------------------
    // Line / line intersection
    // ---------------------------------------------------------------------------------------

    /**
     * Where two entered lines, or their extensions, meet.
     *
     * The parallel test divides the cross product of the two directions by the product of the two
     * lengths, so it compares the sine of the angle between the lines with [PARALLEL_EPS_RAD]
     * whatever their lengths.
     */
    fun lineIntersection(
        line1: CogoLine,
        line2: CogoLine,
        extent: LineExtent = LineExtent.INFINITE,
    ): CogoResult<LineIntersection.At> {
        val a1 = line1.from
        val a2 = line1.to
        val b1 = line2.from
        val b2 = line2.to
        if (!a1.isFinite || !a2.isFinite || !b1.isFinite || !b2.isFinite) {
            return CogoResult.Err("Enter valid coordinates for all four points.")
        }

        val dE = a2.easting - a1.easting
        val dN = a2.northing - a1.northing
        val eS = b2.easting - b1.easting
        val eN = b2.northing - b1.northing
        val len1 = hypot(dE, dN)
        val len2 = hypot(eS, eN)
        if (len1 < LENGTH_EPS) {
            return CogoResult.Err("The first line has no length: its two points are the same.")
        }
        if (len2 < LENGTH_EPS) {
            return CogoResult.Err("The second line has no length: its two points are the same.")
        }

        val cross = dE * eN - dN * eS
        val wE = b1.easting - a1.easting
        val wN = b1.northing - a1.northing
        // Dividing by both lengths catches the same angle on short and long lines alike; 1e-6 is
        // about 0.2 arc seconds.
        if (abs(cross) / (len1 * len2) < PARALLEL_EPS_RAD) {
            // Parallel: the distance of the second line's start from the first line tells a
            // repeated line apart from a separate parallel one.
            val signedOffset = wE * dN - wN * dE
            // This is the perpendicular distance of the second line's start from the first line.
            return if (abs(signedOffset) / len1 < LENGTH_EPS) {
                CogoResult.Err("The two lines are the same line, so they meet everywhere rather than at one point.")
            } else {
                CogoResult.Err("Cannot calculate intersection. The two lines are parallel or nearly parallel.")
            }
        }

        // Parameters are 0 at a line's start and 1 at its end. Example: first line (0,0) to
        // (10,0), second (5,-5) to (5,5): cross 100, both parameters 0.5, point (5,0).
        val parameter1 = (wE * eN - wN * eS) / cross
        val parameter2 = (wE * dN - wN * dE) / cross
        // Elevation comes from the first line alone; the second line's heights are not used.
        val point = CogoPoint(
            easting = a1.easting + parameter1 * dE,
            northing = a1.northing + parameter1 * dN,
            elevation = interpolateElevation(a1, a2, parameter1),
        )
        // The slack lets a meeting exactly at an endpoint count as within the segment despite
        // rounding.
        val withinFirst = parameter1 in -SEGMENT_EPS..1.0 + SEGMENT_EPS
        val withinSecond = parameter2 in -SEGMENT_EPS..1.0 + SEGMENT_EPS
        val within = withinFirst && withinSecond
        // With INFINITE extent the point is returned even outside the segments, with
        // withinSegments false.
        if (extent == LineExtent.SEGMENT && !within) {
            return CogoResult.Err(
                "The lines only meet beyond the entered segments. Switch to infinite lines to use that point.",
            )
        }
        return CogoResult.Ok(
            LineIntersection.At(
                point = point,
                t1 = parameter1,
                t2 = parameter2,
                withinBoth = within,
            ),
        )
    }

    // ---------------------------------------------------------------------------------------
    // Bearing / bearing intersection
    // ---------------------------------------------------------------------------------------

    /** The point found by turning two azimuths from two known points. */
    fun bearingIntersection(
        a: CogoPoint,
        azimuthFromA: Double,
        b: CogoPoint,
        azimuthFromB: Double,
    ): CogoResult<CogoPoint> {
        if (!a.isFinite || !b.isFinite) {
            return CogoResult.Err("Enter valid coordinates for both known points.")
        }
        if (azimuthFromA.isNaN() || azimuthFromA.isInfinite() || azimuthFromB.isNaN() || azimuthFromB.isInfinite()) {
            return CogoResult.Err("Enter valid azimuths.")
        }
        val baseline = hypot(b.easting - a.easting, b.northing - a.northing)
        if (baseline < LENGTH_EPS) {
            return CogoResult.Err("The two known points are at the same position, so the bearings cannot be intersected.")
        }
        val thetaA = Math.toRadians(AngleFormatter.normalise(azimuthFromA))
        val thetaB = Math.toRadians(AngleFormatter.normalise(azimuthFromB))
        val aE = sin(thetaA)
        val aN = cos(thetaA)
        val bE = sin(thetaB)
        val bN = cos(thetaB)
        val cross = aE * bN - aN * bE
        // The direction vectors are unit length, so cross is already the sine of the angle between
        // the bearings; bearings 180 degrees apart are refused too.
        if (abs(cross) < PARALLEL_EPS_RAD) {
            return CogoResult.Err("Cannot calculate intersection. The two bearings are parallel or nearly parallel.")
        }
        val wE = b.easting - a.easting
        val wN = b.northing - a.northing
        // Distance from a along its azimuth; a negative value is not refused and places the point
        // on the reverse of azimuthFromA.
        val distanceFromA = (wE * bN - wN * bE) / cross
        // The result carries no elevation, whatever the known points have.
        return CogoResult.Ok(
            CogoPoint(
                easting = a.easting + distanceFromA * aE,
                northing = a.northing + distanceFromA * aN,
            ),
        )
    }

    // ---------------------------------------------------------------------------------------
    // Distance / distance intersection (circle with circle)
    // ---------------------------------------------------------------------------------------

    /**
     * The points at which two horizontal distances from two known points can both be true.
     *
     * Circles that miss one another by less than a small tolerance, scaled to the magnitudes of
     * the inputs, are accepted as a tangent instead of being reported as no intersection at all.
     */
    fun circleIntersection(
        a: CogoPoint,
        radiusA: Double,
        b: CogoPoint,
        radiusB: Double,
    ): CogoResult<CircleIntersection> {
        if (!a.isFinite || !b.isFinite) {
            return CogoResult.Err("Enter valid coordinates for both known points.")
        }
        if (radiusA.isNaN() || radiusA.isInfinite() || radiusB.isNaN() || radiusB.isInfinite()) {
            return CogoResult.Err("Enter valid distances.")
        }
        if (radiusA <= 0.0 || radiusB <= 0.0) {
            return CogoResult.Err("Both distances must be greater than zero.")
        }

        val separation = hypot(b.easting - a.easting, b.northing - a.northing)
        if (separation < LENGTH_EPS) {
            // Coincident points leave only the degenerate answer: every point on one circle
            // qualifies when the radii agree, and none do when they do not.
            return if (abs(radiusA - radiusB) < LENGTH_EPS) {
                CogoResult.Err(
                    "The two known points are the same and the distances are equal, so every point " +
                        "on that circle fits.",
                )
            } else {
                CogoResult.Err(
                    "The two known points are at the same position, so the two distances cannot both be met.",
                )
            }
        }

        val dE = b.easting - a.easting
        val dN = b.northing - a.northing
        val scale = max(separation, max(radiusA, radiusB))
        // The tolerance grows with the largest length involved: with a radius of 1000 it is 1000 *
        // 1e-12 + 1e-9, that is 2e-9.
        val tolerance = scale * 1e-12 + LENGTH_EPS

        if (separation > radiusA + radiusB + tolerance) {
            return CogoResult.Err(
                "No intersection: the circles are %.3f m apart. The distances are too short to reach each other."
                    .format(separation - (radiusA + radiusB)),
            )
        }
        if (separation < abs(radiusA - radiusB) - tolerance) {
            return CogoResult.Err("No intersection: one circle lies completely inside the other.")
        }

        // along is the distance from a to the chord's midpoint on the baseline. Example:
        // separation 10, radii 6 and 8: along = (36 - 64 + 100) / 20 = 3.6, halfChord2 = 36 -
        // 12.96 = 23.04, half chord 4.8.
        val along = (radiusA * radiusA - radiusB * radiusB + separation * separation) /
            (2.0 * separation)
        val halfChord2 = radiusA * radiusA - along * along
        val midE = a.easting + along * dE / separation
        val midN = a.northing + along * dN / separation
        val midpoint = CogoPoint(midE, midN)
        // Circles accepted within tolerance can leave halfChord2 slightly negative; they come back
        // as one tangent point on the baseline instead of reaching sqrt.
        if (halfChord2 <= tolerance) {
            return CogoResult.Ok(CircleIntersection.Tangent(midpoint))
        }
        val halfChord = sqrt(halfChord2)
        // The perpendicular to the baseline, on either side of it.
        val perpE = -dN * halfChord / separation
        val perpN = dE * halfChord / separation
        return CogoResult.Ok(
            CircleIntersection.Two(
                first = CogoPoint(midpoint.easting + perpE, midpoint.northing + perpN),
                second = CogoPoint(midpoint.easting - perpE, midpoint.northing - perpN),
            ),
        )
    }

    // ---------------------------------------------------------------------------------------
    // Offsets
    // ---------------------------------------------------------------------------------------

    /**
     * The station and offset of a point measured against a line.
     *
     * The returned offset is positive to the right of the direction of travel.
     */
    fun perpendicularOffset(line: CogoLine, point: CogoPoint): CogoResult<OffsetResult> {
        val a = line.from
        val b = line.to
        if (!a.isFinite || !b.isFinite || !point.isFinite) {
            return CogoResult.Err("Enter valid coordinates.")
        }
        val dE = b.easting - a.easting
        val dN = b.northing - a.northing
        val length = hypot(dE, dN)
        if (length < LENGTH_EPS) {
            return CogoResult.Err("The line has no length: its two points are the same.")
        }
        val relE = point.easting - a.easting
        val relN = point.northing - a.northing
        // Example: line (0,0) to (10,0), point (4,3): unitStation 0.4, station 4, signedOffset 3,
        // so side LEFT and offset -3.
        val unitStation = (relE * dE + relN * dN) / (length * length)
        // Station is measured from line.from and is negative before it or beyond lineLength after
        // it; withinSegment reports which.
        val alongDistance = unitStation * length
        // Positive to the left of the direction of travel.
        val signedOffset = (relE * -dN + relN * dE) / length
        val offset = -signedOffset
        val side = when {
            // ON_LINE is chosen within LENGTH_EPS but the offset keeps its raw, possibly tiny,
            // value.
            abs(signedOffset) < LENGTH_EPS -> LineSide.ON_LINE
            signedOffset > 0.0 -> LineSide.LEFT
            else -> LineSide.RIGHT
        }
        val foot = CogoPoint(
            easting = a.easting + unitStation * dE,
            northing = a.northing + unitStation * dN,
            elevation = interpolateElevation(a, b, unitStation),
        )
        return CogoResult.Ok(
            OffsetResult(
                foot = foot,
                alongM = alongDistance,
                offsetM = offset,
                side = side,
                withinSegment = unitStation in -SEGMENT_EPS..1.0 + SEGMENT_EPS,
                lineLengthM = length,
            ),
        )
    }

    /** The coordinates found at a station and offset along a line. */
    fun offsetPoint(line: CogoLine, station: Double, offset: Double): CogoResult<CogoPoint> {
        val a = line.from
        val b = line.to
        if (!a.isFinite || !b.isFinite) {
            return CogoResult.Err("Enter valid coordinates for the line.")
        }
        if (station.isNaN() || station.isInfinite() || offset.isNaN() || offset.isInfinite()) {
            return CogoResult.Err("Enter a valid station and offset.")
        }
        val length = hypot(b.easting - a.easting, b.northing - a.northing)
        if (length < LENGTH_EPS) {
            return CogoResult.Err("The line has no length: its two points are the same.")
        }
        // Example: travelling north, unit (0,1), a positive offset adds to the easting, which lies
        // to the right.
        val unitE = (b.easting - a.easting) / length
        val unitN = (b.northing - a.northing) / length
        // The offset is laid out to the right of the direction of travel.
        val point = CogoPoint(
            easting = a.easting + station * unitE + offset * unitN,
            northing = a.northing + station * unitN - offset * unitE,
            elevation = interpolateElevation(a, b, if (length == 0.0) 0.0 else station / length),
        )
        return CogoResult.Ok(point)
    }

    // ---------------------------------------------------------------------------------------
    // Area
    // ---------------------------------------------------------------------------------------

    /**
     * The area enclosed by a polygon.
     *
     * Repeated neighbours, including a closing point that repeats the first one, are dropped first
     * so that the vertex count and the crossing test see each corner once. The area is computed on
     * the surviving vertices as the shoelace sum; it is signed, and because a ring is not required
     * to wind one way or the other the sum is returned as a magnitude.
     *
     * A ring whose edges cross is still given an answer but carries [AreaResult.selfIntersecting],
     * because the shoelace area of such a ring is not the area it appears to enclose.
     */
    fun area(points: List<CogoPoint>): CogoResult<AreaResult> {
        if (points.any { !it.isFinite }) {
            return CogoResult.Err("Enter valid coordinates for every point.")
        }
        val ring = dropRepeatedNeighbours(points)
        // Counted after dropping repeats: four entries that hold only two distinct positions are
        // refused.
        if (ring.size < 3) {
            return CogoResult.Err("At least three different points are needed to form an area.")
        }
        var signedTwiceArea = 0.0
        var perimeter = 0.0
        for (i in ring.indices) {
            val current = ring[i]
            // The modulo wraps the last vertex to the first, so the closing edge is always
            // included whether or not the ring was entered closed.
            val next = ring[(i + 1) % ring.size]
            // Example: the square (0,0), (1,0), (1,1), (0,1) sums to 2 (clockwise would give -2),
            // giving area 1 and perimeter 4.
            signedTwiceArea += current.easting * next.northing - next.easting * current.northing
            perimeter += hypot(next.easting - current.easting, next.northing - current.northing)
        }
        val area = abs(signedTwiceArea) / 2.0
        // Only the finished sums are checked, since large coordinates can overflow the products
        // even when each input is finite.
        if (area.isInfinite() || area.isNaN() || perimeter.isInfinite() || perimeter.isNaN()) {
            return CogoResult.Err("The coordinates are too large to compute an area from.")
        }
        return CogoResult.Ok(
            AreaResult(
                areaM2 = area,
                perimeterM = perimeter,
                vertexCount = ring.size,
                selfIntersecting = isSelfIntersecting(ring),
            ),
        )
    }

    // ---------------------------------------------------------------------------------------
    // Shared helpers
    // ---------------------------------------------------------------------------------------

    /** Linear interpolation of elevation, present only when both ends carry one. */
    private fun interpolateElevation(a: CogoPoint, b: CogoPoint, t: Double): Double? {
        val ea = a.elevation
        val eb = b.elevation
        return if (ea != null && eb != null) ea + (eb - ea) * t else null
    }

    /**
     * Removes vertices that sit within [LENGTH_EPS] of the one before them, including ones that
     * close the ring back onto the start.
     */
    private fun dropRepeatedNeighbours(points: List<CogoPoint>): List<CogoPoint> {
        val kept = ArrayList<CogoPoint>(points.size)
        for (point in points) {
            val previous = kept.lastOrNull()
            // The test is against the last kept point, so a run of points each within LENGTH_EPS
            // of it collapses onto that one.
            if (previous == null || hypot(
                    point.easting - previous.easting,
                    point.northing - previous.northing,
                ) >= LENGTH_EPS
            ) {
                kept.add(point)
            }
        }
        // A ring is treated as closed whether or not it was recorded as closed, so a final vertex
        // standing on the first one is the same vertex and must not be counted twice.
        while (kept.size > 1) {
            val first = kept.first()
            val last = kept.last()
            if (hypot(first.easting - last.easting, first.northing - last.northing) < LENGTH_EPS) {
                kept.removeAt(kept.size - 1)
            } else {
                break
            }
        }
        return kept
    }

    /**
     * Whether any two edges of the ring properly cross, checked over all edge pairs in O(n^2).
     *
     * Edges that share a vertex are not compared.
     */
    private fun isSelfIntersecting(ring: List<CogoPoint>): Boolean {
        val n = ring.size
        // A triangle's edges all share vertices, so it cannot properly cross itself.
        if (n < 4) return false
        for (i in 0 until n) {
            val a1 = ring[i]
            val a2 = ring[(i + 1) % n]
            // Starting j after i visits each unordered pair once.
            for (j in i + 1 until n) {
                // Skips the pair where edge j ends at vertex i, which happens when i is 0 and j is
                // the closing edge.
                if (j == i || (j + 1) % n == i) continue
                if ((i + 1) % n == j) continue
                val b1 = ring[j]
                val b2 = ring[(j + 1) % n]
                if (segmentsCross(a1, a2, b1, b2)) return true
            }
        }
        return false
    }

    private fun segmentsCross(a1: CogoPoint, a2: CogoPoint, b1: CogoPoint, b2: CogoPoint): Boolean {
        val d1 = cross(b1, b2, a1)
        val d2 = cross(b1, b2, a2)
        val d3 = cross(a1, a2, b1)
        val d4 = cross(a1, a2, b2)
        // Only strict sign changes count, so edges that merely touch at a point or overlap
        // collinearly are not reported.
        return ((d1 > 0 && d2 < 0) || (d1 < 0 && d2 > 0)) && ((d3 > 0 && d4 < 0) || (d3 < 0 && d4 > 0))
    }

    /**
     * Positive when p lies left of the direction from a to b, with easting as x and northing as y.
     */
    private fun cross(a: CogoPoint, b: CogoPoint, p: CogoPoint): Double =
        (b.easting - a.easting) * (p.northing - a.northing) -
            (b.northing - a.northing) * (p.easting - a.easting)

    /**
     * Horizontal separation below which two lengths are treated as the same.
     *
     * Far under anything a survey instrument resolves, and far above the rounding noise of a
     * double, so it catches a point entered twice without rejecting a real measurement.
     */
    const val LENGTH_EPS: Double = 1e-9

    /** Sine of the angle between two directions, below which they are treated as parallel. */
    const val PARALLEL_EPS_RAD: Double = 1e-6

    /** Slack allowed on the 0..1 parameter range when deciding whether a point lies on a segment. */
    private const val SEGMENT_EPS = 1e-9
}
