package com.lanmevan.app

/**
 * File-private constant, so only code in this file can use it.
 */
private const val TAG = "LanmeVan-Stakeout"
