/*
 * Converts coordinate-system rows to domain definitions and back, and compares two definitions by
 * geometry alone. Reading turns the stored type strings ("UTM", "THREE", "SEVEN", "TRANSLATION",
 * "CONSTANT") into sealed variants, and any other string becomes the fallback variant. Writing
 * first builds the row from the projection, then uses copy to fill in only the columns of the
 * chosen datum and adjustment variants. Enums are stored by their name, which toDef parses again
 * with valueOf.
 */
package com.lanmevan.app.data.repo

import com.lanmevan.app.data.db.CoordinateSystemEntity
import com.lanmevan.app.domain.coordinates.CoordinateSystemDef
import com.lanmevan.app.domain.coordinates.DatumTransformDef
import com.lanmevan.app.domain.coordinates.Ellipsoid
import com.lanmevan.app.domain.coordinates.Helmert
import com.lanmevan.app.domain.coordinates.HorizontalAdjustment
import com.lanmevan.app.domain.coordinates.ProjectionDef
import com.lanmevan.app.domain.coordinates.RotationConvention
import com.lanmevan.app.domain.coordinates.TransformDirection
import com.lanmevan.app.domain.coordinates.VerticalAdjustment

/** CoordinateSystemEntity -> pure CoordinateSystemDef. Robust to unknown enum names. */
internal fun CoordinateSystemEntity.toDef(): CoordinateSystemDef {
    val ell = Ellipsoid(ellipsoidName, semiMajorM, invFlattening)
    // Only the exact string "UTM" selects Utm, so "TM" and any unknown value both read as
    // TransverseMercator, and a UTM row's central meridian, scale and false origin columns are not
    // read.
    val projection: ProjectionDef = if (projectionType == "UTM") {
        ProjectionDef.Utm(utmZone, utmNorth, averageLatitudeDeg, projectionHeightM)
    } else {
        ProjectionDef.TransverseMercator(
            centralMeridianDeg, originLatitudeDeg, scaleFactor,
            falseEasting, falseNorthing, averageLatitudeDeg, projectionHeightM,
        )
    }
    // valueOf throws on an unknown or renamed name, and runCatching turns that into the default,
    // so a stored "FOO" reads as WGS84_TO_LOCAL instead of failing the load.
    val dir = runCatching { TransformDirection.valueOf(datumDirection) }
        .getOrDefault(TransformDirection.WGS84_TO_LOCAL)
    // Parsed for every row but used only by the SEVEN branch.
    val conv = runCatching { RotationConvention.valueOf(rotationConvention) }
        .getOrDefault(RotationConvention.POSITION_VECTOR)
    // Any tag other than "THREE" or "SEVEN" gives None, and the stored tx/ty/tz values are then
    // ignored.
    val datum: DatumTransformDef = when (datumType) {
        "THREE" -> DatumTransformDef.ThreeParameter(txM, tyM, tzM, dir)
        "SEVEN" -> DatumTransformDef.SevenParameter(
            Helmert(txM, tyM, tzM, rxArcSec, ryArcSec, rzArcSec, scalePpm, conv), dir,
        )
        else -> DatumTransformDef.None
    }
    val horizontal: HorizontalAdjustment = if (hAdjType == "TRANSLATION") {
        HorizontalAdjustment.Translation(hAdjEasting, hAdjNorthing)
    } else HorizontalAdjustment.None
    val vertical: VerticalAdjustment = if (vAdjType == "CONSTANT") {
        VerticalAdjustment.ConstantOffset(vAdjDz)
    } else VerticalAdjustment.None

    return CoordinateSystemDef(
        id = id,
        name = name,
        version = version,
        ellipsoid = ell,
        projection = projection,
        datum = datum,
        horizontal = horizontal,
        vertical = vertical,
    )
}

/**
 * CoordinateSystemDef -> CoordinateSystemEntity, with createdAt/updatedAt supplied by
 * the caller.
 */
