package com.lanmevan.app

import com.lanmevan.app.data.db.PointCheckEntity
import com.lanmevan.app.domain.survey.CaptureGate
import com.lanmevan.app.domain.survey.QcResult

// ── Capture session ────────────────────────────────────────────────────────────────

/** UI-состояние capture-сессии. Ничего здесь не считаем. */
sealed interface CaptureUi {
    /** Ждём нажатия «Начать захват». */
    data object Idle : CaptureUi

    /** Идёт наблюдение — прошедшее и общее время, число эпох. */
    data class Observing(val elapsedMs: Long, val totalMs: Long, val epochs: Int) : CaptureUi

    /** Нужна решение инженера, что писать. */
    data class Confirm(val gate: CaptureGate.Confirm) : CaptureUi

    /** Запись заблокирована. */
    data class Blocked(val gate: CaptureGate.Blocked) : CaptureUi

    /** Точка записана. [reobserved] — поверх уже существующей точки. */
    data class Saved(val pointName: String, val qc: QcResult, val reobserved: Boolean) : CaptureUi

    /** Захват на сохранённой точке прошёл контроль: [check] — результат проверки, [qc] — вердикт. */
    data class Verified(val check: PointCheckEntity, val qc: QcResult) : CaptureUi

    /** Не начали/сохранить не вышло — ошибка UI. */
    data class Failed(val message: String) : CaptureUi
}
