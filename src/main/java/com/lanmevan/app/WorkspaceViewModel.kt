package com.lanmevan.app

/**
 * File-private, so other files can declare their own TAG without clashing.
 */
private const val TAG = "LanmeVan-Workspace"
