package com.lanmevan.app.data.repo

/**
 * Encodes a calculation's input parameter map (name → value string) as a
 * single line of `key=value` pairs separated by `;`.
 *
 * Since `=` and `;` are the format's separators, [encode] replaces them with
 * spaces in keys and values so the round trip cannot misread them.
 */
object CogoInputs {

    /** Encodes [values] preserving iteration order (use a [LinkedHashMap]). */
    fun encode(values: Map<String, String>): String =
        values.entries.joinToString(";") { (k, v) -> "${clean(k)}=${clean(v)}" }

    /** Parses pairs back; entries without a key before `=` are skipped. */
    fun decode(text: String): Map<String, String> {
        return text.split(";")
            .mapNotNull { pair ->
                val i = pair.indexOf('=')
                // Splits at the first `=`. Index -1 (no separator) or 0 (empty key) drops the
                // piece, and a repeated key keeps its last value.
                if (i <= 0) null else pair.substring(0, i) to pair.substring(i + 1)
            }
            .toMap()
    }

    fun Map<String, String>.double(key: String): Double? = this[key]?.toDoubleOrNull()

    /**
     * This is lossy: "a;b" decodes as "a b".
     */
    private fun clean(s: String): String = s.replace(";", " ").replace("=", " ")
}
