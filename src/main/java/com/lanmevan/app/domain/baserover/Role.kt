package com.lanmevan.app.domain.baserover

/** Which of the two role screens this is. */
enum class Role {
    /**
     * There are only two roles, so a when over Role is exhaustive with these two branches.
     */
    BASE,
    ROVER,
}
