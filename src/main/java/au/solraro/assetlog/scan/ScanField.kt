package au.solraro.assetlog.scan

/** The subset of asset fields a scan can read and compare. */
enum class ScanField(internal val key: String) {
    /**
     * Keys are set explicitly, so renaming a constant leaves its key unchanged.
     */
    CATEGORY("category"),
    MAKE("make"),
    MODEL("model"),
    SERIAL_NUMBER("serial_number"),
    YEAR("year"),
    NOTES("notes");
}
