/*
 * Builds the WorkspaceViewModel from the application and the shared SurveyViewModel engine. It
 * ignores modelClass and casts the result to the requested type.
 */
package com.lanmevan.app

import android.app.Application

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class WorkspaceViewModelFactory(
    private val application: Application,
    private val engine: SurveyViewModel,
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T = WorkspaceViewModel(application, engine) as T
}
