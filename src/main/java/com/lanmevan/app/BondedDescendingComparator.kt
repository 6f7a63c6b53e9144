package com.lanmevan.app

import com.lanmevan.app.bluetooth.DiscoveredDevice

// Orders bonded (paired) devices before unbonded ones.
class BondedDescendingComparator : Comparator<DiscoveredDevice> {
    /**
     * Arguments are swapped because false sorts before true, so bonded devices come first.
     */
    override fun compare(a: DiscoveredDevice, b: DiscoveredDevice): Int = compareValues(b.bonded, a.bonded)
}
