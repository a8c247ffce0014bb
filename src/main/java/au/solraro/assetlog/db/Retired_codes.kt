package au.solraro.assetlog.db

// A short_code that has been retired.
data class Retired_codes(
    val short_code: String,
    val retired_at: String,
    val updated_hlc: String,
    val deleted_at: String?
)
