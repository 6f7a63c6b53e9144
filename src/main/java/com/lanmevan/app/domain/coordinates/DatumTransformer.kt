package com.lanmevan.app.domain.coordinates

/**
 * Applies a [DatumTransformDef] using the engine's existing [Helmert] primitives.
 *
 * In `WGS84_TO_LOCAL`, the declared parameter set transforms *world* WGS84 geocentric → the
 * *local* collection datum geocentric; the reverse uses the inverse Helmert.
 */
public class DatumTransformer(def: DatumTransformDef) {

    /**
     * Null means both directions return the input unchanged; an identity set is folded into null
     * too.
     */
    private val declared: Helmert? = when (def) {
        DatumTransformDef.None -> null
        is DatumTransformDef.ThreeParameter -> Helmert(def.txM, def.tyM, def.tzM)
        is DatumTransformDef.SevenParameter -> def.helmert
    }?.takeIf { !it.isIdentity } // an identity declared set is a no-op

    private val direction: TransformDirection = when (def) {
        // The direction is irrelevant for None because declared is null.
        DatumTransformDef.None -> TransformDirection.WGS84_TO_LOCAL
        is DatumTransformDef.ThreeParameter -> def.direction
        is DatumTransformDef.SevenParameter -> def.direction
    }

    /** WGS84 geocentric → local collection-datum geocentric. Identity when [DatumTransformDef.None]. */
    public fun wgs84ToLocal(p: Ecef): Ecef {
        val h = declared ?: return p
        // The direction only swaps apply and applyInverse, so the two methods stay inverses of
        // each other either way.
        return if (direction == TransformDirection.WGS84_TO_LOCAL) h.apply(p) else h.applyInverse(p)
    }

    /** Local collection-datum geocentric → WGS84 geocentric. Inverse of [wgs84ToLocal]. */
    public fun localToWgs84(p: Ecef): Ecef {
        val h = declared ?: return p
        return if (direction == TransformDirection.WGS84_TO_LOCAL) h.applyInverse(p) else h.apply(p)
    }
}
