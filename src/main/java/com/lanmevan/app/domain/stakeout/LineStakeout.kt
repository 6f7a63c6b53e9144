package com.lanmevan.app.domain.stakeout

/**
 * Στάκεουτ κατά μήκος ευθείας A→B. Τοπικές συντεταγμένες (χιλιομέτρηση s,
 * κάθετη απόκλιση o):
 *
 *   û = (B−A)/|B−A|,  δεξιά κάθετος = (û.n, −û.e)
 *   z(s) = A.z + (s/L)(B.z−A.z)
 *
 * Το ύψος παρεμβάλλεται γραμμικά πάνω στην ευθεία. Αν έστω ένα άκρο δεν έχει
 * ύψος → z = null.
 */
class LineStakeout(val a: LineEndpoint, val b: LineEndpoint) {

    /** Μήκος A→B (m). */
    val length: Double = kotlin.math.hypot(b.e - a.e, b.n - a.n)

    /** Αζιμούθιο A→B. */
    val bearing: Double = StakeoutCalculator.azimuth(b.e - a.e, b.n - a.n)

    init {
        for (v in doubleArrayOf(a.e, a.n, b.e, b.n)) {
            require(!v.isNaN() && !v.isInfinite()) { "Invalid line coordinate" }
        }
        a.z?.let { require(!it.isNaN() && !it.isInfinite()) }
        b.z?.let { require(!it.isNaN() && !it.isInfinite()) }
        // Equal endpoints give length 0, which would divide by zero in the unit vector and in
        // chainage/length.
        require(!length.isNaN() && !length.isInfinite() && length > 0.0) { "Line endpoints must differ" }
    }

    /** Σταθμός στη χιλιομέτρηση `chainage` (0..length), με κάθετη απόκλιση
     *  `offsetRight` (δεξιά θετική· αριστερά αρνητική). */
    fun station(chainage: Double, offsetRight: Double = 0.0): LineStation {
        // Only 0..length is accepted; a chainage before A or past B is rejected rather than
        // extrapolated.
        require(!chainage.isNaN() && !chainage.isInfinite() && chainage >= 0.0 && chainage <= length) { "Chainage outside line" }
        require(!offsetRight.isNaN() && !offsetRight.isInfinite()) { "Invalid offset" }
        val ux = (b.e - a.e) / length
        val uy = (b.n - a.n) / length
        // δεξιά κάθετος = (û.n, −û.e)
        val px = a.e + chainage * ux
        val py = a.n + chainage * uy
        // Example: A=(0,0), B=(0,10) gives û=(0,1), so offsetRight 2 at chainage 5 lands at E=2,
        // N=5, east of a north-bound line.
        val e = px + offsetRight * uy
        val n = py - offsetRight * ux
        // Height needs both endpoint heights; e.g. A.z=100, B.z=110 at chainage 5 of 10 gives 105.
        val z = if (a.z != null && b.z != null) {
            a.z + (chainage / length) * (b.z - a.z)
        } else null
        return LineStation(chainage = chainage, offsetRight = offsetRight, point = LineEndpoint(e, n, z))
    }

    /**
     * Σταθμοί κάθε `step` από την αρχή. Το `includeB` προσθέτει σταθμό στο Β,
     * αν ο τελευταίος σταθμός δεν βρίσκεται ήδη εκεί (μερικό τελευταίο διάστημα).
     */
    fun intervals(step: Double, includeA: Boolean = false, includeB: Boolean = true): List<LineStation> {
        require(step > 0.0 && !step.isNaN() && !step.isInfinite()) { "Interval must be positive" }
        // Example: length 25, step 10 gives count 2, so stations 10 and 20, then B at 25.
        val count = kotlin.math.floor(length / step).toInt()
        require(count <= 10_000) { "Too many stations" }
        val stations = mutableListOf<LineStation>()
        if (includeA) stations.add(station(0.0))
        for (i in 1..count) stations.add(station(i * step))
        if (includeB) {
            val sB = length
            // The 1e-8 tolerance skips B when the last step already lands on it, e.g. length 20,
            // step 10. If includeA is false and step exceeds length, B is the only station.
            if (stations.isEmpty() || sB - stations.last().chainage > 1e-8) stations.add(station(sB))
        }
        return stations
    }

    /**
     * Χιλιομέτρηση της προβολής του σημείου (e, n) πάνω στην ευθεία.
     */
    fun roverChainage(e: Double, n: Double): Double =
        ((e - a.e) * (b.e - a.e) + (n - a.n) * (b.n - a.n)) / length

    /** Προσημασμένη κάθετη απόκλιση του σημείου (e, n) από την ευθεία (δεξιά +, αριστερά −). */
    fun roverOffsetRight(e: Double, n: Double): Double =
        ((e - a.e) * (b.n - a.n) - (n - a.n) * (b.e - a.e)) / length
}
