package com.lanmevan.app.domain.cad

import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/**
 * Reader for ASCII DXF (AutoCAD exchange format).
 *
 * <p>It tolerates malformed input (corrupt entities, unbalanced sections,
 * non-numeric group codes, non-finite geometry). DWG is never parsed — it gets a
 * clear refusal pointing the user to an ASCII DXF export.
 *
 * <h3>Reliability contract</h3>
 * <ul>
 *   <li>**Recoverable defects are counted.** They are recorded into
 *       [CadDiagnostics] and parsing continues; unreadable or empty input yields
 *       [CadOpenResult.Failed].</li>
 *   <li>**Bounded** by [Limits]: byte size, line count, entity count and INSERT
 *       nesting depth.</li>
 *   <li>**Numerically hardened**: non-finite coordinates, non-positive radii and
 *       zero scales never reach the renderer.</li>
 * </ul>
 *
 * <h3>Out of scope, explicitly</h3>
 * Binary DXF is rejected. Elevation is kept in [CadPoint.z] but the drawing is
 * **projected to plan**; non-default extrusion directions are counted as
 * unsupported per entity rather than mis-projected.
 */
object DxfReader {

    /**
     * Safety ceilings that keep a pathological file from exhausting memory.
     */
    data class Limits(
        /** Hard cap on emitted entities. */
        val maxEntities: Int = 300_000,
        /** Hard cap on the line count read from the stream (corruption guard). */
        val maxLines: Int = 20_000_000,
        /** Maximum INSERT-in-INSERT expansion depth (cycle guard). */
        val maxBlockDepth: Int = 8,
        /** Segments used to approximate a full circle when tessellating bulge arcs. */
        val arcSegments: Int = 72,
        /**
         * Maximum drawing size in BYTES (default 32 MB). Unlike [maxLines] — which
         * bounds the *line count* — this bounds the actual size, so a file with a
         * few gigantic lines still can't exhaust memory. The input is wrapped to
         * enforce it while reading.
         */
        val maxBytes: Long = 32L * 1024 * 1024,
    )

    /**
     * Read a DXF [input] (decoded as ISO-8859-1) into a [CadDrawing]. [fileName]
     * is carried onto the result. Safe to call off the main thread.
     *
     * <p>Failures are turned into [CadOpenResult.Failed]:
     *
     * - **Memory exhaustion** (`OutOfMemoryError`) — the drawing expands to more
     *   than the device can hold.
     * - **Input failure** (`IOException`) — the stream broke mid-read or the byte
     *   ceiling was exceeded; reported as I/O, not as corruption.
     * - Any other exception is reported as an invalid or unsupported structure.
     */
    fun read(
        input: InputStream,
        fileName: String,
        limits: Limits = Limits(),
    ): CadOpenResult {
        // DWG is never parsed; refuse it and point at ASCII DXF export.
        if (fileName.endsWith(".dwg", ignoreCase = true)) {
            // Refusal is by file extension only; the contents are not inspected.
            return CadOpenResult.Failed(
                "DWG is not supported. Export an ASCII DXF from your CAD software.",
            )
        }
        return try {
        // Enforce the byte ceiling before any parsing: every read is counted.
        val bounded: InputStream = object : FilterInputStream(input) {
            var consumed = 0L
            fun check(n: Int): Int {
                // End of stream (-1) and zero-length reads add nothing.
                if (n > 0) consumed += n
                // The check runs after the read, so the call that passes the ceiling throws even
                // though its bytes were already copied. With the 32 MB default, the first byte
                // past 33,554,432 fails.
                if (consumed > limits.maxBytes) {
                    throw IOException(
                        "Drawing exceeds the ${limits.maxBytes / 1024 / 1024} MB safe import limit",
                    )
                }
                return n
            }
            override fun read(): Int = super.read().also { if (it >= 0) check(1) }
            override fun read(b: ByteArray, off: Int, len: Int): Int =
                check(input.read(b, off, len))
        }
        // Buffer the stream (if it isn't already) so mark/reset works for the
        // binary sniff below.
        val marked = if (bounded is BufferedInputStream) bounded
            else BufferedInputStream(bounded, 8192)
        // Sniff a binary DXF: it opens with the exact sentinel bytes. Compare the
        // first bytes against it, then rewind for the text parser.
        marked.mark(64)
        val head = ByteArray(BINARY_SENTINEL.size)
        // A short file may return fewer bytes; it is then treated as text.
        val got = marked.read(head)
        if (got == BINARY_SENTINEL.size && head.contentEquals(BINARY_SENTINEL)) {
            return CadOpenResult.Failed(
                "This is a binary DXF. Save it from your CAD software as an ASCII " +
                    "(plain text) DXF and open it again.",
            )
        }
        // Rewind so the parser also sees the bytes consumed by the sniff.
        marked.reset()
        // ISO-8859-1 decodes every byte 1:1 and never fails, so stray non-ASCII
        // bytes only affect text content, not the parse.
        val reader = BufferedReader(InputStreamReader(marked, Charsets.ISO_8859_1), 65_536)
        // Parsing runs inside the try, so memory and I/O failures during it are reported too.
        parse(reader, fileName, limits)
        } catch (e: OutOfMemoryError) {
            CadOpenResult.Failed(
                "The drawing is too large for this device to open.",
            )
        } catch (e: IOException) {
            // An I/O failure is not a structural DXF problem; say what happened.
            CadOpenResult.Failed("The file could not be read: ${e.message ?: "input error"}")
        } catch (e: Exception) {
            CadOpenResult.Failed("Unable to open drawing. Reason: invalid or unsupported DXF structure.")
        }
    }

