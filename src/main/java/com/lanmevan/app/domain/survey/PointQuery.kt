package com.lanmevan.app.domain.survey

/**
 * The points list "filter + sort": the filter's statuses AND the search within
 * name/notes, then sorted by the chosen mode. Pure.
 */
object PointQuery {
    fun apply(
        points: List<PointRow>,
        search: String,
        filter: PointFilter,
        sort: PointSort,
    ): List<PointRow> {
        // A blank or all-space search matches every point that passes the filter.
        val q = search.trim()
        val shown = points.filter { p ->
            filter.accepts(p) &&
                (q.isEmpty() || p.name.contains(q, true) || p.notes.contains(q, true))
        }
        return when (sort) {
            PointSort.NAME -> shown.sortedWith(compareBy(naturalName) { it.name })
            // Equal timestamps fall back to id, so points saved in the same instant keep a fixed
            // order.
            PointSort.NEWEST -> shown.sortedWith(
                compareByDescending<PointRow> { it.timestamp }.thenByDescending { it.id }
            )
            PointSort.OLDEST -> shown.sortedWith(
                compareBy<PointRow> { it.timestamp }.thenBy { it.id }
            )
            // sortedBy is stable: equal eastings keep their filtered order.
            PointSort.EASTING -> shown.sortedBy { it.easting }
            PointSort.NORTHING -> shown.sortedBy { it.northing }
            PointSort.ELEVATION -> shown.sortedBy { it.elevation }
        }
    }

    // Sorts names naturally ("P2" < "P10"), case-insensitively: names are split
    // into digit and non-digit runs; digit pairs compare by value (leading zeros
    // dropped, then length, then digits), other pairs compare as text. When all
    // shared runs are equal, the name with fewer runs comes first.
    val naturalName: Comparator<String> = Comparator { a, b ->
        val ra = Regex("(\\d+)|(\\D+)").findAll(a.lowercase()).map { it.value }.toList()
        val rb = Regex("(\\d+)|(\\D+)").findAll(b.lowercase()).map { it.value }.toList()
        // Example: "P" against "P2" has one run against two, so "P" sorts first.
        var result = ra.size.compareTo(rb.size) // used only when the shared runs are all equal
        for (i in 0 until minOf(ra.size, rb.size)) {
            val x = ra[i]; val y = rb[i]
            val c = if (x[0].isDigit() && y[0].isDigit()) {
                // After stripping zeros "007" equals "7", and "000" equals "0" (both empty).
                val xt = x.trimStart('0'); val yt = y.trimStart('0')
                val byLen = xt.length.compareTo(yt.length)
                if (byLen != 0) byLen else xt.compareTo(yt)
            } else {
                x.compareTo(y)
            }
            if (c != 0) { result = c; break }
        }
        result
    }
}
