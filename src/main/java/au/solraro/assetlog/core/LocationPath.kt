package au.solraro.assetlog.core

/**
 * Full-path helpers for hierarchical locations.
 *
 * A location's name is stored as a single separator-joined string, so that the data model stays exactly
 * one level deep while still behaving as a tree.
 */
object LocationPath {
    const val SEPARATOR = " › "

    /** The path's components, with surrounding whitespace removed and empties dropped. */
    fun split(text: String): List<String> = text.split('›', '>').map { it.trim() }.filter { it.isNotEmpty() }

    /** Rejoins components into the canonical stored form. */
    fun join(names: List<String>): String = names.joinToString(SEPARATOR)

    /** The path in its canonical stored form, or null when nothing usable remains. */
    fun normalize(text: String?): String? {
        if (text == null) return null
        val parts = split(text)
        return if (parts.isEmpty()) null else join(parts)
    }

    /**
     * True when [path] is [ancestor] itself or lies beneath it, ignoring case. False when either path
     * is blank.
     */
    fun isWithin(path: String, ancestor: String): Boolean {
        val normalizedPath = normalize(path) ?: return false
        val normalizedAncestor = normalize(ancestor) ?: return false
        return normalizedPath.equals(normalizedAncestor, ignoreCase = true) ||
            normalizedPath.startsWith("$normalizedAncestor$SEPARATOR", ignoreCase = true)
    }

    /** True when [name] can be a single path component of its own. */
    fun isValidName(name: String): Boolean =
        name.isNotBlank() && '›' !in name && '>' !in name
}
