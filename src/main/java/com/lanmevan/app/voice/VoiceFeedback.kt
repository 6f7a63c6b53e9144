package com.lanmevan.app.voice

import android.content.Context
import android.speech.tts.TextToSpeech
import android.util.Log
import java.util.Locale

/**
 * `TextToSpeech` lifecycle wrapper. The engine only becomes usable after
 * `onInit`, so any [speak] issued before that is queued here and drained in
 * order once init succeeds. If init fails, every call becomes a silent no-op.
 */
class VoiceFeedback(context: Context) : TextToSpeech.OnInitListener {

    /**
     * The application context keeps the engine from holding an Activity alive.
     */
    private var tts: TextToSpeech? = TextToSpeech(context.applicationContext, this)

    @Volatile
    private var ready = false
    private val pending = ArrayDeque<String>()
    private var counter = 0

    override fun onInit(status: Int) {
        // tts is null after shutdown, so a late onInit does nothing.
        val engine = tts ?: return
        if (status != TextToSpeech.SUCCESS) {
            Log.w(TAG, "TextToSpeech unavailable (status $status); voice feedback disabled")
            return
        }
        val locale = Locale.getDefault()
        // Falls back to US English only when the default locale lacks data or support. Other
        // results are accepted.
        val result = engine.setLanguage(locale)
        if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
            engine.setLanguage(Locale.US)
        }
        synchronized(pending) {
            ready = true
            while (pending.isNotEmpty()) play(pending.removeFirst())
        }
    }

    fun speak(text: String) {
        if (tts == null) return
        if (!ready) {
            synchronized(pending) {
                if (!ready) {
                    // Bound the queue, keeping only the newest announcements.
                    pending.addLast(text)
                    // Keeps the newest MAX_PENDING. For example, 6 calls before init leave the last 4
                    // to be spoken.
                    while (pending.size > MAX_PENDING) pending.removeFirst()
                    return
                }
            }
        }
        play(text)
    }

    private fun play(text: String) {
        // QUEUE_ADD plays in order without interrupting speech. The counter gives each utterance a
        // distinct id.
        tts?.speak(text, TextToSpeech.QUEUE_ADD, null, "lanmevan-${counter++}")
    }

    fun shutdown() {
        // Cleared first, so speak calls during teardown queue or return instead of playing.
        ready = false
        synchronized(pending) { pending.clear() }
        tts?.stop()
        tts?.shutdown()
        tts = null
    }

    private companion object {
        const val TAG = "LanmeVan-Voice"
        const val MAX_PENDING = 4
    }
}
