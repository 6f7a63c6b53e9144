/*
 * Shows the filled down-arrow icon with an accessibility description built from the point's name,
 * so a point named P3 reads "Move P3 down".
 */
package com.lanmevan.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.lanmevan.app.data.db.SurveyPointEntity

@Composable
internal fun MoveDownIcon(point: SurveyPointEntity) = Icon(
    Icons.Filled.KeyboardArrowDown,
    "Move ${point.name} down",
)
