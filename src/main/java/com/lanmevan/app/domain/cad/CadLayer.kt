package com.lanmevan.app.domain.cad

/**
 * One layer.
 */
data class CadLayer(
    val name: String,
    val colorIndex: Int = 7,
    /** Switched off in the file. */
    val offInFile: Boolean = false,
    /** Frozen in the file. */
    val frozenInFile: Boolean = false,
    val entityCount: Int = 0,
)
