package com.lanmevan.app.ui

import com.lanmevan.app.domain.coordinates.CoordinateSystemDef

/** State of a coordinate-system import. */
sealed interface CrsImportUi {
    /** A parsed definition, shown for review before import. */
    data class Preview(val definition: CoordinateSystemDef) : CrsImportUi

    /** The definition would replace [existing]; the user confirms or cancels the replace. */
    data class ConfirmReplace(val definition: CoordinateSystemDef, val existing: CoordinateSystemDef) : CrsImportUi

    /** The import failed, with the reason why. */
    data class Problem(val reason: String) : CrsImportUi
}