internal fun CoordinateSystemDef.toEntity(createdAt: Long, updatedAt: Long): CoordinateSystemEntity {
    // Utm is widened to its TransverseMercator form so that UTM rows also get central meridian,
    // scale and false origin columns.
    val tm: ProjectionDef.TransverseMercator = when (val p = projection) {
        is ProjectionDef.TransverseMercator -> p
        is ProjectionDef.Utm -> p.asTransverseMercator()
    }
    // Average latitude and projection height are read from the original variant, not from tm,
    // because each variant carries its own copy.
    val avgLat: Double
    val projHeight: Double
    when (val p = projection) {
        is ProjectionDef.TransverseMercator -> { avgLat = p.averageLatitudeDeg; projHeight = p.projectionHeightM }
        is ProjectionDef.Utm -> { avgLat = p.averageLatitudeDeg; projHeight = p.projectionHeightM }
    }
    val isUtm = projection is ProjectionDef.Utm
    // Non-UTM rows get utmZone 31 and utmNorth true; toDef ignores both because projectionType is
    // then "TM".
    var e = CoordinateSystemEntity(
        id = id,
        name = name,
        version = version,
        ellipsoidName = ellipsoid.name,
        semiMajorM = ellipsoid.a,
        invFlattening = ellipsoid.invF,
        projectionType = if (isUtm) "UTM" else "TM",
        utmZone = if (projection is ProjectionDef.Utm) projection.zone else 31,
        utmNorth = if (projection is ProjectionDef.Utm) projection.north else true,
        centralMeridianDeg = tm.centralMeridianDeg,
        originLatitudeDeg = tm.originLatitudeDeg,
        scaleFactor = tm.scaleFactor,
        falseEasting = tm.falseEasting,
        falseNorthing = tm.falseNorthing,
        averageLatitudeDeg = avgLat,
        projectionHeightM = projHeight,
        createdAt = createdAt,
        updatedAt = updatedAt,
    )
    // A None datum adds no datum arguments, so those columns keep the constructor's defaults and
    // toDef reads them back as None.
    when (val d = datum) {
        DatumTransformDef.None -> Unit
        is DatumTransformDef.ThreeParameter -> {
            // direction.name is the same string toDef passes to valueOf, so the direction survives
            // a round trip.
            e = e.copy(datumType = "THREE", datumDirection = d.direction.name, txM = d.txM, tyM = d.tyM, tzM = d.tzM)
        }
        is DatumTransformDef.SevenParameter -> {
            e = e.copy(
                datumType = "SEVEN", datumDirection = d.direction.name,
                txM = d.helmert.txM, tyM = d.helmert.tyM, tzM = d.helmert.tzM,
                rxArcSec = d.helmert.rxArcSec, ryArcSec = d.helmert.ryArcSec, rzArcSec = d.helmert.rzArcSec,
                scalePpm = d.helmert.scalePpm, rotationConvention = d.helmert.convention.name,
            )
        }
    }
    // Only a Translation writes the "TRANSLATION" tag that toDef matches; a None horizontal
    // adjustment leaves the adjustment columns as built above.
    when (val h = horizontal) {
        HorizontalAdjustment.None -> Unit
        is HorizontalAdjustment.Translation -> e = e.copy(
            hAdjType = "TRANSLATION", hAdjEasting = h.dEasting, hAdjNorthing = h.dNorthing,
        )
    }
    // The vertical offset follows the same pattern, with the "CONSTANT" tag marking a
    // ConstantOffset.
    when (val v = vertical) {
        VerticalAdjustment.None -> Unit
        is VerticalAdjustment.ConstantOffset -> e = e.copy(vAdjType = "CONSTANT", vAdjDz = v.dz)
    }
    return e
}

/** True when two defs describe the same geometric transform (ignore identity/version). */
internal fun CoordinateSystemDef.sameGeometryAs(o: CoordinateSystemDef): Boolean =
    ellipsoid == o.ellipsoid && projection == o.projection && datum == o.datum &&
        horizontal == o.horizontal && vertical == o.vertical
