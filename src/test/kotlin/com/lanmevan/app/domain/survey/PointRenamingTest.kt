/*
 * Checks PointRenaming plans for one point and for a bulk rename with prefix and numbering. Names
 * collide case-insensitively with other points' names. Names held by points in the same rename are
 * treated as free.
 */
package com.lanmevan.app.domain.survey

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PointRenamingTest {
    /**
     * Point ids mapped to their current names.
     */
    private val all = mapOf(1L to "P1", 2L to "P2", 3L to "CT-001")

    @Test
    fun namesCollideIgnoringCaseExceptThoseTheRenamedPointsFree() {
        // Matches CT-001 ignoring case, so the rename is refused.
        assertTrue(PointRenaming.single(1L, "ct-001", all) is PointRenaming.Plan.Refused)
        // Input is trimmed; a point may take its own name in a different case.
        assertEquals(PointRenaming.Plan.Ok(listOf(1L to "p1")), PointRenaming.single(1L, " p1 ", all))
        assertTrue(PointRenaming.single(1L, " ", all) is PointRenaming.Plan.Refused)
        // 3 may keep CT-001 in a bulk rename that includes it.
        assertEquals(listOf(3L to "CT-001", 1L to "CT-002"),
            (PointRenaming.bulk(listOf(3L, 1L), all, "CT-", 1) as PointRenaming.Plan.Ok).renames)
        // Width 1 numbers point 1 as P2, which collides with point 2, not part of this rename.
        assertEquals(PointRenaming.Plan.Refused("P2 already exists in this project"),
            PointRenaming.bulk(listOf(1L), all, "P", 2, width = 1))
    }
}