    // ─── Parser ────────────────────────────────────────────────────────

    private fun parse(reader: BufferedReader, fileName: String, limits: Limits): CadOpenResult {
        val scanner = Scanner(reader, limits)

        val layers = LinkedHashMap<String, CadLayer>()
        val blocks = HashMap<String, MutableList<Record>>()
        val entityRecords = ArrayList<Record>(1024)
        var units = CadUnits.UNKNOWN
        var extMinX: Double? = null
        var extMinY: Double? = null
        var extMaxX: Double? = null
        var extMaxY: Double? = null
        var sawSection = false
        var entitiesTruncated = false

        // Prime the stream.
        if (!scanner.next()) {
            return CadOpenResult.Failed("The file is empty.")
        }

        while (true) {
            if (scanner.code == 0 && scanner.token.equals("EOF", ignoreCase = true)) break
            // Anything outside a SECTION start is skipped pair by pair until one appears.
            if (scanner.code != 0 || !scanner.token.equals("SECTION", ignoreCase = true)) {
                if (!scanner.next()) break
                continue
            }
            if (!scanner.next()) break
            // This is set for any SECTION, even a skipped one, so a file with only unknown
            // sections still passes the structure check.
            sawSection = true
            // The section name must be the group 2 pair right after SECTION; otherwise the section
            // is skipped as unknown.
            val name = if (scanner.code == 2) scanner.token.uppercase() else ""
            when (name) {
                "HEADER" -> {
                    // Read until ENDSEC, capturing only the variables we use.
                    var current = ""
                    while (scanner.next()) {
                        if (scanner.code == 0 && scanner.token.equals("ENDSEC", true)) break
                        if (scanner.code == 0 && scanner.token.equals("EOF", true)) break
                        when (scanner.code) {
                            // Group 9 names a header variable. The 10, 20 and 70 values that
                            // follow belong to it until the next group 9.
                            9 -> current = scanner.token.uppercase()
                            10 -> {
                                if (current == "\$EXTMIN") {
                                    extMinX = num(scanner.token)
                                } else if (current == "\$EXTMAX") {
                                    extMaxX = num(scanner.token)
                                }
                            }
                            20 -> {
                                if (current == "\$EXTMIN") {
                                    extMinY = num(scanner.token)
                                } else if (current == "\$EXTMAX") {
                                    extMaxY = num(scanner.token)
                                }
                            }
                            70 -> if (current == "\$INSUNITS") {
                                scanner.token.toIntOrNull()?.let { units = CadUnits.fromInsUnits(it) }
                            }
                        }
                    }
                }
                "TABLES" -> readTables(scanner, layers)
                "BLOCKS" -> readBlocks(scanner, blocks, limits)
                "ENTITIES" -> entitiesTruncated = readEntities(scanner, entityRecords, limits)
                else -> skipSection(scanner)
            }
            // Advance: the inner loops consume up to and including ENDSEC; pull
            // the next record for the outer loop.
            if (scanner.exhausted || !scanner.next()) break
        }

        if (!sawSection) {
            return CadOpenResult.Failed(
                "Unable to open drawing. Reason: invalid or unsupported DXF structure.",
            )
        }

        // Used only when all four coordinates were read and they form usable bounds; otherwise a
        // note says the extent was measured.
        val declaredExtent =
            if (extMinX != null && extMinY != null && extMaxX != null && extMaxY != null) {
                CadBounds(extMinX, extMinY, extMaxX, extMaxY)
                    .takeIf { it.isUsable }
            } else {
                null
            }

        // Materialise entities (INSERT expansion + emission), bounded by maxEntities.
        val builder = EntityBuilder(limits, blocks)
        builder.addAll(entityRecords, depth = 0, tx = Transform.IDENTITY, fromBlock = null)
        val truncated = entitiesTruncated || builder.truncated

        if (builder.entities.isEmpty()) {
            return CadOpenResult.Failed(
                if (entityRecords.isEmpty()) {
                    "The drawing contains no entities to display."
                } else {
                    "None of the entities in this drawing are of a type GEO3NEX can display yet."
                },
            )
        }

        // Finalise layers with counts + make sure every layer referenced by an
        // entity is registered (even if absent from the TABLES section).
        val counts = HashMap<String, Int>()
        for (e in builder.entities) counts[e.layer] = (counts[e.layer] ?: 0) + 1
        // Layers used by entities but missing from TABLES are added with CadLayer defaults.
        for (name in counts.keys) if (layers[name] == null) layers[name] = CadLayer(name)
        // Declared layers with no entities stay in the list with a count of 0. The order is
        // case-insensitive by name.
        val layerList = layers.values
            .map { it.copy(entityCount = counts[it.name] ?: 0) }
            .sortedBy { it.name.lowercase() }

        // Extent measured from the emitted geometry.
        val geometry = builder.entities.mapNotNull { e -> e.bounds.takeIf { it.isUsable } }
            .reduceOrNull { acc, b -> acc.union(b) }

        val notes = buildList {
            if (units == CadUnits.UNKNOWN) add("The file does not state its drawing units.")
            if (declaredExtent == null) add("The file does not state a drawing extent; it was measured from the geometry.")
            if (truncated) add("The drawing was larger than GEO3NEX can hold, so only the first ${limits.maxEntities} entities were read.")
        }
        // Malformed counts from the scanner (bad group codes) and from the builder (dropped
        // entities) are summed.
        val diagnostics = CadDiagnostics(
            builder.counts.toMap(),
            builder.unsupported.toMap(),
            builder.skipped,
            scanner.malformed + builder.malformed,
            builder.unresolvedBlocks.toList(),
            truncated,
            notes,
        )

        return CadOpenResult.Ok(
            CadDrawing(
                fileName,
                layerList,
                builder.entities,
                geometry,
                declaredExtent,
                units,
                diagnostics,
            ),
        )
    }

