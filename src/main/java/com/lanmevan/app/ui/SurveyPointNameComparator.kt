/*
 * Orders survey points by name through compareValues, using the names' natural ordering; equal
 * names compare as 0.
 */
package com.lanmevan.app.ui

import com.lanmevan.app.data.db.SurveyPointEntity

internal class SurveyPointNameComparator : Comparator<SurveyPointEntity> {
    override fun compare(
        a: SurveyPointEntity,
        b: SurveyPointEntity,
    ): Int = compareValues(a.name, b.name)
}
