package com.lanmevan.app

import com.lanmevan.app.chc.ChcPrecision
import com.lanmevan.app.nmea.GstSample

/**
 * Pairs each GST sample with the latest precision snapshot.
 */
internal class SamplePrecisionPairer {
    /** Pairs [sample] (null before any GST arrives) with the current precision [precision]. */
    fun pair(sample: GstSample?, precision: ChcPrecision): Pair<GstSample?, ChcPrecision> =
        sample to precision
}