    /** Skip a whole section we don't interpret (e.g. CLASSES, OBJECTS). */
    private fun skipSection(s: Scanner) {
        // Consumes the ENDSEC or EOF pair, so the caller's next read starts after the section.
        while (s.next()) {
            if (s.code == 0 && (s.token.equals("ENDSEC", true) || s.token.equals("EOF", true))) return
        }
    }

    // ─── TABLES → layers ───────────────────────────────────────────────

    private fun readTables(s: Scanner, layers: LinkedHashMap<String, CadLayer>) {
        var current: Record? = null
        while (s.next()) {
            if (s.code == 0) {
                if (flushTable(current, layers)) current = null
                if (s.token.equals("ENDSEC", true) || s.token.equals("EOF", true)) return
                if (s.token.equals("LAYER", true)) current = Record("LAYER")
            } else {
                // Groups outside a LAYER record are dropped.
                current?.codes?.add(s.code to s.value)
            }
        }
    }

    /**
     * Registers a finished LAYER record. Returns false when the layer has no
     * name; the caller then keeps the record open.
     */
    private fun flushTable(r: Record?, layers: LinkedHashMap<String, CadLayer>): Boolean {
        if (r == null) return true
        if (r.type == "LAYER") {
            val name = r.text(2)?.trim()?.takeIf { it.isNotBlank() } ?: return false
            // DXF layers default to colour 7. A negative colour marks the layer as off, and its
            // magnitude is the colour index. Flag bit 1 is the frozen bit.
            val aci = r.int(62) ?: 7
            val flags = r.int(70) ?: 0
            layers[name] = CadLayer(
                name,
                abs(aci),
                aci < 0,
                (flags and 0x01) != 0,
            )
        }
        return true
    }

    // ─── BLOCKS → library ──────────────────────────────────────────────

    private fun readBlocks(
        s: Scanner,
        blocks: HashMap<String, MutableList<Record>>,
        limits: Limits,
    ) {
        var blockName: String? = null
        // Blocks hold entities too; reuse the same record framing.
        var inBlock: Record? = null
        var inEntity: Record? = null
        while (s.next()) {
            if (s.code == 0) {
                // Every group-0 boundary finishes the pending header or entity. A finished header
                // sets the block that following entities join.
                blockName = flushBlockHeader(inBlock, blockName, blocks)
                inBlock = null
                flushBlockEntity(inEntity, blockName, blocks)
                inEntity = null
                when (s.token.uppercase()) {
                    "ENDSEC", "EOF" -> return
                    "BLOCK" -> {
                        // The name stays cleared until the header is flushed at the next boundary,
                        // so entities cannot join the previous block.
                        blockName = null
                        inBlock = Record("BLOCK")
                    }
                    "ENDBLK" -> blockName = null
                    else -> if (blockName != null) inEntity = Record(s.token.uppercase())
                }
            } else {
                (inBlock ?: inEntity)?.codes?.add(s.code to s.value)
            }
        }
        // Flush pending records when the stream ends without ENDSEC.
        blockName = flushBlockHeader(inBlock, blockName, blocks)
        flushBlockEntity(inEntity, blockName, blocks)
    }

    private fun flushBlockHeader(
        r: Record?,
        current: String?,
        blocks: HashMap<String, MutableList<Record>>,
    ): String? {
        if (r == null) return current
        // A nameless block returns null, so its entities are dropped.
        val name = r.text(2)?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        // Block base point (group 10/20) becomes the insertion datum.
        val base = Record("__BASE__")
        // The base point is stored as a synthetic __BASE__ record; a missing coordinate defaults
        // to 0.
        base.codes.add(10 to (r.text(10) ?: "0"))
        base.codes.add(20 to (r.text(20) ?: "0"))
        // Repeated block names share one list. Each definition adds its own base record, and
        // INSERT uses the first.
        blocks.getOrPut(name) { ArrayList() }.add(base)
        return name
    }

    private fun flushBlockEntity(
        r: Record?,
        current: String?,
        blocks: HashMap<String, MutableList<Record>>,
    ) {
        if (r == null) return
        val name = current ?: return
        blocks.getOrPut(name) { ArrayList() }.add(r)
    }

    // ─── ENTITIES → records ────────────────────────────────────────────

    /** Collects entity records; returns true when the entity cap cut the section short. */
    private fun readEntities(s: Scanner, out: ArrayList<Record>, limits: Limits): Boolean {
        var current: Record? = null
        while (s.next()) {
            if (s.code == 0) {
                flushEntity(current, out)
                current = null
                if (s.token.equals("ENDSEC", true) || s.token.equals("EOF", true)) return false
                // The cap is checked before a record is started, so at most maxEntities records
                // are kept. The rest of the section is skipped and truncation is reported. This
                // counts records, not drawn entities.
                if (out.size >= limits.maxEntities) {
                    skipSection(s)
                    return true
                }
                current = Record(s.token.uppercase())
            } else {
                current?.codes?.add(s.code to s.value)
            }
        }
        flushEntity(current, out)
        return false
    }

