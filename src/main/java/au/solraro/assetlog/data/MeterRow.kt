package au.solraro.assetlog.data

/** A meter with its latest reading and the unit text used to display it. */
data class MeterRow(val meter: Meter, val latestValue: Double?, val latestOnIso: String?, val unitText: String) {
    /**
     * A null latestValue means the meter has no readings, so the placeholder text is shown.
     */
    val latestText: String get() = latestValue?.let { ServiceText.amount(it, unitText) } ?: "No readings yet"
    val name: String get() = ServiceText.meterName(meter.unit, meter.label)
}
