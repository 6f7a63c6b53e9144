/*
 * Fixed spoken phrases that VoiceAnnouncer passes to its injected speak callback for RTK status
 * cues.
 */
package com.lanmevan.app.voice

object VoicePhrases {
    const val CORS_CONNECTED = "Entry Plugin Sucessfull"
    const val CORRECTIONS = "receiving correction data"
    const val FIXED = "fixed"
    const val FLOAT = "float"
    const val POSITION_LOST = "Position lost"
}