    private fun flushEntity(r: Record?, out: ArrayList<Record>) {
        if (r != null) out.add(r)
    }

    // ─── Entity → CadEntity ────────────────────────────────────────────

    private class EntityBuilder(
        private val limits: Limits,
        private val blocks: Map<String, List<Record>>,
    ) {
        val entities = ArrayList<CadEntity>(1024)
        val counts = HashMap<String, Int>()
        val unsupported = HashMap<String, Int>()
        val unresolvedBlocks = LinkedHashSet<String>()
        var skipped = 0
        var malformed = 0
        var truncated = false

        fun addAll(records: List<Record>, depth: Int, tx: Transform, fromBlock: String?) {
            var i = 0
            while (i < records.size) {
                // Checked before each record, so nested expansion also stops as soon as the cap is
                // hit.
                if (entities.size >= limits.maxEntities) {
                    truncated = true
                    return
                }
                val r = records[i]
                when (r.type) {
                    "POLYLINE" -> {
                        // Consume VERTEX records until SEQEND and aggregate.
                        val verts = ArrayList<Record>()
                        // POLYLINE takes the VERTEX records that follow it and one optional
                        // SEQEND. VERTEX or SEQEND records found elsewhere fall through to the
                        // structural no-op.
                        i++
                        while (i < records.size && records[i].type == "VERTEX") {
                            verts.add(records[i]); i++
                        }
                        if (i < records.size && records[i].type == "SEQEND") i++
                        build(r, verts, depth, tx, fromBlock)
                    }
                    else -> build(r, emptyList(), depth, tx, fromBlock).also { i++ }
                }
            }
        }

        private fun count(type: String) {
            counts[type] = (counts[type] ?: 0) + 1
        }

        private fun build(r: Record, vertices: List<Record>, depth: Int, t: Transform, fromBlock: String?) {
            // A blank or missing layer falls back to layer 0.
            val layer = r.text(8)?.trim()?.takeIf { it.isNotBlank() } ?: "0"
            // 256 is the DXF ByLayer colour.
            val color = r.int(62) ?: 256  // ByLayer sentinel for absent

            // Non-default Arbitrary Axis → explicitly unsupported, never
            // mis-projected. 3-D polylines (flag 8) use world coordinates.
            if (r.type in OCS_TYPES && !(r.type == "POLYLINE" && ((r.int(70) ?: 0) and 8) != 0)) {
                val ex = r.text(210)?.let { num(it) ?: return skip() } ?: 0.0
                val ey = r.text(220)?.let { num(it) ?: return skip() } ?: 0.0
                val ez = r.text(230)?.let { num(it) ?: return skip() } ?: 1.0
                if (ex != 0.0 || ey != 0.0 || ez != 1.0) {
                    val k = "${r.type} (non-default OCS)"
                    unsupported[k] = (unsupported[k] ?: 0) + 1
                    return
                }
            }

            when (r.type) {
                "INSERT" -> {
                    val name = r.text(2)?.trim()?.takeIf { it.isNotBlank() } ?: return skip()
                    val ip = pointOf(r, 10, 20) ?: return skip()
                    val block = blocks[name] ?: run {
                        unresolvedBlocks.add(name); return skip()
                    }
                    // Checked after the lookup, so a missing block is reported by name at any
                    // depth. With the default of 8, inserts at depths 0 through 7 expand. A block
                    // that inserts itself stops there and is listed as nested too deeply.
                    if (depth >= limits.maxBlockDepth) {
                        unresolvedBlocks.add("$name (nested too deeply)"); return skip()
                    }
                    // A count that is present but not an integer drops the insert as malformed.
                    val cols = r.text(70)?.let { it.trim().toIntOrNull() ?: return skip() } ?: 1
                    val rows = r.text(71)?.let { it.trim().toIntOrNull() ?: return skip() } ?: 1
                    // Arrayed inserts are counted as unsupported, not as malformed.
                    if (cols != 1 || rows != 1) {
                        unsupported["INSERT array"] = (unsupported["INSERT array"] ?: 0) + 1
                        return
                    }
                    val sx = r.text(41)?.let { num(it) ?: return skip() } ?: 1.0
                    val sy = r.text(42)?.let { num(it) ?: return skip() } ?: 1.0
                    val rot = r.text(50)?.let { num(it) ?: return skip() } ?: 0.0
                    // A zero or non-finite scale drops the insert; a negative scale (mirroring)
                    // passes.
                    if (!sx.isFinite() || !sy.isFinite() || sx == 0.0 || sy == 0.0) return skip()
                    val baseRec = block.firstOrNull { it.type == "__BASE__" }
                    val bx = baseRec?.first(10)?.let { num(it) ?: return skip() } ?: 0.0
                    val by = baseRec?.first(20)?.let { num(it) ?: return skip() } ?: 0.0
                    val local = Transform.of(ip, sx, sy, rot)
                        .let { Transform(it.a, it.b, it.c, it.d, it.tx - it.a * bx - it.c * by, it.ty - it.b * bx - it.d * by) }
                    // The block's own transform is applied first, then the enclosing one, so
                    // nested inserts compose outward.
                    val world = local.then(t)
                    val body = block.filter { it.type != "__BASE__" }
                    // Block contents are expanded before the INSERT marker, so they receive lower
                    // ids.
                    addAll(body, depth + 1, world, name)
                    if (entities.size < limits.maxEntities) {
                        // The marker sits at the insertion point in the enclosing frame and is
                        // tagged with the inserted block's name.
                        emit(CadEntityType.INSERT, layer, color, emptyList(), CadDetail.Node(t.apply(ip)), name)
                    } else truncated = true
                }
                "ARC" -> {
                    val cp = pointOf(r, 10, 20) ?: return skip()
                    val rd = num(r.text(40)) ?: return skip()
                    if (rd <= 0 || !rd.isFinite()) return skip()
                    // Missing angles default to a full 0–360 sweep.
                    val sa = num(r.text(50)) ?: 0.0
                    val ea = num(r.text(51)) ?: 360.0
                    val cc = t.apply(cp)
                    // Radius uses the mean axis scale: scales 2 and 1 give 1.5 times the radius.
                    val rr = rd * t.scale
                    // Angles shift by the transform's rotation, and a mirroring transform reflects
                    // and swaps them; the path and the detail use the same values.
                    val a0 = if (t.mirrored) t.rotationDeg - ea else sa + t.rotationDeg
                    val a1 = if (t.mirrored) t.rotationDeg - sa else ea + t.rotationDeg
                    emit(
                        CadEntityType.ARC, layer, color,
                        listOf(arcPath(cc, rr, a0, a1)),
                        CadDetail.Arc(cc, rr, normaliseDeg(a0), normaliseDeg(a1)),
                        fromBlock,
                    )
                }
                "CIRCLE" -> {
                    val cp = pointOf(r, 10, 20) ?: return skip()
                    val rd = num(r.text(40)) ?: return skip()
                    if (rd <= 0 || !rd.isFinite()) return skip()
                    val cc = t.apply(cp)
                    val rr = rd * t.scale
                    emit(
                        CadEntityType.CIRCLE, layer, color,
                        listOf(arcPath(cc, rr, 0.0, 360.0)),
                        CadDetail.Circle(cc, rr),
                        fromBlock,
                    )
                }
                "LINE" -> {
                    val a = pointOf(r, 10, 20) ?: return skip()
                    val b = pointOf(r, 11, 21) ?: return skip()
                    val wa = t.apply(a); val wb = t.apply(b)
                    emit(
                        CadEntityType.LINE, layer, color,
                        listOf(doubleArrayOf(wa.x, wa.y, wb.x, wb.y)),
                        CadDetail.Line(wa, wb),
                        fromBlock,
                    )
                }
                "LWPOLYLINE" -> {
                    val xs = r.all(10).map { num(it) ?: return skip() }
                    val ys = r.all(20).map { num(it) ?: return skip() }
                    val n = minOf(xs.size, ys.size)
                    // Mismatched X and Y counts, or no vertices at all, drop the entity.
                    if (n < 1 || xs.size != ys.size) return skip()
                    val closed = ((r.int(70) ?: 0) and 0x01) != 0
                    val bulges = bulgesFor(r, n).map { if (t.mirrored) -it else it }
                    // Group 38 elevation applies to every vertex; hasElevation records whether it
                    // was present.
                    val z = num(r.text(38))
                    val pts = (0 until n).map { i -> t.apply(xs[i], ys[i]).copy(z = z ?: 0.0, hasElevation = z != null) }
                    emitPolyline(CadEntityType.LWPOLYLINE, layer, color, pts, bulges, closed, fromBlock)
                }
                "POLYLINE" -> {
                    // One unreadable vertex drops the whole polyline.
                    val pts = vertices.map { v -> t.apply(pointOf(v, 10, 20) ?: return skip()) }
                    if (pts.isEmpty()) return skip()
                    val closed = ((r.int(70) ?: 0) and 0x01) != 0
                    val bulges = vertices.map { v -> (num(v.text(42)) ?: 0.0).let { if (t.mirrored) -it else it } }
                    emitPolyline(CadEntityType.POLYLINE, layer, color, pts, bulges, closed, fromBlock)
                }
                "POINT" -> {
                    val p = pointOf(r, 10, 20) ?: return skip()
                    val wp = t.apply(p)
                    emit(CadEntityType.POINT, layer, color, emptyList(), CadDetail.Node(wp), fromBlock)
                }
                "TEXT" -> {
                    val p = pointOf(r, 10, 20) ?: return skip()
                    val raw = r.text(1).orEmpty()
                    val text = unescapeText(raw)
                    if (text.isBlank()) return skip()
                    // A missing height defaults to 1 before scaling.
                    val h = (num(r.text(40)) ?: 1.0) * t.scale
                    val ang = normaliseDeg((num(r.text(50)) ?: 0.0) + t.rotationDeg)
                    emit(
                        CadEntityType.TEXT, layer, color, emptyList(),
                        CadDetail.Label(text, t.apply(p), h, ang),
                        fromBlock,
                    )
                }
                "MTEXT" -> {
                    val p = pointOf(r, 10, 20) ?: return skip()
                    // Long MTEXT is split into group 3 chunks followed by a final group 1 chunk;
                    // they are joined in that order.
                    val text = unescapeText(r.all(3).joinToString("") + (r.text(1).orEmpty()))
                    if (text.isBlank()) return skip()
                    val h = (num(r.text(40)) ?: 1.0) * t.scale
                    val ang = normaliseDeg((num(r.text(50)) ?: 0.0) + t.rotationDeg)
                    emit(
                        CadEntityType.MTEXT, layer, color, emptyList(),
                        CadDetail.Label(text, t.apply(p), h, ang),
                        fromBlock,
                    )
                }
                "VERTEX", "SEQEND", "__BASE__", "ATTDEF", "ATTRIB" -> Unit // structural, not drawn
                else -> {
                    // Unknown types are counted, not treated as malformed.
                    unsupported[r.type] = (unsupported[r.type] ?: 0) + 1
                }
            }
        }

        private fun skip() {
            // Every skip counts as both skipped and malformed.
            skipped += 1; malformed += 1
        }

        private fun emit(
            type: CadEntityType,
            layer: String,
            color: Int,
            paths: List<DoubleArray>,
            detail: CadDetail,
            fromBlock: String?,
        ) {
            // Hostile-file hardening: a non-finite coordinate must not reach the
            // renderer (it would NaN the vertex buffer or explode the bbox).
            // Treat it as a skipped entity instead of drawing garbage.
            if (paths.any { it.any { v -> !v.isFinite() } }) { skip(); return }
            // Without bounds (no paths and neither a Node nor a Label detail) the entity is
            // dropped.
            val b = boundsOf(paths, detail) ?: return skip()
            if (!b.isUsable) return skip()
            entities.add(
                CadEntity(
                    entities.size,
                    type,
                    layer,
                    color,
                    paths,
                    b,
                    detail,
                    fromBlock,
                ),
            )
            count(type.label)
        }

        private fun emitPolyline(
            type: CadEntityType,
            layer: String,
            color: Int,
            verts: List<CadPoint>,
            bulges: List<Double>,
            closed: Boolean,
            fromBlock: String?,
        ) {
            if (verts.any { !it.isFinite }) { skip(); return }
            // Tessellate bulged segments into a dense 2-D polyline (render + bbox).
            val out = ArrayList<Double>(verts.size * 2 + 2)
            // A closed polyline has one segment per vertex, the last wrapping to vertex 0; an open
            // one has one fewer.
            val n = if (closed) verts.size else verts.size - 1
            // Appends a point unless it repeats the previous one.
            fun push(p: CadPoint) {
                // Consecutive duplicates are dropped, so zero-length segments add no points.
                if (out.size >= 2 && out[out.size - 2] == p.x && out[out.size - 1] == p.y) return
                out.add(p.x); out.add(p.y)
            }
            if (verts.isNotEmpty()) push(verts[0])
            var i = 0
            while (i < n) {
                val a = verts[i]
                val b = verts[(i + 1) % verts.size]
                val bulge = bulges.getOrElse(i) { 0.0 }
                // A near-zero or non-finite bulge draws a straight segment.
                if (abs(bulge) <= EPS || !bulge.isFinite()) {
                    push(b)
                } else {
                    bulgeArc(a, b, bulge, limits.arcSegments).forEach { push(it) }
                }
                i++
            }
            // This catches fewer than two distinct points. Two identical vertices collapse to one
            // and are dropped, while a lone vertex becomes a point.
            if (out.size < 4) {
                // A single vertex is drawn as a point.
                if (verts.size == 1) {
                    emit(type, layer, color, emptyList(), CadDetail.Node(verts[0]), fromBlock)
                    return
                }
                return skip()
            }
            // The path holds the tessellated arcs; the detail keeps the original vertices.
            emit(type, layer, color, listOf(out.toDoubleArray()), CadDetail.Polyline(verts, closed), fromBlock)
        }
    }

