package com.lanmevan.app.domain.cad

/**
 * The entity kinds the parser understands.
 */
enum class CadEntityType(val label: String) {
    /**
     * Each label equals its constant's name.
     */
    LINE("LINE"),
    POINT("POINT"),
    POLYLINE("POLYLINE"),
    LWPOLYLINE("LWPOLYLINE"),
    CIRCLE("CIRCLE"),
    ARC("ARC"),
    TEXT("TEXT"),
    MTEXT("MTEXT"),
    INSERT("INSERT"),
}
