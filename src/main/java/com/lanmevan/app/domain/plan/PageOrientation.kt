/*
 * Two-valued choice of how a plan page is oriented.
 */
package com.lanmevan.app.domain.plan

enum class PageOrientation { PORTRAIT, LANDSCAPE }