    private val OCS_TYPES = setOf(
        "INSERT", "LWPOLYLINE", "POLYLINE", "CIRCLE", "ARC", "TEXT", "MTEXT",
    )

    // ─── Geometry helpers ──────────────────────────────────────────────

    /**
     * Bulge (code 42) per LWPOLYLINE vertex; a bulge follows its vertex's Y
     * (code 20). Missing or unreadable bulges are 0.
     */
    private fun bulgesFor(r: Record, n: Int): List<Double> {
        val out = MutableList(n) { 0.0 }
        var vertex = 0
        for ((code, value) in r.codes) {
            when (code) {
                20 -> vertex++
                42 -> {
                    // A bulge belongs to the vertex whose Y came before it, and one that precedes
                    // every Y goes to vertex 0. Example: codes 10, 20, 42, 10, 20 give the bulge
                    // to vertex 0 and leave vertex 1 at 0.
                    val idx = (vertex - 1).coerceAtLeast(0)
                    if (idx < n) out[idx] = num(value) ?: 0.0
                }
            }
        }
        return out
    }

    /**
     * Tessellate an arc segment defined by a bulge, replacing the [a]→[b] chord.
     * Bulge = tan(θ/4); a positive bulge sweeps counter-clockwise.
     */
    private fun bulgeArc(a: CadPoint, b: CadPoint, bulge: Double, segments: Int): List<CadPoint> {
        val chord = hypot(b.x - a.x, b.y - a.y)
        if (chord < EPS) return listOf(b)
        // Example: bulge 1 gives θ = 4·atan(1) = π, a semicircle.
        val theta = 4.0 * atan(abs(bulge))          // included angle, [0, 2π)
        if (theta.isInfinite() || theta.isNaN() || theta < 1e-9) return listOf(b)
        // Radius from chord and included angle; degenerate values fall back to
        // the chord.
        val r = chord / (sin(theta / 2.0) * 2.0)
        if (r.isInfinite() || r.isNaN() || r <= 0.0) return listOf(b)
        val side = if (bulge > 0) 1.0 else -1.0
        // Unit vector a→b and its left normal.
        val ux = (b.x - a.x) / chord
        val uy = (b.y - a.y) / chord
        val nx = -uy
        val ny = ux
        // Centre lies on the normal through the chord midpoint, r·cos(θ/2) away.
        val h = cos(theta / 2.0) * r * side
        val mx = (a.x + b.x) / 2.0 + nx * h
        val my = (a.y + b.y) / 2.0 + h * ny
        val start = atan2(a.y - my, a.x - mx)
        var end = atan2(b.y - my, b.x - mx)
        // Sweep in the bulge direction.
        if (side > 0) while (end <= start) end += 2 * PI else while (end >= start) end -= 2 * PI
        val sweep = end - start
        // Steps scale with the sweep: with 72 segments a semicircle gets 36. There are at least 2
        // and at most twice the segment count.
        val steps = (abs(sweep) / (2 * PI) * segments).let { ceil(it).toInt() }.coerceIn(2, segments * 2)
        val pts = ArrayList<CadPoint>(steps)
        for (i in 1..steps) {
            val ang = start + sweep * i / steps
            pts.add(CadPoint(mx + r * cos(ang), my + r * sin(ang)))
        }
        // The final point is set to b exactly, so rounding cannot leave a gap before the next
        // segment, which starts from b.
        pts[pts.size - 1] = b
        return pts
    }

