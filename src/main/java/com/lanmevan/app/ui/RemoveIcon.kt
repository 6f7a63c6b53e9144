/*
 * Shows the filled close icon, described for accessibility as "Remove" followed by the point's
 * name, so each point's icon reads differently.
 */
package com.lanmevan.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.lanmevan.app.data.db.SurveyPointEntity

@Composable
internal fun RemoveIcon(point: SurveyPointEntity) = Icon(
    Icons.Filled.Close,
    "Remove ${point.name}",
)
