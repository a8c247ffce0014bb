package au.solraro.assetlog.scan

/**
 * The asset-form field that text read from a photo is filled into.
 */
enum class FillField {
    NAME,
    CATEGORY,
    MAKE,
    MODEL,
    SERIAL_NUMBER,
    /**
     * Filled as text, since FormFields holds the year as a String.
     */
    YEAR,
    NOTES,
}
