/*
 * Describes a receiver by manufacturer, model and a generic-corrections flag, and derives the
 * capabilities that ReceiverConnection reads to choose BLE or RFCOMM, correction framing, battery
 * polling and CHC configuration. The companion holds the fixed capability sets, an i50 name
 * pattern, and helpers that build a profile from a selection, a device name, a saved profile or an
 * older framing setting.
 */
package com.lanmevan.app.bluetooth

data class ReceiverProfile(
    val manufacturer: ReceiverManufacturer,
    val model: ReceiverModel = ReceiverModel.GENERIC,
    val acceptsGenericCorrections: Boolean = false,
) {
    val usesGeoMeasureBle: Boolean
        get() = manufacturer == ReceiverManufacturer.GEOMEASURE

    /**
     * The cases are checked in order. A CHCNAV i50 gets the i50 set whatever
     * acceptsGenericCorrections says. A CHCNAV GENERIC with acceptsGenericCorrections set to true
     * falls through to raw RTCM.
     */
    val capabilities: ReceiverCapabilities
        get() = when {
            manufacturer == ReceiverManufacturer.CHCNAV && model == ReceiverModel.I50 -> i50
            usesGeoMeasureBle -> geoMeasure
            manufacturer == ReceiverManufacturer.CHCNAV && !acceptsGenericCorrections -> chcFramed
            else -> raw
        }

    companion object {
        val chcI50 = ReceiverProfile(
            manufacturer = ReceiverManufacturer.CHCNAV,
            model = ReceiverModel.I50,
            acceptsGenericCorrections = false,
        )

        val generic = ReceiverProfile(manufacturer = ReceiverManufacturer.OTHERS)

        private val nmeaOnly = ReceiverCapabilities(ReceiverCompatibility.EXPERIMENTAL)
        private val raw = ReceiverCapabilities(
            compatibility = ReceiverCompatibility.EXPERIMENTAL,
            corrections = CorrectionFraming.RAW_RTCM,
            correctionFormat = "RTCM3",
        )
        private val chcFramed = ReceiverCapabilities(
            compatibility = ReceiverCompatibility.EXPERIMENTAL,
            corrections = CorrectionFraming.CHC_FRAMED,
            correctionFormat = "RTCM3",
        )
        private val geoMeasure = ReceiverCapabilities(
            compatibility = ReceiverCompatibility.EXPERIMENTAL,
            connection = "Bluetooth LE GATT",
            corrections = CorrectionFraming.RAW_RTCM,
            correctionFormat = "RTCM3",
        )
        /**
         * This is the only set with batteryQuery and configuration, so only i50 profiles poll the
         * battery and accept CHC commands.
         */
        private val i50 = ReceiverCapabilities(
            compatibility = ReceiverCompatibility.VERIFIED,
            observations = "NMEA 0183 and CHCNAV X10 status",
            corrections = CorrectionFraming.CHC_FRAMED,
            correctionFormat = "RTCM3",
            statusMessages = "NMEA GGA and CHCNAV X10 status",
            batteryQuery = ReceiverCommandFamily.EXISTING_CHCNAV,
            configuration = ReceiverCommandFamily.EXISTING_CHCNAV,
        )

        /**
         * Case-insensitive. It allows an optional CHC or CHCNAV prefix, then i50 followed by the
         * end, a separator or a digit. For example, "CHCNAV-i50 01" matches and "i50x" does not.
         */
        private val i50Name = Regex("(?i)^(?:CHC(?:NAV)?[ _-]*)?i50(?:$|[ _-].*|[0-9].*)")

        fun models(manufacturer: ReceiverManufacturer): List<ReceiverModel> =
            if (manufacturer == ReceiverManufacturer.CHCNAV) {
                listOf(ReceiverModel.I50, ReceiverModel.GENERIC)
            } else {
                listOf(ReceiverModel.GENERIC)
            }

        fun fromDeviceName(name: String?): ReceiverProfile? {
            val trimmed = name?.trim() ?: return null
            return chcI50.takeIf { i50Name.matches(trimmed) }
        }

        /**
         * A saved profile wins only when its manufacturer matches. A name match only helps CHCNAV,
         * because fromDeviceName yields nothing but chcI50. Otherwise a GENERIC-model default is
         * used; for example, TERSUS named "i50" gets raw RTCM.
         */
        fun forSelection(manufacturer: ReceiverManufacturer, name: String?, saved: ReceiverProfile?): ReceiverProfile {
            val matchingSaved = saved?.takeIf { it.manufacturer == manufacturer }
            if (matchingSaved != null) return matchingSaved
            return fromDeviceName(name)?.takeIf { it.manufacturer == manufacturer }
                ?: ReceiverProfile(manufacturer)
        }

        /**
         * A name match wins. Otherwise RAW_RTCM maps to the generic profile and CHC_FRAMED to a
         * CHCNAV generic model, which keeps CHC framing.
         */
        fun migrate(name: String?, framing: CorrectionFraming): ReceiverProfile =
            fromDeviceName(name) ?: when (framing) {
                CorrectionFraming.RAW_RTCM -> generic
                else -> ReceiverProfile(ReceiverManufacturer.CHCNAV)
            }
    }
}