    /** Interleaved x/y polyline approximating a circle or arc span. */
    private fun arcPath(center: CadPoint, r: Double, startDeg: Double, endDeg: Double): DoubleArray {
        // Span is kept in (0, 360], and equal start and end angles mean a full circle. Example:
        // start 350 and end 10 give a span of 20.
        var span = normaliseDeg(endDeg) - normaliseDeg(startDeg)
        if (span <= 0) span += 360.0
        if (abs(span) < 1e-9) span = 360.0
        // Uses 72 steps per full turn, fixed here rather than taken from limits.arcSegments; a 20°
        // arc gets 4.
        val steps = (ceil(span / 360.0 * 72).toInt()).coerceIn(2, 180)
        // Holds steps + 1 points, so both endpoints are included and a full circle repeats its
        // start point to close.
        val out = DoubleArray((steps + 1) * 2)
        val start = Math.toRadians(normaliseDeg(startDeg))
        for (i in 0..steps) {
            val ang = start + Math.toRadians(span) * i / steps
            out[i * 2] = center.x + r * cos(ang)
            out[i * 2 + 1] = center.y + r * sin(ang)
        }
        return out
    }

    private fun normaliseDeg(a: Double): Double {
        // Non-finite angles fall back to 0 rather than propagating NaN.
        if (a.isInfinite() || a.isNaN()) return 0.0
        // The result lies in [0, 360): −90 becomes 270.
        val m = a % 360.0
        return if (m < 0) m + 360.0 else m
    }

