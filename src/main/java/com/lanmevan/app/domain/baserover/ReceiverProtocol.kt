package com.lanmevan.app.domain.baserover

/**
 * The state of what this application knows about the i50 protocol.
 *
 * [WORK_MODE_COMMANDS_VERIFIED] stays false until the work-mode commands are
 * confirmed from captured LandStar traffic.
 */
object ReceiverProtocol {

    /** Whether the i50 work-mode / antenna / radio commands have been verified. */
    const val WORK_MODE_COMMANDS_VERIFIED: Boolean = false

    /** Why, in the user's terms, the base/rover control is blocked. */
    const val NOT_VERIFIED_MESSAGE: String =
        "Starting a base or UHF rover from TerraNote is not available yet: the i50 " +
            "commands are awaiting verification from captured LandStar traffic."
}
