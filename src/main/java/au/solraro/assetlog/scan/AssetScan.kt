package au.solraro.assetlog.scan

import au.solraro.assetlog.data.Asset
import au.solraro.assetlog.data.AssetInput

/**
 * The structured result of a scan, platform-neutral.
 *
 * A scan proposes values to FILL IN rather than prices to ACCEPT: [to a draft][AssetInput] it only
 * lands on fields that are still empty.
 */
data class AssetScan(
    val name: String?,
    val category: String?,
    val make: String?,
    val model: String?,
    val serialNumber: String?,
    val year: Int?,
    val priceLow: Double?,
    val priceHigh: Double?,
    val currency: String?,
    val priceBasis: String?,
    val confidence: ScanConfidence,
    val summary: String?,
    val sources: List<ScanSource>,
    /**
     * Disagreements between what the asset says and what the image shows - see [ScanMismatch].
     * Applied only through [acceptMismatches].
     */
    val mismatches: List<ScanMismatch> = emptyList(),
) {
    /** Whether the scan found a usable price range. */
    val hasPrice: Boolean get() = priceLow != null || priceHigh != null

    /**
     * Fills only the EMPTY fields of a copy of [asset] in an [AssetInput].
     *
     * Present fields are never overwritten: a scan backfills, it doesn't correct. Taking over
     * values that differ from the stored ones belongs to [acceptMismatches].
     */
    fun fillEmptyFields(asset: Asset): AssetInput = AssetInput(
        name = asset.name,
        category = asset.category ?: category,
        templateId = asset.templateId,
        locationLabel = asset.locationLabel,
        make = asset.make ?: make,
        model = asset.model ?: model,
        serialNumber = asset.serialNumber ?: serialNumber,
        year = asset.year ?: year,
        notes = asset.notes ?: summary?.trim()?.takeIf { it.isNotEmpty() },
        staleReadingDays = asset.staleReadingDays,
        purchasePrice = asset.purchasePrice,
    )

    /** Whether the scan has anything to add to the existing notes. */
    fun canAddSummaryToNotes(asset: Asset): Boolean {
        // A summary that is null or only whitespace has nothing to add, so the option is not
        // offered.
        val text = summary?.trim()?.takeIf { it.isNotEmpty() } ?: return false
        // Empty notes are filled by fillEmptyFields instead, so appending only applies to notes
        // that already exist.
        val notes = asset.notes ?: return false
        // This is a substring check, so a summary already present anywhere in the notes is never
        // appended a second time.
        return !notes.contains(text)
    }

    /**
     * Appends the scan [summary] to the EXISTING notes as its own paragraph. Notes are never
     * replaced, only appended to.
     */
    fun addSummaryToNotes(asset: Asset): AssetInput {
        // When the summary is blank, listOfNotNull drops it and the stored notes come back without
        // a new paragraph.
        val text = summary?.trim()?.takeIf { it.isNotEmpty() }
        return AssetInput(
            name = asset.name,
            category = asset.category,
            templateId = asset.templateId,
            locationLabel = asset.locationLabel,
            make = asset.make,
            model = asset.model,
            serialNumber = asset.serialNumber,
            year = asset.year,
            notes = listOfNotNull(asset.notes, text).joinToString("\n\n"),
            staleReadingDays = asset.staleReadingDays,
            purchasePrice = asset.purchasePrice,
        )
    }

    /**
     * Which fields [fillEmptyFields] would actually change, so the owner sees what the scan
     * proposes to add. Name is not among them.
     */
    fun fieldsToFill(asset: Asset): List<ScanField> = buildList {
        // Each check mirrors an elvis in fillEmptyFields and must stay in step with it, so the
        // list shows exactly what filling changes.
        if (asset.category == null && category != null) add(ScanField.CATEGORY)
        if (asset.make == null && make != null) add(ScanField.MAKE)
        if (asset.model == null && model != null) add(ScanField.MODEL)
        if (asset.serialNumber == null && serialNumber != null) add(ScanField.SERIAL_NUMBER)
        if (asset.year == null && year != null) add(ScanField.YEAR)
        // Blank matches the trim-then-empty test in fillEmptyFields, so a whitespace-only summary
        // is neither listed nor written.
        if (asset.notes == null && !summary.isNullOrBlank()) add(ScanField.NOTES)
    }

    /**
     * Copies the values seen in the [mismatches] over the stored ones. Fields without a
     * mismatch, and a year that doesn't read as a number, keep their stored value.
     */
    fun acceptMismatches(asset: Asset): AssetInput {
        // If two mismatches name the same field, associate keeps the last one. A field with no
        // mismatch maps to null and falls back to the stored value.
        val accepted = mismatches.associate { it.field to it.seen }
        // For year, " 2019 " trims to 2019, while a reading such as "about 2019" is not a number
        // and keeps the stored year.
        return AssetInput(
            name = asset.name,
            category = accepted[ScanField.CATEGORY] ?: asset.category,
            templateId = asset.templateId,
            locationLabel = asset.locationLabel,
            make = accepted[ScanField.MAKE] ?: asset.make,
            model = accepted[ScanField.MODEL] ?: asset.model,
            serialNumber = accepted[ScanField.SERIAL_NUMBER] ?: asset.serialNumber,
            year = accepted[ScanField.YEAR]?.trim()?.toIntOrNull() ?: asset.year,
            notes = asset.notes,
            staleReadingDays = asset.staleReadingDays,
            purchasePrice = asset.purchasePrice,
        )
    }
}
