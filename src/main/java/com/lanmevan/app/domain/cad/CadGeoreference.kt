package com.lanmevan.app.domain.cad

/**
 * How a drawing's unitless coordinates map onto the app's project grid.
 */
sealed interface CadGeoreference {
    /**
     * No project-grid mapping the app can trust.
     */
    data object Unknown : CadGeoreference
    /** The drawing maps to the project grid through its declared units. */
    data class ProjectGrid(val units: CadUnits) : CadGeoreference {
        val metresPerUnit: Double? get() = units.metres
    }

    /**
     * A ProjectGrid whose units give no metre factor is not usable.
     */
    val isUsable: Boolean get() = this is ProjectGrid && metresPerUnit != null

    /**
     * World coordinates to grid metres, or null if no mapping exists.
     */
    fun toProject(x: Double, y: Double): Pair<Double, Double>? {
        val f = when (this) {
            is Unknown -> return null
            is ProjectGrid -> metresPerUnit ?: return null
        }
        // Zero, negative or non-finite factors give null rather than a collapsed or mirrored grid.
        if (!f.isFinite() || f <= 0.0) return null
        // Checking the products rejects finite inputs that overflow, such as 1e308 times 10.
        if (!x.isFinite() || !y.isFinite() || !(f * x).isFinite() || !(f * y).isFinite()) return null
        // Skip the multiply when no scaling is needed.
        return if (f == 1.0) x to y else (x * f) to (y * f)
    }
}
