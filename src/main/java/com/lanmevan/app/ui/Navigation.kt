package com.lanmevan.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.rememberSaveable

/**
 * Starts on HOME with no pushed screens; NavState.Saver restores it after recreation.
 */
@Composable
fun rememberNavState(): NavState =
    rememberSaveable(saver = NavState.Saver) { NavState(Tab.HOME, emptyList()) }
