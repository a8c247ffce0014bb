package au.solraro.assetlog.core

/** The canonical printed-tag URL form. */
object TagUrl {
    const val HOST = "T.LOGKEEPER.EXAMPLE"

    fun format(code: String): String = "HTTPS://$HOST/$code"

    /**
     * Accepts an http or https tag URL in any case, ignoring any query or fragment. Returns the
     * normalised code, or null when the text is not a tag URL.
     */
    fun parse(text: String): String? {
        val trimmed = text.trim()
        val withoutScheme = when {
            trimmed.startsWith("https://", ignoreCase = true) -> trimmed.substring(8)
            trimmed.startsWith("http://", ignoreCase = true) -> trimmed.substring(7)
            else -> return null
        }
        val slash = withoutScheme.indexOf('/')
        if (slash < 0) return null
        val host = withoutScheme.substring(0, slash)
        if (!host.equals(HOST, ignoreCase = true)) return null
        val code = withoutScheme.substring(slash + 1).substringBefore('?').substringBefore('#').trimEnd('/')
        if ('/' in code) return null
        return ShortCode.normalize(code)
    }

    /** Reads both a tag URL and a bare code, keeping camera-code lookup on one path. */
    fun codeIn(text: String): String? = parse(text) ?: ShortCode.normalize(text.trim())
}
