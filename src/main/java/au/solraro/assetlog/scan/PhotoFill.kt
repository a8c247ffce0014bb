package au.solraro.assetlog.scan

import kotlin.math.abs

/**
 * Fills the Add screen from photos ([fill]) and reads fields off a
 * nameplate ([readLabel], [readingOrder]).
 *
 * On-device OCR returns words in arbitrary order; this turns them into a
 * make, a model, a serial number and a year, puts those and the scan's
 * findings into the form, and notices when the user has overwritten one.
 */
data class PhotoFill(

    /** The form with photos applied over it. */
    val fields: FormFields,

    /**
     * Which fields hold values from photos.
     *
     * A later [fill] may overwrite a field only if it still holds the
     * photo's own value, which is to say only if nobody has touched it since.
     */
    val filled: List<FillField>,
) {
    /**
     * Whether [field] still holds exactly what [fill] put there.
     *
     * If it does, the user has not touched it, so another photo is free to
     * replace it.
     */
    fun stillFromPhoto(field: FillField, current: FormFields): Boolean =
        field in filled && value(fields, field) == value(current, field)

    companion object {

        const val AI_ENABLED = true

        /** Longest make or model accepted from a label. */
        private const val MAX_TEXT = 40

        private val SERIAL = Regex(
            "(?:^|\\s)(?:serial\\s*(?:no\\b\\.?|number\\b|num\\b|#)?|s\\s*/\\s*n\\b|ser\\.?\\s*no\\b\\.?)",
            RegexOption.IGNORE_CASE,
        )

        /** "Model", optionally followed by a number marker — but not "Model Year". */
        private val MODEL = Regex(
            "(?:^|\\s)model(?!\\s*year)\\s*(?:no\\b\\.?|number\\b|#)?",
            RegexOption.IGNORE_CASE,
        )

        private val MAKE = Regex("(?:^|\\s)(?:make|manufacturer|mfr|brand)\\b", RegexOption.IGNORE_CASE)

        // "Model Year" belongs here. MODEL refuses it with a lookahead, so a year is never read as
        // a model.
        private val YEAR = Regex(
            "(?:^|\\s)(?:model\\s*year|year(?:\\s*of\\s*manufacture)?|mfg\\.?\\s*(?:date|year)?|date\\s*of\\s*manufacture|manufactured|built)\\b",
            RegexOption.IGNORE_CASE,
        )

        /**
         * Where the value stops, because the next label starts on the same
         * line. Without this, in "Model DK642 made in China" the model would
         * be `DK642 made in China`.
         */
        private val NEXT_LABEL = Regex(
            "\\s(?:serial|s\\s*/\\s*n|model|make|manufacturer|mfr|brand|mfg|year|date|built|type|made\\s+in|power|weight|volts?|watts?|rpm)\\b",
            RegexOption.IGNORE_CASE,
        )

        /** Letters and digits with separators inside, 4 to 40 characters long. */
        private val SERIAL_VALUE = Regex("[A-Za-z0-9][A-Za-z0-9\\-./]{2,38}[A-Za-z0-9]")

        // Accepts 1900 to 2099. Within a longer value, the first such year is taken.
        private val YEAR_VALUE = Regex("\\b(19[0-9]{2}|20[0-9]{2})\\b")

        /**
         * Overlays what the label and the scan found onto [current].
         *
         * Label values win over scan values. Without a scanned name, make +
         * model becomes the name. A field is written only when it is empty
         * or still holds a value from [previous].
         */
        fun fill(current: FormFields, label: LabelText?, scan: AssetScan?, previous: PhotoFill? = null): PhotoFill {
            // Each field picks label or scan on its own, so make can come from the label while
            // model comes from the scan.
            val make = label?.make ?: scan?.make
            val model = label?.model ?: scan?.model

            // A scanned name always wins. With neither make nor model, the joined string is blank
            // and no name is suggested.
            val name = scan?.name ?: listOfNotNull(make, model).joinToString(" ").takeIf { it.isNotBlank() }

            val serialNumber = label?.serialNumber ?: scan?.serialNumber
            val year = label?.year ?: scan?.year

            // A blank summary is not written.
            val notes = scan?.summary?.trim()?.takeIf { it.isNotEmpty() }

            // A null candidate is never written, so the current value stays.
            val candidates: Map<FillField, String?> = mapOf(
                FillField.NAME to name,
                FillField.CATEGORY to scan?.category,
                FillField.MAKE to make,
                FillField.MODEL to model,
                FillField.SERIAL_NUMBER to serialNumber,
                FillField.YEAR to year?.toString(),
                FillField.NOTES to notes,
            )

            var fields = current
            val filled = mutableListOf<FillField>()
            for (field in FillField.entries) {
                val now = value(current, field)
                // With no earlier fill this is always false, so only blank fields can be written.
                val fromPhoto = previous?.stillFromPhoto(field, current) == true
                val suggestion = candidates[field]
                // Set when empty (or re-sourcing); a field still holding an
                // earlier photo value stays marked as from a photo.
                if (suggestion != null && (now.isBlank() || fromPhoto)) {
                    fields = withValue(fields, field, suggestion)
                    filled += field
                } else if (fromPhoto) {
                    // A field with no new suggestion keeps its photo mark, so a later photo may
                    // still replace it.
                    filled += field
                }
            }
            return PhotoFill(fields, filled)
        }

        /** Make, model, serial and year off a nameplate, wherever they stand. */
        fun readLabel(lines: List<String>): LabelText {
            // Blank lines are dropped, so "the next line" means the next non-blank one.
            val clean = lines.map(String::trim).filter(String::isNotEmpty)
            return LabelText(
                make = labelled(clean, MAKE) { it.takeIf { v -> v.length in 2..MAX_TEXT && v.any(Char::isLetter) } },
                model = labelled(clean, MODEL) { it.takeIf { v -> v.length in 2..MAX_TEXT && v.any(Char::isLetterOrDigit) } },
                serialNumber = labelled(clean, SERIAL) { value ->
                    SERIAL_VALUE.matchEntire(value)?.value?.takeIf { it.any(Char::isDigit) }
                },
                year = labelled(clean, YEAR) { YEAR_VALUE.find(it)?.value }?.toInt(),
            )
        }

        /**
         * Text lines in reading order: pieces grouped into rows from top to
         * bottom, each row read left to right.
         */
        fun readingOrder(pieces: List<TextPiece>): List<String> {
            val rows = mutableListOf<MutableList<TextPiece>>()
            // A piece joins the current row when its vertical centre is within
            // half the height of the row's first piece from that piece's centre.
            for (piece in pieces.filter { it.text.isNotBlank() }.sortedBy { it.top + it.height / 2f }) {
                val row = rows.lastOrNull()
                val anchor = row?.first()
                // Rows are measured against their first piece, not an average. An anchor with top
                // 100 and height 20 has centre 110, so a piece centred at 118 joins its row and
                // one centred at 121 starts a new row.
                val sameLine = row != null && anchor != null &&
                    abs((piece.top + piece.height / 2f) -
                        (anchor.top + anchor.height / 2f)) <= anchor.height / 2f
                if (sameLine) row.add(piece) else rows.add(mutableListOf(piece))
            }
            // Pieces in a row are joined with single spaces in left-to-right order.
            return rows.map { line ->
                line.sortedBy(TextPiece::left).joinToString(" ") { it.text.trim() }
            }
        }

        /**
         * The first accepted value a label introduces, either after it on the
         * same line or, when nothing follows it, on the next line.
         */
        private fun labelled(
            lines: List<String>,
            label: Regex,
            accept: (String) -> String?,
        ): String? {
            for ((index, line) in lines.withIndex()) {
                val found = label.find(line) ?: continue

                // A label counts only at the start of the line, or on a line
                // that starts with a known label.
                if (found.range.first != 0 && !startsWithLabel(line)) continue

                // Only the first match in a line is used, and the value is whatever follows it.
                val tail = line.substring(found.range.last + 1)
                val boundary = NEXT_LABEL.find(tail)?.range?.first ?: tail.length
                // For "Serial No: AB-1234 Made in China", the tail ": AB-1234 Made in China" is
                // cut at " Made in" and stripped of the colon, leaving "AB-1234".
                val inline = tail.substring(0, boundary).trim().trimStart(':', '#', '.', '-').trim()
                // The next line is tried only when nothing follows the label inline, and not when
                // it opens with a label of its own. A rejected value moves the search on to the
                // next line carrying the label.
                accept(inline.ifEmpty { lines.getOrNull(index + 1)?.takeUnless(::startsWithLabel) ?: "" }.trim())?.let { return it }
            }
            return null
        }

        /** Whether a line opens with one of the known labels. */
        private fun startsWithLabel(line: String): Boolean =
            listOf(SERIAL, MODEL, MAKE, YEAR).any { it.find(line)?.range?.first == 0 }

        // Exhaustive over FillField, so adding an entry forces a case here and in withValue.
        private fun value(fields: FormFields, field: FillField): String =
            when (field) {
                FillField.NAME -> fields.name
                FillField.CATEGORY -> fields.category
                FillField.MAKE -> fields.make
                FillField.MODEL -> fields.model
                FillField.SERIAL_NUMBER -> fields.serialNumber
                FillField.YEAR -> fields.year
                FillField.NOTES -> fields.notes
            }

        private fun withValue(current: FormFields, field: FillField, value: String): FormFields =
            when (field) {
                FillField.NAME -> current.copy(name = value)
                FillField.CATEGORY -> current.copy(category = value)
                FillField.MAKE -> current.copy(make = value)
                FillField.MODEL -> current.copy(model = value)
                FillField.SERIAL_NUMBER -> current.copy(serialNumber = value)
                FillField.YEAR -> current.copy(year = value)
                FillField.NOTES -> current.copy(notes = value)
            }
    }
}
