package com.lanmevan.app.domain.stakeout

/**
 * Ρυθμίσεις ηχητικής ειδοποίησης εγγύτητας στο στάκεουτ: ενεργοποίηση και
 * όρια απόστασης σε μέτρα.
 */
data class ProximitySettings(
    val enabled: Boolean = true,
    val thresholdsM: List<Double> = DEFAULT_THRESHOLDS,
) {
    companion object {
        val DEFAULT_THRESHOLDS: List<Double> = listOf(20.0, 10.0, 5.0, 2.0, 1.0)

        /** Parse "20, 10, 5, 2, 1" → 5 γνήσια φθίνουσες θετικές τιμές σε μέτρα,
         *  αλλιώς null. */
        fun parseThresholds(text: String): List<Double>? {
            // Spaces also split, so "20 10 5 2 1" parses; any non-numeric token rejects the whole
            // text.
            val values = text.split(',', ';', ' ').filter { it.isNotBlank() }
                .map { it.trim().toDoubleOrNull() ?: return null }
            if (values.size != 5) return null
            if (values.any { it.isNaN() || it.isInfinite() || it <= 0.0 }) return null
            // γνήσια φθίνουσα: 20 > 10 > 5 > 2 > 1
            if (values.zipWithNext().any { (a, b) -> a <= b }) return null
            return values
        }

        /**
         * Whole values print without ".0", e.g. 20.0 as "20", so the output parses back unchanged.
         */
        fun formatThresholds(v: List<Double>) =
            v.joinToString(", ") { if (it % 1.0 == 0.0) it.toInt().toString() else it.toString() }
    }
}
