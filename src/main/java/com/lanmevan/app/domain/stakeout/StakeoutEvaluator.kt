package com.lanmevan.app.domain.stakeout

import com.lanmevan.app.domain.survey.Solution

/**
 * Pure stakeout tolerance evaluator — no imports from Android, data, or engine.
 *
 * Stakeout works from the LIVE rover position against the TARGET point geometry, so it
 * takes the live RTK quality context ([StakeoutQcInput]) plus the computed
 * [StakeoutDelta]. The evaluator does NOT compute its own distance: it consumes the
 * [StakeoutDelta] the caller computed from the live rover position.
 *
 * Gates:
 *   - Solution rank compared against [StakeoutTolerance.minSolution]'s rank.
 *   - Satellite count and HDOP.
 *   - Correction age, only for a differential live solution.
 *   - Horizontal error (compared in integer millimetres, <=) AND vertical error
 *     (when checkVertical).
 */
object StakeoutEvaluator {

    // The geometry gates that are NOT RTK qualification gates — excluded from qualityOk.
    private val GEOMETRY_CHECKS = setOf("Horizontal", "Vertical")

    /**
     * Evaluate live tolerance for the stakeout geometry and the live RTK quality context.
     *
     * @param delta computed stakeout deltas from rover to target.
     * @param qc live RTK quality context; positionLive/solution/satellites/hdop/correctionAge.
     * @param tol tolerance values + checkVertical flag for this stakeout.
     * @return [StakeoutStatus] with horizontal/vertical/qualityOk plus per-gate [checks]
     *   and human-readable [failures] of the quality gates. isOk is true when the
     *   horizontal gate passes and the vertical gate passes or does not apply.
     */
    fun evaluate(
        delta: StakeoutDelta?,
        qc: StakeoutQcInput,
        tol: StakeoutTolerance,
    ): StakeoutStatus {
        // Insertion order here is the order of checks and failures in the result.
        val checks = mutableListOf<StakeoutCheck>()

        // ── Solution rank gate ────────────────────────────────────────────────
        // No current position or no solution fails this gate with a readable label.
        val solution = qc.solution
        // Without a live position this gate fails even when a solution is present. Ordering comes
        // from rank, not the enum itself.
        val solutionOk = qc.positionLive && solution != null && solution.rank >= tol.minSolution.rank
        checks += StakeoutCheck(
            name = "Solution",
            required = tol.minSolution.label,
            actual = if (!qc.positionLive) "no current position" else solution?.label ?: "none",
            ok = solutionOk,
        )

        // ── Satellite count gate ──────────────────────────────────────────────
        val sv = qc.satellites ?: 0
        // A missing satellite count is compared as 0 but displayed as "-".
        val satellitesOk = sv >= tol.minSatellites
        checks += StakeoutCheck(
            name = "Satellites",
            required = "at least ${tol.minSatellites}",
            actual = qc.satellites?.toString() ?: "-",
            ok = satellitesOk,
        )

        // ── HDOP gate ─────────────────────────────────────────────────────────
        val hdopMax = tol.maxHdop
        val hdopActual = qc.hdop
        // A missing HDOP always fails this gate.
        val hdopOk = hdopActual != null && hdopActual <= hdopMax
        checks += StakeoutCheck(
            name = "HDOP",
            required = "at most ${"%.1f".format(hdopMax)}",
            actual = hdopActual?.let { "%.1f".format(it) } ?: "not reported",
            ok = hdopOk,
        )

        // ── Correction-age gate ───────────────────────────────────────────────
        // Only listed for a differential live solution.
        if (solution != null && solution.isDifferential) {
            // This check exists only for a differential solution. It is tested even when the
            // position is not live, and otherwise it is absent from checks and from qualityOk.
            val age = qc.correctionAgeSec
            val ageOk = age != null && age <= tol.maxCorrectionAgeSec
            checks += StakeoutCheck(
                name = "Correction age",
                required = "at most ${"%.1f".format(tol.maxCorrectionAgeSec)} s",
                actual = age?.let { "%.1f s".format(it) } ?: "not reported",
                ok = ageOk,
            )
        }

        // ── Horizontal tolerance gate ─────────────────────────────────────────
        val horizOk = delta != null &&
            Math.round(delta.horizontalM * 1000.0) <= Math.round(tol.horizontalToleranceM * 1000.0)
        // Both values are rounded to whole millimetres before comparing. For example, 0.0204 m
        // against 0.020 m gives 20 <= 20, which passes and matches the 3-decimal display.
        checks += StakeoutCheck(
            name = "Horizontal",
            required = "at most ${"%.3f".format(tol.horizontalToleranceM)} m",
            actual = delta?.let { "%.3f m".format(it.horizontalM) } ?: "-",
            ok = horizOk,
        )

        // ── Vertical tolerance gate (only rendered when it applies) ───────────
        // [vertOk] feeds status.vertical (nullable, absent = not applicable).
        val vertOk: Boolean? = if (tol.checkVertical) {
            val vErr = delta?.verticalErrorM
            // Compared in raw metres without millimetre rounding, so 0.0204 m against 0.020 m
            // fails here. No elevation fails when the check applies.
            val ok = vErr != null && vErr <= tol.verticalToleranceM
            checks += StakeoutCheck(
                name = "Vertical",
                required = "at most ${"%.3f".format(tol.verticalToleranceM)} m",
                actual = vErr?.let { "%.3f m".format(it) } ?: "no elevation",
                ok = ok,
            )
            ok
        } else {
            null
        }

        // ── Quality gate (conjunction of the RTK qualification gates) ─────────
        // Excludes the two geometry gates (Horizontal + Vertical).
        val qualityChecks = checks.filter { it.name !in GEOMETRY_CHECKS }
        // The split is by name, so a quality check named "Horizontal" or "Vertical" would silently
        // drop out of qualityOk.
        val qualityOk = qualityChecks.all { it.ok }

        // isOk covers geometry only and does not include qualityOk. A vertical gate that does not
        // apply (null) counts as a pass.
        val isOk = horizOk && (vertOk ?: true)

        // Failures list only quality gates, e.g. "HDOP 2.3, needs at most 2.0".
        val failures = qualityChecks
            .filter { !it.ok }
            .map { "${it.name} ${it.actual}, needs ${it.required}" }

        return StakeoutStatus(
            withinTolerance = isOk,
            withinHorizontal = horizOk,
            withinVertical = vertOk,
            qcOk = qualityOk,
            checks = checks,
            qcFailures = failures,
        )
    }
}
