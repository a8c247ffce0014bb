package au.solraro.assetlog.android

/** Whether a Gemini key is saved. */
internal fun hasKey(keys: GeminiKeyStore): Boolean = keys.get() != null
