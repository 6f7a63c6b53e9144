package com.lanmevan.app

/**
 * Top-level private, so only code in this file can use this log tag.
 */
private const val TAG = "LanmeVan-Cad"
