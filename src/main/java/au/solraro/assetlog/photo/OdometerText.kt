package au.solraro.assetlog.photo

/**
 * Meter readings in the text lines read off a photo of a dashboard or hour meter.
 *
 * A reading is a run of at least [MIN_DIGITS] digits, optionally grouped in thousands ("45,231",
 * "45 231") and with one decimal place ("0123.4"). Times ("12:45") and numbers inside a word, such as a
 * model code ("DHP484"), are not readings.
 */
object OdometerText {
    private const val MIN_DIGITS = 3
    private const val MAX_WHOLE_DIGITS = 7

    private val NUMBER = Regex("""(?<![\p{L}\d:.,])(\d{1,3}(?:[ ,.]\d{3})+|\d+)(?:[.,](\d))?(?![\d:]|[.,]\d)""")

    /**
     * The plausible readings in [lines], raw as the meter shows them. With a [previous] raw reading,
     * readings below it are dropped and the rest come nearest first; otherwise they keep the order
     * they were read in. Empty when the text holds nothing like a meter reading.
     */
    fun candidates(lines: List<String>?, previous: Double?): List<Double> {
        val found = lines.orEmpty().flatMap { line ->
            NUMBER.findAll(line).mapNotNull { match ->
                val whole = match.groupValues[1].filter(Char::isDigit)
                val tenth = match.groupValues[2]
                if (whole.length + tenth.length < MIN_DIGITS || whole.length > MAX_WHOLE_DIGITS) null
                else (if (tenth.isEmpty()) whole else "$whole.$tenth").toDouble()
            }.toList()
        }.distinct()
        return if (previous == null) found else found.filter { it >= previous }.sortedBy { it - previous }
    }
}
