/*
 * Feeds hand-written ASCII DXF text to DxfReader.read and checks the CadDrawing it returns. The
 * text is alternating group-code and value lines joined with CRLF and encoded as ISO-8859-1. The
 * checks cover header units, entity order, block contents expanded through INSERT with scale and
 * mirroring applied, arc and bulge bounds, MTEXT formatting codes removed, and refusal of binary
 * files. Expanded block entities appear before the INSERT node that produced them.
 */
package com.lanmevan.app.domain.cad

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DxfReaderTest {

    /**
     * The header's $INSUNITS value 6 under group 70 is read as METERS, as the first assertion
     * checks.
     */
    private val dxf = listOf(
        "0", "SECTION", "2", "HEADER", "9", "\$INSUNITS", "70", "6", "0", "ENDSEC",
        "0", "SECTION", "2", "BLOCKS",
        "0", "BLOCK", "2", "MARK", "10", "0", "20", "0",
        "0", "LINE", "8", "0", "10", "-1", "20", "0", "11", "1", "21", "0",
        "0", "ENDBLK", "0", "ENDSEC",
        "0", "SECTION", "2", "ENTITIES",
        "0", "LINE", "8", "ROADS", "10", "0", "20", "0", "11", "10", "21", "0",
        // Bulge 1 on the first vertex: a semicircle from (0,0) to (10,0), swept counter-clockwise.
        "0", "LWPOLYLINE", "8", "PARCEL", "90", "2", "70", "0", "10", "0", "20", "0", "42", "1", "10", "10", "20", "0",
        "0", "INSERT", "8", "SYMBOLS", "2", "MARK", "10", "20", "20", "5", "41", "2",
        "0", "ENDSEC", "0", "EOF",
    ).joinToString("\r\n")

    @Test
    fun asciiDxfReadsLineBulgedPolylineAndInsertedBlock() {
        val result = DxfReader.read(dxf.byteInputStream(Charsets.ISO_8859_1), "site.dxf")
        // The cast makes the test fail at once if read returned a Failed result.
        val drawing = (result as CadOpenResult.Ok).drawing
        assertEquals(CadUnits.METERS, drawing.fileUnits)
        assertEquals(
            listOf(CadEntityType.LINE, CadEntityType.LWPOLYLINE, CadEntityType.LINE, CadEntityType.INSERT),
            drawing.entities.map { it.type },
        )
        // A bulge of 1 from (0,0) to (10,0) counter-clockwise is a half circle centred at (5,0)
        // with radius 5 that passes through (5,-5). So the bounds follow the arc down to -5 rather
        // than the flat chord, while only the two vertices are stored.
        val arc = drawing.entities[1]
        assertEquals(-5.0, arc.bounds.minY, 1e-9)
        assertEquals(0.0, arc.bounds.maxY, 1e-9)
        assertEquals(2, (arc.detail as CadDetail.Polyline).vertices.size)
        // The block line (-1,0)-(1,0) is scaled by 2 in X and moved to the insertion point (20,5).
        val blockLine = drawing.entities[2]
        // Expanded entities carry the name of the block they came from.
        assertEquals("MARK", blockLine.fromBlock)
        // Worked numbers: (-1,0) becomes (-2,0) after X scale 2, then (18,5) after adding (20,5);
        // (1,0) becomes (22,5).
        assertEquals(CadDetail.Line(CadPoint(18.0, 5.0), CadPoint(22.0, 5.0)), blockLine.detail)
        // The INSERT itself is kept as a single node at its insertion point.
        assertEquals(CadPoint(20.0, 5.0), (drawing.entities[3].detail as CadDetail.Node).position)
        // Extent: minX 0 from the ROADS line, minY -5 from the arc, maxX 22 from the expanded
        // line, maxY 5 from the insertion point.
        assertEquals(CadBounds(0.0, -5.0, 22.0, 5.0), drawing.extent)
        // Sorted, not in order of appearance (the block's layer 0 appears first, then ROADS, then
        // PARCEL).
        assertEquals(listOf("0", "PARCEL", "ROADS", "SYMBOLS"), drawing.layerNames)
    }

    @Test
    fun mirroredInsertReflectsArcsAndBulgesAndUnderlinedMtextKeepsItsText() {
        val mirrored = listOf(
            "0", "SECTION", "2", "BLOCKS",
            "0", "BLOCK", "2", "CURVES", "10", "0", "20", "0",
            // A quarter arc in the first quadrant, and a semicircle bowing below (0,0)-(2,0).
            "0", "ARC", "8", "0", "10", "0", "20", "0", "40", "1", "50", "0", "51", "90",
            "0", "LWPOLYLINE", "8", "0", "90", "2", "70", "0", "10", "0", "20", "0", "42", "1", "10", "2", "20", "0",
            "0", "ENDBLK", "0", "ENDSEC",
            "0", "SECTION", "2", "ENTITIES",
            "0", "INSERT", "8", "0", "2", "CURVES", "10", "0", "20", "0", "41", "-1",
            "0", "MTEXT", "8", "0", "10", "0", "20", "0", "40", "1", "1", "\\Lunderlined\\l text",
            "0", "ENDSEC", "0", "EOF",
        ).joinToString("\r\n")
        // The insert has X scale -1, so each entity in the block is mirrored about the Y axis.
        val drawing = (DxfReader.read(mirrored.byteInputStream(Charsets.ISO_8859_1), "m.dxf") as CadOpenResult.Ok).drawing
        // Mirrored in X, the arc lies in the second quadrant and the semicircle still bows below.
        val arc = drawing.entities[0].bounds
        // The radius 1 arc from 0° to 90° spans x 0..1 and y 0..1, and mirroring moves it to x
        // -1..0. Rounding to six decimals absorbs sine and cosine error.
        assertEquals(listOf(-1.0, 0.0, 0.0, 1.0), listOf(arc.minX, arc.minY, arc.maxX, arc.maxY).map { Math.round(it * 1e6) / 1e6 })
        // Mirrored, the chord runs from (0,0) to (-2,0). Keeping the bulge sign there would bow
        // the arc up to y 1, so minY -1 shows the reader reverses the bulge under a negative X
        // scale.
        assertEquals(-1.0, drawing.entities[1].bounds.minY, 1e-9)
        assertEquals(0.0, drawing.entities[1].bounds.maxY, 1e-9)
        // The \L and \l underline codes are removed and the words between them are kept.
        assertEquals("underlined text", (drawing.entities.single { it.type == CadEntityType.MTEXT }.detail as CadDetail.Label).content)
    }

    @Test
    fun binaryDxfIsRefused() {
        // The binary DXF sentinel followed by zero padding, with no ASCII group codes after it.
        val bytes = "AutoCAD Binary DXF\r\n\u001a\u0000".toByteArray(Charsets.ISO_8859_1) + ByteArray(32)
        val result = DxfReader.read(bytes.inputStream(), "site.dxf")
        assertTrue((result as CadOpenResult.Failed).reason.contains("binary DXF"))
    }
}
