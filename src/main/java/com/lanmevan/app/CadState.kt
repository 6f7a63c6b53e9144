package com.lanmevan.app

import com.lanmevan.app.domain.cad.CadDrawing

// ── Состояние сессии (ViewModel) ──────────────────────────────────────────────────────

/** Жизненный цикл открытого DXF/DWG. Экран читает это и рисует холст / пре-лоадер / ошибку. */
sealed interface CadState {
    /** Ничего не открыто — нудж выбрать файл. */
    data object Empty : CadState

    /** Файл загружается. [name] — имя файла для подписи. */
    data class Loading(val name: String) : CadState

    /** Чертёж в памяти. [uri] — строка исходного файла, если она известна (может быть null). */
    data class Open(val drawing: CadDrawing, val uri: String?) : CadState

    /** Открыть не удалось — честная причина, предложение выбрать другой файл. */
    data class Failed(val name: String, val reason: String) : CadState
}
