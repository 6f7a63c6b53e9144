package com.lanmevan.app.domain.plan

import java.io.ByteArrayOutputStream
import java.util.Locale
import kotlin.math.cos
import kotlin.math.sin

/**
 * Writes a [SurveyPlanLayout] as a one-page PDF 1.4 file: the page is the layout's paper size, every
 * shape is drawn as vector graphics, and text uses the standard Type1 fonts Helvetica and
 * Helvetica-Bold (WinAnsiEncoding), so no font is embedded. Layout millimetres (origin top-left, y
 * down) become PDF points (origin bottom-left, y up).
 */
object PlanPdfWriter {

    /** PDF points per millimetre. */
    private const val PT_PER_MM = 72.0 / 25.4

    /** Baseline offset below a text's vertical centre, as a fraction of the font size. */
    private const val CENTRE_TO_BASELINE = 0.35

    /** Dash pattern of dashed lines: 1.5 mm on, 1.0 mm off. */
    private const val DASH_ON_MM = 1.5
    private const val DASH_OFF_MM = 1.0

    /** Outline width of polygons, which carry no width of their own. */
    private const val POLYGON_WIDTH_MM = 0.25

    /**
     * Advance width of [text] in ems (multiples of the font size) in Helvetica, or Helvetica-Bold
     * when [bold], from the standard font metrics; characters outside ASCII count as 0.556 em.
     */
    fun textWidth(text: String, bold: Boolean): Double {
        val table = if (bold) BOLD_WIDTHS else REGULAR_WIDTHS
        var units = 0
        for (ch in text) {
            units += when (ch.code) {
                in 32..126 -> table[ch.code - 32]
                0xB0 -> 400 // degree sign
                else -> 556
            }
        }
        return units / 1000.0
    }

    /** The complete PDF file, titled [title] in its document information. */
    fun write(layout: SurveyPlanLayout, title: String): ByteArray {
        val pageW = layout.pageWidthMm * PT_PER_MM
        val pageH = layout.pageHeightMm * PT_PER_MM
        val content = contentStream(layout, pageH)

        val out = ByteArrayOutputStream()
        val offsets = ArrayList<Int>()
        fun ascii(s: String) = out.write(s.toByteArray(Charsets.ISO_8859_1))
        fun obj(body: ByteArray) {
            offsets += out.size()
            ascii("${offsets.size} 0 obj\n")
            out.write(body)
            ascii("\nendobj\n")
        }
        fun obj(body: String) = obj(body.toByteArray(Charsets.ISO_8859_1))

        ascii("%PDF-1.4\n")
        // A comment of bytes above 127 marks the file as binary for transfer tools.
        out.write(byteArrayOf('%'.code.toByte(), 0xE2.toByte(), 0xE3.toByte(), 0xCF.toByte(), 0xD3.toByte(), '\n'.code.toByte()))
        obj("<< /Type /Catalog /Pages 2 0 R >>")
        obj("<< /Type /Pages /Kids [3 0 R] /Count 1 >>")
        obj(
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 ${num(pageW)} ${num(pageH)}] " +
                "/Resources << /Font << /F1 5 0 R /F2 6 0 R >> >> /Contents 4 0 R >>",
        )
        obj(
            "<< /Length ${content.size} >>\nstream\n".toByteArray(Charsets.ISO_8859_1) +
                content + "\nendstream".toByteArray(Charsets.ISO_8859_1),
        )
        obj("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>")
        obj("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica-Bold /Encoding /WinAnsiEncoding >>")
        obj("<< /Title ${textString(title)} /Producer (LanmeVan survey plan) >>")

        val xref = out.size()
        val table = StringBuilder("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { table.append(String.format(Locale.US, "%010d 00000 n \n", it)) }
        table.append("trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R /Info 7 0 R >>\n")
        table.append("startxref\n$xref\n%%EOF\n")
        ascii(table.toString())
        return out.toByteArray()
    }

