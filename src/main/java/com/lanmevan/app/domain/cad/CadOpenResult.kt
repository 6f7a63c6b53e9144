package com.lanmevan.app.domain.cad

/**
 * Resultado de abrir un CAD, mostrable y recuperable en vez de tumbar la importación.
 */
sealed interface CadOpenResult {
    /** Se abrió: [CadDrawing] listo para inspección y selección. */
    data class Ok(val drawing: CadDrawing) : CadOpenResult

    /** No se pudo abrir: el motivo va al usuario. */
    data class Failed(val reason: String) : CadOpenResult
}
