package com.lanmevan.app.domain.cad

/**
 * Punto CAD de dominio, en su coordenada nativa.
 */
data class CadPoint(
    val x: Double,
    val y: Double,
    val z: Double = 0.0,
    /** false ⇒ solo XY; true ⇒ trae Z real. */
    val hasElevation: Boolean = false,
) {
    /** Solo X e Y cuentan; Z no se revisa. */
    val isFinite: Boolean
        get() = x.isFinite() && y.isFinite()
}
