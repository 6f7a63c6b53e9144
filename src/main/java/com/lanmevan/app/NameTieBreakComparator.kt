package com.lanmevan.app

import com.lanmevan.app.bluetooth.DiscoveredDevice

// Secondary ordering by name, applied only when the primary comparator says "equal".
// Devices without a name sort as "~", which places them after ordinary names.
class NameTieBreakComparator(private val thisBy: Comparator<DiscoveredDevice>) : Comparator<DiscoveredDevice> {
    override fun compare(a: DiscoveredDevice, b: DiscoveredDevice): Int {
        var c = thisBy.compare(a, b)
        if (c == 0) {
            // "~" sorts after ASCII letters and digits, but not after names starting with higher
            // characters. The comparison is case-sensitive.
            val na: String = a.name ?: "~"
            val nb: String = b.name ?: "~"
            c = compareValues(na, nb)
        }
        return c
    }
}