    private fun boundsOf(paths: List<DoubleArray>, detail: CadDetail): CadBounds? {
        if (paths.isEmpty()) {
            return if (detail is CadDetail.Node) {
                if (!detail.position.isFinite) null else CadBounds(detail.position.x, detail.position.y, detail.position.x, detail.position.y)
            } else {
                val label = detail as? CadDetail.Label ?: return null
                if (!label.position.isFinite) return null
                // A non-positive or non-finite height collapses the box to the insertion point.
                val h = if (label.heightUnits.isInfinite() || label.heightUnits.isNaN() || label.heightUnits <= 0) 0.0 else label.heightUnits
                // Width is estimated at 0.7·height per character: "ABCD" at height 2.5 spans 7
                // units.
                val width = label.content.length * h * 0.7
                CadBounds(label.position.x, label.position.y, label.position.x + width, label.position.y + h)
            }
        }
        // These sentinels are never returned: `any` stays false unless a finite vertex updated all
        // four.
        var minX = Double.MAX_VALUE
        var minY = Double.MAX_VALUE
        var maxX = -Double.MAX_VALUE
        var maxY = -Double.MAX_VALUE
        var any = false
        for (p in paths) {
            var i = 0
            while (i + 1 < p.size) {
                val x = p[i]; val y = p[i + 1]; i += 2
                if (!x.isFinite() || !y.isFinite()) continue   // ignore corrupt vertices
                any = true
                if (x < minX) minX = x
                if (x > maxX) maxX = x
                if (y < minY) minY = y
                if (y > maxY) maxY = y
            }
        }
        return if (any) CadBounds(minX, minY, maxX, maxY) else null
    }

    private fun pointOf(r: Record, x: Int, y: Int): CadPoint? {
        val px = num(r.text(x)) ?: return null
        val py = num(r.text(y)) ?: return null
        if (!px.isFinite() || !py.isFinite()) return null
        // Z sits 20 codes above X (10→30, 11→31); a missing Z gives 0 with hasElevation false.
        val pz = num(r.text(x + 20))
        return CadPoint(px, py, pz ?: 0.0, pz != null)
    }

    private fun num(s: String?): Double? {
        val t = s?.trim() ?: return null
        if (t.isEmpty()) return null
        // A hostile file can put a non-finite token ("Infinity"/"NaN") into a
        // number. Reject it here so callers' `?: skip()` drop the entity instead
        // of drawing garbage.
        return t.toDoubleOrNull()?.takeIf { it.isFinite() }
    }