    /** The page's drawing operators. */
    private fun contentStream(layout: SurveyPlanLayout, pageH: Double): ByteArray {
        val s = StringBuilder()
        fun x(mm: Double) = num(mm * PT_PER_MM)
        fun y(mm: Double) = num(pageH - mm * PT_PER_MM)
        fun len(mm: Double) = num(mm * PT_PER_MM)

        // White paper under everything.
        s.append(colour(PlanColors.PAPER, "rg")).append("0 0 ${len(layout.pageWidthMm)} ${len(layout.pageHeightMm)} re f\n")
        s.append("1 J 1 j\n")
        for (shape in layout.shapes) {
            s.append(colour(shape.color, "RG")).append(colour(shape.color, "rg"))
            when (shape) {
                is PlanShape.Line -> {
                    s.append("${len(shape.widthMm)} w ")
                    s.append(if (shape.dashed) "[${len(DASH_ON_MM)} ${len(DASH_OFF_MM)}] 0 d " else "[] 0 d ")
                    s.append("${x(shape.x1)} ${y(shape.y1)} m ${x(shape.x2)} ${y(shape.y2)} l S\n")
                }
                is PlanShape.Rect -> {
                    s.append("${len(shape.widthMm)} w [] 0 d ")
                    s.append("${x(shape.x)} ${y(shape.y + shape.h)} ${len(shape.w)} ${len(shape.h)} re S\n")
                }
                is PlanShape.Circle -> {
                    s.append("${len(shape.widthMm)} w [] 0 d ")
                    // Four Bézier quarter arcs; 0.5523 places the control points of a circle.
                    val k = 0.5523 * shape.r
                    val cx = shape.cx
                    val cy = shape.cy
                    val r = shape.r
                    s.append("${x(cx + r)} ${y(cy)} m ")
                    s.append("${x(cx + r)} ${y(cy + k)} ${x(cx + k)} ${y(cy + r)} ${x(cx)} ${y(cy + r)} c ")
                    s.append("${x(cx - k)} ${y(cy + r)} ${x(cx - r)} ${y(cy + k)} ${x(cx - r)} ${y(cy)} c ")
                    s.append("${x(cx - r)} ${y(cy - k)} ${x(cx - k)} ${y(cy - r)} ${x(cx)} ${y(cy - r)} c ")
                    s.append("${x(cx + k)} ${y(cy - r)} ${x(cx + r)} ${y(cy - k)} ${x(cx + r)} ${y(cy)} c ")
                    s.append(if (shape.filled) "f\n" else "S\n")
                }
                is PlanShape.Polygon -> {
                    if (shape.xy.isEmpty()) continue
                    s.append("${len(POLYGON_WIDTH_MM)} w [] 0 d ")
                    shape.xy.forEachIndexed { i, (px, py) ->
                        s.append("${x(px)} ${y(py)} ").append(if (i == 0) "m " else "l ")
                    }
                    s.append(if (shape.filled) "h f\n" else "h S\n")
                }
                is PlanShape.Text -> {
                    if (shape.text.isEmpty()) continue
                    val size = shape.sizeMm * PT_PER_MM
                    val width = textWidth(shape.text, shape.bold) * size
                    val shift = when (shape.anchor) {
                        PlanShape.Anchor.START -> 0.0
                        PlanShape.Anchor.CENTER -> -width / 2
                        PlanShape.Anchor.END -> -width
                    }
                    // Layout rotation turns clockwise on the y-down page, which is a negative
                    // angle once y points up.
                    val a = Math.toRadians(shape.rotationDeg)
                    val c = cos(a)
                    val sn = sin(a)
                    s.append("BT /${if (shape.bold) "F2" else "F1"} ${num(size)} Tf ")
                    s.append("${num(c)} ${num(-sn)} ${num(sn)} ${num(c)} ${x(shape.x)} ${y(shape.y)} Tm ")
                    s.append("${num(shift)} ${num(-CENTRE_TO_BASELINE * size)} Td ")
                    s.append(literal(shape.text)).append(" Tj ET\n")
                }
            }
        }
        return s.toString().toByteArray(Charsets.ISO_8859_1)
    }

    /** "r g b rg" (fill) or "RG" (stroke) for a packed ARGB colour. */
    private fun colour(argb: Int, op: String): String {
        val r = (argb shr 16 and 0xFF) / 255.0
        val g = (argb shr 8 and 0xFF) / 255.0
        val b = (argb and 0xFF) / 255.0
        return "${num(r)} ${num(g)} ${num(b)} $op "
    }

