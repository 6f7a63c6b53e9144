package com.lanmevan.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.GpsFixed
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Map
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Five-destination bottom navigation model.
 */
enum class Tab(val label: String, val icon: ImageVector) {
    /**
     * fromSaved matches hard-coded key strings, not these entry names, so renaming or adding an
     * entry also needs a matching branch there.
     */
    HOME("Home", Icons.Filled.Home),
    SURVEY("Survey", Icons.Filled.GpsFixed),
    MAP("Map", Icons.Filled.Map),
    TOOLS("Tools", Icons.Filled.Build),
    PROJECTS("Projects", Icons.Filled.Folder);

    /**
     * Keys are uppercased before matching, so "tools" and "Tools" both give TOOLS. A null key
     * matches no branch and lands on HOME.
     */
    companion object {
        /**
         * Map a saved destination key, including older tab keys, onto the
         * five-tab model. Unknown or missing keys fall back to HOME.
         *
         * Returns (nav tab, ToolsScreen sheets to reopen). A sheet key is
         * only given when the tab is TOOLS.
         */
        fun fromSaved(name: String?): Pair<Tab, List<String>> = when (name?.uppercase()) {
            "HOME" -> HOME to listOf()
            "SURVEY" -> SURVEY to listOf()
            "MAP" -> MAP to listOf()
            "PROJECTS" -> PROJECTS to listOf()
            "MORE", "TOOLS" -> TOOLS to listOf()
            // Connection keys reopen the connect sheet inside Tools.
            "CONNECT", "CONNECTIONS" -> TOOLS to listOf("connect")
            "CAD" -> TOOLS to listOf("cad")
            else -> HOME to listOf()
        }
    }
}
