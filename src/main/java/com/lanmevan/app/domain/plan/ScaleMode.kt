package com.lanmevan.app.domain.plan

/** Scale-selection mode: chosen automatically or set manually. */
enum class ScaleMode { AUTO, MANUAL }
