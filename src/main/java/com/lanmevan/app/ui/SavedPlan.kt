package com.lanmevan.app.ui

import com.lanmevan.app.domain.plan.PlanSpec

/** A persisted plan plus the ids of the saved points it references. */
data class SavedPlan(
    val spec: PlanSpec,
    val pointIds: List<Long>,
)
