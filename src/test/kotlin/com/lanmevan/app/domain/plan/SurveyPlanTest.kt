/*
 * Lays out a 40 m by 30 m parcel with SurveyPlanLayoutEngine and checks legs, bearings, area,
 * scale choice and page geometry. It then writes the layout with PlanPdfWriter and checks the
 * PDF's byte structure: header, trailer, xref offsets and stream length. The other tests cover a
 * manual scale that overflows the page, open and degenerate point lists, and landscape
 * orientation.
 */
package com.lanmevan.app.domain.plan

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SurveyPlanTest {
    /** A 40 m x 30 m parcel, anticlockwise from the south-west corner. */
    private val parcel = listOf(
        PlanPoint("A", 500_000.0, 700_000.0),
        PlanPoint("B", 500_040.0, 700_000.0),
        PlanPoint("C", 500_040.0, 700_030.0),
        PlanPoint("D", 500_000.0, 700_030.0),
    )

    @Test
    fun fourPointParcelLaysOutToScaleAndWritesAValidPdf() {
        val spec = PlanSpec(client = "Ann Example", showCoordinateTable = true, frontageLeg = 0, roadName = "Main St")
        val layout = SurveyPlanLayoutEngine.layout(spec, parcel)
        assertNull(layout.error)
        assertNotNull(layout.svgText)
        // Legs follow the input order, and closing the boundary adds D to A.
        assertEquals(listOf("A" to "B", "B" to "C", "C" to "D", "D" to "A"), layout.legs.map { it.from to it.to })
        // Legs run east, north, west and south, giving 90, 0, 270 and 180.
        assertEquals(listOf(90.0, 0.0, 270.0, 180.0), layout.legs.map { it.azimuthDeg })
        assertEquals(1200.0, layout.area!!.areaM2, 1e-9)
        assertTrue(layout.fits)
        assertNull(layout.suggestedScale)
        // In automatic mode the recommended scale is used; since it fits, no other scale is
        // suggested.
        assertEquals(layout.recommendedScale, layout.scaleDenominator)
        // Millimetres of paper per ground metre; for example 1:500 gives 2 mm.
        assertEquals(1000.0 / layout.scaleDenominator, layout.mmPerMetre, 1e-12)
        // B lies 40 m east of A on the page, at the same height.
        val a = layout.pointPositions.getValue("A")
        val b = layout.pointPositions.getValue("B")
        // Page x grows eastward, and points with the same northing share a page height.
        assertEquals(40.0 * layout.mmPerMetre, b.first - a.first, 1e-9)
        assertEquals(a.second, b.second, 1e-9)
        val texts = layout.shapes.filterIsInstance<PlanShape.Text>().map { it.text }
        assertTrue(texts.containsAll(listOf("AREA = 1200.000 SQ. MTS.", "SCALE 1 : ${layout.scaleDenominator}", "90° 00'", "40.00m")))

        // The title contains a non-ASCII dash, which the writer must encode.
        val pdf = PlanPdfWriter.write(layout, "Plan – Ann")
        // ISO-8859-1 maps each byte to one char, so string indices equal the byte offsets used by
        // xref and /Length.
        val text = String(pdf, Charsets.ISO_8859_1)
        assertTrue(text.startsWith("%PDF-1.4\n"))
        assertTrue(text.endsWith("%%EOF\n"))
        // Every xref entry points at the start of its object, and startxref at the table.
        val startXref = Regex("startxref\n(\\d+)\n").find(text)!!.groupValues[1].toInt()
        // Eight entries: the free object 0 plus the seven objects.
        assertTrue(text.startsWith("xref\n0 8\n", startXref))
        // In-use entries carry 10-digit byte offsets.
        val offsets = Regex("(\\d{10}) 00000 n \n").findAll(text.substring(startXref)).map { it.groupValues[1].toInt() }.toList()
        assertEquals(7, offsets.size)
        // Entry i must point at the text "i+1 0 obj".
        offsets.forEachIndexed { i, off -> assertTrue(text.startsWith("${i + 1} 0 obj\n", off)) }
        val length = Regex("/Length (\\d+) >>\nstream\n").find(text)!!
        // Counting /Length bytes from just after "stream\n" must land exactly on "\nendstream".
        assertTrue(text.startsWith("\nendstream", length.range.last + 1 + length.groupValues[1].toInt()))
        assertTrue(text.contains("/BaseFont /Helvetica-Bold"))
        // The degree sign is written as the octal escape \260, its single Latin-1 byte.
        assertTrue(text.contains("(90\\260 00') Tj"))
    }

    @Test
    fun manualScaleThatOverflowsWarnsAndSuggestsTheFittingScale() {
        // At 1:100 the 40 m side alone needs 400 mm of paper.
        val layout = SurveyPlanLayoutEngine.layout(PlanSpec(scaleMode = ScaleMode.MANUAL, manualScale = 100), parcel)
        assertEquals(100, layout.scaleDenominator)
        assertFalse(layout.fits)
        assertEquals(layout.recommendedScale, layout.suggestedScale)
        assertTrue(layout.recommendedScale > 100)
        // The one warning names the scale that would fit.
        assertTrue(layout.warnings.single().contains("1:${layout.recommendedScale}"))

        // Two points with an open boundary give one leg and no area.
        val open = SurveyPlanLayoutEngine.layout(PlanSpec(closeBoundary = false), parcel.take(2))
        assertEquals(1, open.legs.size)
        assertNull(open.area)
        // A single point cannot be laid out, so an error is returned and no SVG is produced.
        val none = SurveyPlanLayoutEngine.layout(PlanSpec(), parcel.take(1))
        assertNull(none.svgText)
        assertNotNull(none.error)
    }

    @Test
    fun landscapePutsTheLongSideAcross() {
        // A3 landscape puts the 420 mm side across.
        val layout = SurveyPlanLayoutEngine.layout(PlanSpec(paper = PaperSize.A3, orientation = PageOrientation.LANDSCAPE), parcel)
        assertEquals(420.0, layout.pageWidthMm, 0.0)
        assertEquals(297.0, layout.pageHeightMm, 0.0)
    }
}
