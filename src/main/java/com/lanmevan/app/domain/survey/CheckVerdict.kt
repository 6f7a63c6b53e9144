/*
 * Two possible check verdicts, each carrying a label identical to its name.
 */
package com.lanmevan.app.domain.survey

enum class CheckVerdict(val label: String) {
    PASS("PASS"),

    CHECK("CHECK"),
}
