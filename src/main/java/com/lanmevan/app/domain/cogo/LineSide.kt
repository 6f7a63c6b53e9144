package com.lanmevan.app.domain.cogo

/** Which side of line P1→P2 a point falls on (looking from P1 toward P2). */
enum class LineSide(val label: String) { LEFT("LEFT"), RIGHT("RIGHT"), ON_LINE("ON LINE") }
