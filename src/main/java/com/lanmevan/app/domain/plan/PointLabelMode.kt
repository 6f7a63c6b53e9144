package com.lanmevan.app.domain.plan

/** How boundary vertices are labelled on the plan. */
enum class PointLabelMode { NUMBER, NAME }
