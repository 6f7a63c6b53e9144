package com.lanmevan.app.domain.survey

/**
 * Pure rules for renaming points, the same whether the rename is one ("RF")
 * or several ("CT-001").
 *
 * A name is unique WITHIN the project and case-insensitive ("P12" and "p12"
 * collide), EXCEPT the rows being renamed — they free their names in order to
 * take new ones.
 */
object PointRenaming {

    sealed interface Plan {
        data class Ok(val renames: List<Pair<Long, String>>) : Plan
        data class Refused(val reason: String) : Plan
    }

    /** Trimmed name of 1 to 32 characters without control characters; otherwise null. */
    fun clean(name: String): String? = name.trim().takeIf { s ->
        s.isNotEmpty() && s.length <= 32 && s.none { it.isISOControl() }
    }

    /**
     * "<prefix>001, <prefix>002 ..." in the order of the *selected*, counting
     * from [start] and zero-padded to [width] digits.
     */
    fun bulk(
        selected: List<Long>,
        all: Map<Long, String>,
        prefix: String,
        start: Int,
        width: Int = 3,
    ): Plan {
        val base = prefix.trim()
        if (selected.isEmpty()) return Plan.Refused("Select points to rename")
        if (start < 0) return Plan.Refused("The first number cannot be negative")
        // Example: prefix "CT-", start 1 gives "CT-001", "CT-002". padStart never truncates, so
        // start 1000 gives "CT-1000".
        val renames = selected.mapIndexed { i, id ->
            id to (base + (start + i).toString().padStart(width, '0'))
        }
        // The 32-character limit applies to prefix plus number, so a long prefix is refused here.
        renames.firstOrNull { clean(it.second) == null }
            ?.let { return Plan.Refused("\"${it.second}\" is not a valid point name") }
        // Names held by the selected rows don't count as taken, so points in the selection may
        // swap names.
        val taken = all.filterKeys { it !in selected }.values.map { it.lowercase() }.toSet()
        renames.firstOrNull { it.second.lowercase() in taken }
            ?.let { return Plan.Refused("${it.second} already exists in this project") }
        return Plan.Ok(renames)
    }

    /** Renames one point: allowed to keep its own name (no-op). */
    fun single(id: Long, newName: String, all: Map<Long, String>): Plan {
        val c = clean(newName) ?: return Plan.Refused("Enter a name of up to 32 characters")
        // The point's own row is skipped, so only changing its case passes.
        if (all.any { (pid, n) -> pid != id && n.equals(c, true) }) {
            return Plan.Refused("$c already exists in this project")
        }
        return Plan.Ok(listOf(id to c))
    }
}
