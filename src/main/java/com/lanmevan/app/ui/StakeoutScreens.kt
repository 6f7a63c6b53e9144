/*
 * Builds the Stakeout menu for the active project, with the formatting helpers the stakeout
 * screens share. The project and the stakeout results are collected from the view model. With no
 * project, only an error card is shown. Otherwise the screen shows one button per StakeoutKind,
 * then the drawing-import, open-drawing and history buttons. Navigation is left to the callbacks
 * the caller passes in.
 */
package com.lanmevan.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lanmevan.app.WorkspaceViewModel
import com.lanmevan.app.domain.stakeout.StakeoutKind
import java.text.SimpleDateFormat
import java.util.Locale

// ───────── Shared formatting helpers ─────────

private val stakeDate = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault())

/**
 * Locale.US keeps the decimal point as '.' on any device; for example 1.23456 gives "1.235 m", and
 * both null and NaN give "-".
 */
fun m3(v: Double?): String = if (v == null || v.isNaN()) "-" else "%.3f m".format(Locale.US, v)

/**
 * The '+' flag always prints a sign, so 0.5 gives "+0.500 m" and -0.0041 gives "-0.004 m".
 */
fun signed3(v: Double?): String = if (v == null || v.isNaN()) "-" else "%+.3f m".format(Locale.US, v)

@Composable
fun StakeoutMenuScreen(
    model: WorkspaceViewModel,
    onBack: () -> Unit,
    onPoint: () -> Unit,
    onHistory: () -> Unit,
    onLine: () -> Unit = {},
    onImportDrawing: () -> Unit = {},
    onOpenDrawing: () -> Unit = {},
) {
    // Collecting with the lifecycle stops updates while the screen is not at least started.
    val project by model.activeProject.collectAsStateWithLifecycle()
    // Collected here only for the Histórico count badge.
    val history by model.stakeout.results.collectAsStateWithLifecycle()
    SubScreen("Stakeout", onBack) {
        // Reading a delegated property cannot smart-cast, which is why the name below still uses
        // project?.name.
        if (project == null) {
            // Стейкаут — это работа относительно созданного проекта; без него нечего выбирать.
            SectionCard("") {
                Text(
                    "Nenhum projeto selecionado.\nCrie ou selecione um projeto em Trabalho para usar o Stakeout.",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // This leaves only the SubScreen content lambda, so none of the buttons below are
            // drawn.
            return@SubScreen
        }
        Text(project?.name ?: "", color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.bodyMedium)

        // Типы стейкаута идут в порядке StakeoutKind.
        // «Точка» и «Линия» реализованы; остальные — заглушки.
        StakeoutKind.entries.forEach { type ->
            when (type) {
                StakeoutKind.POINT -> Button(onPoint, modifier = Modifier.fillMaxWidth()) {
                    StakeoutKindLabel(StakeoutKind.POINT)
                }
                StakeoutKind.LINE -> Button(onLine, modifier = Modifier.fillMaxWidth()) {
                    StakeoutKindLabel(StakeoutKind.LINE)
                }
                else -> OutlinedButton({}, modifier = Modifier.fillMaxWidth()) {
                    StakeoutKindLabel(type)
                }
            }
        }
        // Drawing-driven stakeout.
        OutlinedButton(onImportDrawing, modifier = Modifier.fillMaxWidth()) {
            Text("Importar desenho (Stakeout)")
        }
        OutlinedButton(onOpenDrawing, modifier = Modifier.fillMaxWidth()) {
            Text("Abrir desenho salvo")
        }
        OutlinedButton(onHistory, modifier = Modifier.fillMaxWidth()) {
            // The count is added only when there are results; three results read "Histórico (3)".
            Text("Histórico${if (history.isEmpty()) "" else " (${history.size})"}")
        }
    }
}


/**
 * Shared by every kind button so that all of them show kind.label in the same labelLarge style.
 */
@Composable
private fun StakeoutKindLabel(kind: StakeoutKind) {
    Text(
        kind.label,
        style = MaterialTheme.typography.labelLarge,
    )
}
