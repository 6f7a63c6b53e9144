package com.lanmevan.app.ui

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.saveable.Saver

/** Hierarchical navigation state: the selected tab plus a back-stack of pushed screens. */
class NavState(startTab: Tab, startStack: List<String>) {
    /**
     * The selected tab lives in its own snapshot state so reads of `tab` trigger recomposition.
     */
    private val tabState = mutableStateOf(startTab)
    /**
     * The start list is copied into a snapshot list, so later pushes and pops never change the
     * caller's list.
     */
    val stack: SnapshotStateList<String> = mutableStateListOf<String>().apply { addAll(startStack) }

    var tab: Tab
        get() = tabState.value
        private set(value) { tabState.value = value }

    /** Currently-shown route: top of the stack, or null when showing the tab root. */
    val current: String? get() = stack.lastOrNull()

    /**
     * Switching tabs always discards the whole back-stack, even when reselecting the current tab.
     */
    fun selectTab(t: Tab) { tab = t; stack.clear() }
    /**
     * Only a route equal to the current top is ignored, so repeated taps add one entry. The same
     * route deeper in the stack can still be pushed again.
     */
    fun push(route: String) { if (stack.lastOrNull() != route) stack.add(route) }
    fun pop(): Boolean = if (stack.isNotEmpty()) { stack.removeAt(stack.lastIndex); true } else false

    fun canHandleBack(): Boolean = stack.isNotEmpty() || tab != Tab.HOME
    /**
     * Pops first. Only an empty stack on a non-HOME tab falls back to HOME. On HOME with nothing
     * pushed it does nothing, matching canHandleBack() returning false.
     */
    fun back() { if (!pop() && tab != Tab.HOME) selectTab(Tab.HOME) }

    companion object {
        // Saved as a flat list: the selected tab's name followed by the pushed routes,
        // so both survive configuration changes.
        @Suppress("UNCHECKED_CAST")
        val Saver: Saver<NavState, Any> = Saver<NavState, List<String>>(
            save = { arrayListOf(it.tab.name).apply { addAll(it.stack) } },
            restore = { saved ->
                val (t, stack) = Tab.fromSaved(saved.firstOrNull())
                NavState(t, stack + saved.drop(1))
            },
        ) as Saver<NavState, Any>
    }
}
