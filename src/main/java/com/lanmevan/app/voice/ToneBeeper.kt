package com.lanmevan.app.voice

import android.media.AudioManager
import android.media.ToneGenerator
import android.util.Log

/**
 * [PointBeeper] backed by [ToneGenerator], throttled to at most one tone per
 * [minGapMs]; a beep that follows too closely is dropped.
 *
 * The [ToneGenerator] is created lazily on the first beep; if creating it fails,
 * [beep] is a no-op. [clock] is injectable so the throttle is testable.
 */
class ToneBeeper(
    private val minGapMs: Long = 400L,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val tone: () -> ToneGenerator? = {
        try {
            ToneGenerator(AudioManager.STREAM_MUSIC, 80)
        } catch (e: RuntimeException) {
            null
        }
    },
) : PointBeeper {

    private var generator: ToneGenerator? = null
    // Long.MIN_VALUE means "never beeped". The sentinel check keeps now - lastBeepAt from
    // overflowing.
    private var lastBeepAt = Long.MIN_VALUE

    @Synchronized
    override fun beep() {
        val now = clock()
        // First beep always fires; after that the throttle is strict.
        if (lastBeepAt != Long.MIN_VALUE && now - lastBeepAt < minGapMs) return
        // The timestamp is taken before the tone is attempted. A beep that fails or has no
        // generator still starts the gap.
        lastBeepAt = now
        try {
            // The generator is cached only when creation succeeds. A null result is retried on the
            // next beep.
            val gen = generator ?: tone()?.also { generator = it } ?: return
            gen.startTone(ToneGenerator.TONE_PROP_BEEP, 150)
        } catch (e: RuntimeException) {
            Log.w("PointBeeper", "Beep failed", e)
        }
    }

    @Synchronized
    override fun release() {
        try {
            generator?.release()
        } catch (e: RuntimeException) {
            // Release failures are ignored.
        }
        // Cleared so a later beep creates a fresh generator.
        generator = null
    }
}
