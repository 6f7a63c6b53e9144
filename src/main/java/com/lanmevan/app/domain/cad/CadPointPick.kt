package com.lanmevan.app.domain.cad

/**
 * Resultado de elegir un punto del CAD cerca de un toque.
 */
sealed interface CadPointPick {
    /** Elegido un punto. */
    data class Selected(val selection: CadPointSelection) : CadPointPick

    /** Varios candidatos empatados: no se elige solo. */
    data class Ambiguous(val candidates: List<CadPointSelection>) : CadPointPick

    /** Ningún punto cerca del toque. */
    data object Miss : CadPointPick
}
