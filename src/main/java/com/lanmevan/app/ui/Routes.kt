/*
 * Defines the string routes for screens, as fixed constants or as builders that append a numeric
 * id as the last path segment. The id can be read back from the route with idOf.
 */
package com.lanmevan.app.ui

object Routes {
    const val SURVEY_PLAN = "surveyplan"
    const val QC_DASHBOARD = "qcdashboard"
    const val PROJECT_NEW = "project/new"
    const val CS_LIST = "cs/list"
    const val CS_NEW = "cs/new"
    const val CORS_LIST = "cors/list"
    const val CORS_NEW = "cors/new"
    const val STAKEOUT_HISTORY = "stakeout/history"
    const val STAKEOUT_CAD_IMPORT = "stakeout/cadimport"
    const val STAKEOUT_TARGET_NEW = "stakeout/target/new"
    const val STAKEOUT_NAV = "stakeout/nav"

    fun projectEdit(id: Long) = "project/$id"

    fun csEdit(id: Long) = "cs/edit/$id"

    fun point(id: Long) = "point/$id"

    fun corsEdit(id: Long) = "cors/edit/$id"

    fun stakeoutTargetEdit(id: Long) = "stakeout/target/edit/$id"

    /**
     * Parses the text after the last slash, so "cs/edit/42" gives 42, while a constant route such
     * as "cogo/settings" gives null.
     */
    fun idOf(route: String): Long? = route.substringAfterLast('/').toLongOrNull()

    const val COGO = "cogo"
    const val COGO_SETTINGS = "cogo/settings"
    const val COGO_HISTORY = "cogo/history"
    const val STAKEOUT = "stakeout"
    const val STAKEOUT_POINTS = "stakeout/points"
    const val STAKEOUT_LINE = "stakeout/line"
    const val STAKEOUT_QC = "stakeout/qc"
    const val POINTS = "points"
    const val BASE_ROVER = "baserover"
    const val CONNECT = "connect"
    const val CAD = "cad"
    const val QC = "qc"
    const val SETTINGS = "settings"
    const val ACCOUNT = "account"
    const val LICENCE = "licence"

    /**
     * Shares the STAKEOUT_HISTORY prefix; idOf tells them apart, returning null for the bare
     * constant.
     */
    fun stakeoutHistoryFor(id: Long) = "stakeout/history/$id"
}