    /** A number with at most three decimals and no exponent. */
    private fun num(v: Double): String {
        val t = String.format(Locale.US, "%.3f", if (v.isFinite()) v else 0.0).trimEnd('0').trimEnd('.')
        return if (t == "-0") "0" else t
    }

    /** A literal string in WinAnsiEncoding; characters it lacks print as "?". */
    private fun literal(text: String): String {
        val s = StringBuilder("(")
        for (ch in text) {
            val code = winAnsi(ch)
            when (code) {
                '('.code, ')'.code, '\\'.code -> s.append('\\').append(code.toChar())
                in 32..126 -> s.append(code.toChar())
                // Octal escapes keep the stream plain ASCII.
                else -> s.append('\\').append(String.format(Locale.US, "%03o", code))
            }
        }
        return s.append(')').toString()
    }

    private fun winAnsi(ch: Char): Int = when {
        ch.code in 32..126 || ch.code in 0xA0..0xFF -> ch.code
        else -> WIN_ANSI_EXTRA[ch] ?: when (ch) {
            '\u2032' -> '\''.code
            '\u2033' -> '"'.code
            else -> '?'.code
        }
    }

    /** Document-information text: plain ASCII as a literal, anything else as UTF-16BE hex. */
    private fun textString(text: String): String {
        if (text.all { it.code in 32..126 }) return literal(text)
        val hex = StringBuilder("<FEFF")
        text.forEach { hex.append(String.format(Locale.US, "%04X", it.code)) }
        return hex.append('>').toString()
    }

    /** WinAnsiEncoding's codes 128-159. */
    private val WIN_ANSI_EXTRA = mapOf(
        '\u20AC' to 0x80, '\u201A' to 0x82, '\u0192' to 0x83, '\u201E' to 0x84, '\u2026' to 0x85,
        '\u2020' to 0x86, '\u2021' to 0x87, '\u02C6' to 0x88, '\u2030' to 0x89, '\u0160' to 0x8A,
        '\u2039' to 0x8B, '\u0152' to 0x8C, '\u017D' to 0x8E, '\u2018' to 0x91, '\u2019' to 0x92,
        '\u201C' to 0x93, '\u201D' to 0x94, '\u2022' to 0x95, '\u2013' to 0x96, '\u2014' to 0x97,
        '\u02DC' to 0x98, '\u2122' to 0x99, '\u0161' to 0x9A, '\u203A' to 0x9B, '\u0153' to 0x9C,
        '\u017E' to 0x9E, '\u0178' to 0x9F,
    )

    /** Helvetica advance widths (1/1000 em) for ASCII 32-126 under WinAnsiEncoding. */
    private val REGULAR_WIDTHS = intArrayOf(
        278, 278, 355, 556, 556, 889, 667, 191, 333, 333, 389, 584, 278, 333, 278, 278,
        556, 556, 556, 556, 556, 556, 556, 556, 556, 556, 278, 278, 584, 584, 584, 556,
        1015, 667, 667, 722, 722, 667, 611, 778, 722, 278, 500, 667, 556, 833, 722, 778,
        667, 778, 722, 667, 611, 722, 667, 944, 667, 667, 611, 278, 278, 278, 469, 556,
        333, 556, 556, 500, 556, 556, 278, 556, 556, 222, 222, 500, 222, 833, 556, 556,
        556, 556, 333, 500, 278, 556, 500, 722, 500, 500, 500, 334, 260, 334, 584,
    )

    /** Helvetica-Bold advance widths (1/1000 em) for ASCII 32-126 under WinAnsiEncoding. */
    private val BOLD_WIDTHS = intArrayOf(
        278, 333, 474, 556, 556, 889, 722, 238, 333, 333, 389, 584, 278, 333, 278, 278,
        556, 556, 556, 556, 556, 556, 556, 556, 556, 556, 333, 333, 584, 584, 584, 611,
        975, 722, 722, 722, 722, 667, 611, 778, 722, 278, 556, 722, 611, 833, 722, 778,
        667, 778, 722, 667, 611, 722, 667, 944, 667, 667, 611, 333, 278, 333, 584, 556,
        333, 556, 611, 556, 611, 556, 333, 611, 611, 278, 278, 556, 278, 889, 611, 611,
        611, 611, 389, 556, 333, 611, 556, 778, 556, 556, 500, 389, 280, 389, 584,
    )
}
