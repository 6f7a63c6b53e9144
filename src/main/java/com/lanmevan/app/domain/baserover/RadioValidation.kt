package com.lanmevan.app.domain.baserover

/**
 * Checks a requested radio configuration against what the receiver reported.
 *
 * Two questions, kept apart:
 * [errors] asks whether *this* configuration is runnable on *this* receiver, and
 * [mismatches] asks whether a base and the rover it feeds agree.
 *
 * Pure logic with no Android or transport dependency.
 */
object RadioValidation {

    /** The single message for a base/rover disagreement. */
    const val MISMATCH_MESSAGE = "Radio settings do not match the base."

    /**
     * Problems with [s] on a receiver reporting [caps].
     *
     * Uninterrogated [caps] produces problems rather than a pass: a value has to
     * be both chosen *and* present in what the receiver reported.
     */
    fun errors(s: RadioSettings, caps: RadioCapabilities): List<String> {
        val problems = mutableListOf<String>()
        // Returns at once, so uninterrogated capabilities give exactly one message and no
        // per-field ones.
        if (!caps.known) {
            problems += "Radio capabilities have not been read from the receiver."
            return problems
        }

        // The value is copied to a local so the null check smart-casts it. Each field is checked
        // on its own, so all problems are reported together.
        val protocol = s.protocol
        if (protocol == null) {
            problems += "Choose a radio protocol."
        } else if (protocol !in caps.protocols) {
            problems += "The receiver does not support protocol ${protocol.label}."
        }

        val channel = s.channel
        if (channel == null) {
            problems += "Choose a radio channel."
        } else if (channel !in caps.channels) {
            problems += "Channel ${channel.number} is not one the receiver reported."
        }

        val format = s.format
        if (format == null) {
            problems += "Choose a correction format."
        } else if (format !in caps.formats) {
            problems += "The receiver does not support ${format.label}."
        }

        return problems
    }

    /**
     * Differences between the [base] a rover was matched to and the [rover]'s own
     * configuration.
     *
     * Empty means the rover can actually hear the base.
     */
    fun mismatches(base: RadioSettings, rover: RadioSettings): List<String> {
        // Holds field names, not sentences. MISMATCH_MESSAGE is the user-facing text.
        val out = mutableListOf<String>()
        if (base.protocol != rover.protocol) out += "protocol"
        // Number and frequency are compared separately, so a frequency-only difference reports
        // just "frequency". Null equals null, so two unset fields never mismatch.
        if (base.channel?.number != rover.channel?.number) out += "channel"
        if (base.channel?.frequencyMHz != rover.channel?.frequencyMHz) out += "frequency"
        if (base.format != rover.format) out += "correction format"
        return out
    }
}
