/*
 * Shows the filled up-arrow icon; its accessibility description embeds the point's name, so a
 * point named P3 reads "Move P3 up".
 */
package com.lanmevan.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.lanmevan.app.data.db.SurveyPointEntity

@Composable
internal fun MoveUpIcon(point: SurveyPointEntity) = Icon(
    Icons.Filled.KeyboardArrowUp,
    "Move ${point.name} up",
)