    internal fun unescapeText(raw: String): String {
        if (raw.isEmpty()) return raw
        val sb = StringBuilder(raw.length)
        var i = 0
        while (i < raw.length) {
            val c = raw[i]
            // A trailing lone backslash is kept as a literal character.
            if (c == '\\' && i + 1 < raw.length) {
                when (val n = raw[i + 1]) {
                    'P', 'p' -> { sb.append('\n'); i += 2 }
                    'L', 'l', 'O', 'o', 'K', 'k' -> i += 2
                    'A', 'C', 'F', 'f', 'H', 'T', 'W', 'Q',
                    'S' -> {
                        // Formatting codes run to the next ';' and are dropped; without a ';' the
                        // rest of the string is dropped. Example: {\fArial;Hi}\Pthere becomes
                        // "Hi", a newline, "there".
                        val semi = raw.indexOf(';', startIndex = i)
                        if (semi >= 0) i = semi + 1 else { i = raw.length }
                    }
                    '\\', '{', '}' -> { sb.append(n); i += 2 }
                    '~' -> { sb.append(' '); i += 2 }
                    else -> { sb.append(n); i += 2 }
                }
            } else {
                // Unescaped braces only group formatting and are removed.
                if (c != '{' && c != '}') sb.append(c)
                i++
            }
        }
        return sb.toString().trim()
    }

    // Insertion transform applied to entities while expanding an INSERT.

    private class Transform(
        val a: Double, val b: Double, val c: Double, val d: Double, val tx: Double, val ty: Double,
    ) {
        /** Mean axis scale, applied to lengths/sizes during expansion. */
        val scale: Double get() = (hypot(a, b) + hypot(c, d)) / 2.0
        /**
         * Rotation is read from the image of the X axis.
         */
        val rotationDeg: Double get() = Math.toDegrees(atan2(b, a))

        /** True when the transform reflects (negative determinant). */
        val mirrored: Boolean get() = a * d - b * c < 0

        /**
         * Columns (a, b) and (c, d) are the images of the X and Y axes.
         */
        fun apply(x: Double, y: Double): CadPoint =
            CadPoint(a * x + c * y + tx, b * x + d * y + ty)

        fun apply(p: CadPoint): CadPoint = apply(p.x, p.y).copy(z = p.z, hasElevation = p.hasElevation)

        /** Compose: apply this transform first, then [outer]. */
        fun then(outer: Transform): Transform = Transform(
            a = outer.a * a + outer.c * b,
            b = outer.b * a + outer.d * b,
            c = outer.a * c + outer.c * d,
            d = outer.b * c + outer.d * d,
            tx = outer.a * tx + outer.c * ty + outer.tx,
            ty = outer.b * tx + outer.d * ty + outer.ty,
        )

        companion object {
            val IDENTITY = Transform(1.0, 0.0, 0.0, 1.0, 0.0, 0.0)

            /** Insertion transform: scale (sx,sy) then rotate by rotDeg, then translate. */
            fun of(insert: CadPoint, sx: Double, sy: Double, rotDeg: Double): Transform {
                val r = Math.toRadians(rotDeg)
                val cosR = cos(r); val sinR = sin(r)
                // Example: rotation 90 and sx 2 give a = 0, b = 2, so (1, 0) maps to (0, 2) before
                // translation.
                return Transform(cosR * sx, sinR * sx, -sinR * sy, cosR * sy, insert.x, insert.y)
            }
        }
    }

    /** One code/value group captured from the stream, with typed accessors. */
    private class Record(val type: String) {
        val codes = ArrayList<Pair<Int, String>>(8)

        /**
         * The first occurrence of a code wins; text and int ignore later repeats.
         */
        fun first(code: Int): String? = codes.firstOrNull { it.first == code }?.second
        fun all(code: Int): List<String> = codes.filter { it.first == code }.map { it.second }
        /**
         * The value is trimmed, and a non-numeric value gives null.
         */
        fun int(code: Int): Int? = first(code)?.trim()?.toIntOrNull()
        fun text(code: Int): String? = first(code)
    }

    /**
     * Line-pair DXF scanner. Tolerates a corrupt group code by skipping that
     * line pair until a numeric code parses, so a single bad record never
     * derails the rest of the file. Enforces the line ceiling.
     */
    private class Scanner(private val reader: BufferedReader, private val limits: Limits) {
        var code: Int = -1
        var value: String = ""
        var exhausted: Boolean = false
            private set
        var malformed: Int = 0
        private var lines = 0L

        /**
         * Codes and keywords are compared on the trimmed token. Records keep the untrimmed value,
         * so text content keeps its spaces.
         */
        val token: String get() = value.trim()

        fun next(): Boolean {
            while (true) {
                // A group is a code line followed by a value line; a code with no value line ends
                // the stream.
                val ln = reader.readLine() ?: run { exhausted = true; return false }
                val v = reader.readLine() ?: run { exhausted = true; return false }
                lines += 2
                // The line ceiling ends scanning as if the stream had ended; records read so far
                // are still parsed.
                if (lines > limits.maxLines) { exhausted = true; return false }
                // A non-numeric code drops both lines of the pair, so the pairing of later lines
                // is unchanged.
                val c = ln.trim().toIntOrNull()
                if (c != null) { code = c; value = v; return true }
                malformed++
                // Keep scanning, but bound runaway malformed streams too.
                if (malformed > 10_000) { exhausted = true; return false }
            }
        }
    }

    private const val EPS = 1e-12

    /**
     * A binary DXF opens with the sentinel below; it is detected on the raw
     * bytes before text decoding.
     */
    private val BINARY_SENTINEL =
        "AutoCAD Binary DXF".toByteArray(Charsets.US_ASCII)
}
