package com.lanmevan.app.ui

/** The panels a CAD screen's menu entries raise; only one is open at a time. */
enum class CadPanel { NONE, LAYERS, INFO, SETUP }
