package com.lanmevan.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.rememberSaveable

/**
 * Starts on HOME with no pushed screens; NavState.Saver restores it after recreation.
 */
@Composable
fun rememberNavState(): NavState =
    rememberSaveable(saver = NavState.Saver) { NavState(Tab.HOME, emptyList()) }

/**
 * The five bottom-bar items. The Survey item goes through [openSurvey] (the receiver gate) instead
 * of selecting its tab directly.
 */
@Composable
fun RowScope.NavBarContent(nav: NavState, openSurvey: () -> Unit) {
    Tab.entries.forEach { t ->
        NavigationBarItem(
            selected = nav.tab == t,
            onClick = { if (t == Tab.SURVEY) openSurvey() else nav.selectTab(t) },
            icon = { Icon(t.icon, contentDescription = null) },
            label = { Text(t.label) },
        )
    }
}
