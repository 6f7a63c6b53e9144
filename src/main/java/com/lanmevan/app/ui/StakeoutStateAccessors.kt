/*
 * Thin wrappers that read or assign the value of Compose State holders passed in by the caller,
 * giving each screen one named accessor per field. None of them hold state of their own, since the
 * holders are created and owned elsewhere. Every reader returns the current snapshot value, and
 * every setter replaces it wholesale. Reading one of these inside a composable subscribes that
 * composition scope to the holder, and writing through a setter marks those readers for
 * recomposition.
 */
package com.lanmevan.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.lanmevan.app.StakeoutLive
import com.lanmevan.app.StakeoutMeasureUi
import com.lanmevan.app.data.db.ProjectEntity
import com.lanmevan.app.data.db.StakeoutResultEntity
import com.lanmevan.app.data.db.StakeoutTargetEntity
import com.lanmevan.app.data.db.StakeoutTargetSummary
import com.lanmevan.app.data.db.SurveyPointEntity
import com.lanmevan.app.domain.coordinates.CoordinateSystemDef
import com.lanmevan.app.domain.stakeout.StakeoutTolerance
import com.lanmevan.app.domain.stakeout.TargetSource
import com.lanmevan.app.domain.survey.Solution

// Small state readers and writers used by the stakeout QC, target, navigation and history screens.

private fun qcSolutionValue(state: MutableState<Solution>): Solution = state.value
/**
 * The five numbered string readers share an identical body; the number only tells apart which
 * holder a caller passes, not any difference in behaviour.
 */
private fun qcStringOne(state: MutableState<String>): String = state.value
private fun qcStringTwo(state: MutableState<String>): String = state.value
private fun qcStringThree(state: MutableState<String>): String = state.value
private fun qcStringFour(state: MutableState<String>): String = state.value
private fun qcStringFive(state: MutableState<String>): String = state.value
/**
 * The flag setters assign directly, so toggling needs a read first, e.g. setQcFlagOne(s,
 * !qcFlagOne(s)).
 */
private fun qcFlagOne(state: MutableState<Boolean>): Boolean = state.value
private fun setQcFlagOne(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun qcFlagTwo(state: MutableState<Boolean>): Boolean = state.value
private fun setQcFlagTwo(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun menuProjectValue(state: State<ProjectEntity?>): ProjectEntity? = state.value
/**
 * Internal accessors are reachable from other files in the module, while private ones are visible
 * only within this file.
 */
internal fun menuResultsValue(state: State<List<StakeoutResultEntity>>): List<StakeoutResultEntity> = state.value
internal fun targetListSummaries(state: State<List<StakeoutTargetSummary>>): List<StakeoutTargetSummary> = state.value
/**
 * Nullable readers hand null back unchanged; callers decide what an absent value means.
 */
internal fun selectedTargetValue(state: State<StakeoutTargetEntity?>): StakeoutTargetEntity? = state.value
private fun targetListPoints(state: State<List<SurveyPointEntity>>): List<SurveyPointEntity> = state.value
internal fun targetListCoordinateSystem(state: State<CoordinateSystemDef>): CoordinateSystemDef = state.value
internal fun setTargetListFilter(state: MutableState<String>, value: String) { state.value = value }
/**
 * The source filter is replaced as a whole set, so adding one source means passing the old set
 * plus that source; being a Set, duplicate sources collapse to one.
 */
internal fun setTargetListSources(state: MutableState<Set<TargetSource>>, value: Set<TargetSource>) { state.value = value }
internal fun setTargetListSelected(state: MutableState<StakeoutTargetSummary?>, value: StakeoutTargetSummary?) { state.value = value }
private fun targetEditSummaries(state: State<List<StakeoutTargetSummary>>): List<StakeoutTargetSummary> = state.value
private fun targetEditCoordinateSystem(state: State<CoordinateSystemDef>): CoordinateSystemDef = state.value
/**
 * These setters store raw text as typed, with no parsing or validation here.
 */
private fun setTargetEditText1(state: MutableState<String>, value: String) { state.value = value }
private fun setTargetEditText2(state: MutableState<String>, value: String) { state.value = value }
private fun setTargetEditText3(state: MutableState<String>, value: String) { state.value = value }
private fun setTargetEditText4(state: MutableState<String>, value: String) { state.value = value }
private fun setTargetEditText5(state: MutableState<String>, value: String) { state.value = value }
/**
 * Both navigationLive and navigationTolerance may return null, so callers must handle the absent
 * case before reading fields.
 */
internal fun navigationLive(state: State<StakeoutLive?>): StakeoutLive? = state.value
internal fun navigationTolerance(state: State<StakeoutTolerance?>): StakeoutTolerance? = state.value
private fun navigationMeasure(state: State<StakeoutMeasureUi>): StakeoutMeasureUi = state.value
private fun navigationCoordinateSystem(state: State<CoordinateSystemDef>): CoordinateSystemDef = state.value
private fun navigationFlag(state: State<Boolean>): Boolean = state.value
private fun historyResults(state: State<List<StakeoutResultEntity>>): List<StakeoutResultEntity> = state.value
/**
 * Passing null empties the holder.
 */
internal fun setHistoryEntity(state: MutableState<StakeoutResultEntity?>, value: StakeoutResultEntity?) { state.value = value }
private fun qcToleranceValue(state: State<StakeoutTolerance?>): StakeoutTolerance? = state.value
private fun qcProjectValue(state: State<ProjectEntity?>): ProjectEntity? = state.value
/**
 * The holder is nullable but the parameter is not, so this setter can only store a Solution and
 * cannot reset the holder to null.
 */
private fun setQcSolution(state: MutableState<Solution?>, value: Solution) { state.value = value }
/**
 * Nothing here links a setter to the reader with the same number; they act on the same value only
 * when the caller passes both the same holder.
 */
private fun setQcStringOne(state: MutableState<String>, value: String) { state.value = value }
private fun setQcStringTwo(state: MutableState<String>, value: String) { state.value = value }
private fun setQcStringThree(state: MutableState<String>, value: String) { state.value = value }
private fun setQcStringFour(state: MutableState<String>, value: String) { state.value = value }
private fun setQcStringFive(state: MutableState<String>, value: String) { state.value = value }
