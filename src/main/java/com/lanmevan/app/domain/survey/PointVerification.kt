package com.lanmevan.app.domain.survey

import java.util.Locale
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.round

/**
 * Point-check verification: compares an original observation of a point
 * against a later re-observation of the same point.
 */
object PointVerification {

    /**
     * Compare an [originalE]/[originalN] against a later [checkE]/[checkN].
     * Components are ENH deltas (check - original); a component counts against
     * the tolerance only when its rounded value strictly exceeds the rounded limit.
     */
    fun compare(
        originalE: Double,
        originalN: Double,
        originalZ: Double,
        checkE: Double,
        checkN: Double,
        checkZ: Double,
        tol: CheckTolerance,
    ): CheckComparison {
        val dE = checkE - originalE
        val dN = checkN - originalN
        val dZ = checkZ - originalZ
        val horizontal = hypot(dE, dN)

        // Both sides are compared as whole millimetres, rounded half to even, so 0.0204 m becomes
        // 20 mm and passes a 0.020 m tolerance, while 0.0206 m becomes 21 mm and fails. A delta
        // exactly equal to the limit passes.
        val horizontalOk = horizontal.mm() <= tol.horizontalM.mm()
        val verticalOk = abs(dZ).mm() <= tol.verticalM.mm()
        val verdict = if (horizontalOk && verticalOk) CheckVerdict.PASS else CheckVerdict.CHECK

        return CheckComparison(
            dE,
            dN,
            dZ,
            horizontal,
            verdict,
            horizontalOk,
            verticalOk,
        )
    }

    /** Format a signed delta with three decimal metres, e.g. "+0.004 m" / "-0.001 m". */
    fun signed(v: Double): String {
        // -0.0 >= 0 holds, so negative zero prints "+0.000 m". A delta such as -0.0004 still
        // prints "-0.000 m".
        val sign = if (v >= 0) "+" else "-"
        return "$sign${"%.3f".format(Locale.US, abs(v))} m"
    }

    /** Metres to whole millimetres, rounded half to even. */
    private fun Double.mm(): Double = round(this * 1000.0)
}
