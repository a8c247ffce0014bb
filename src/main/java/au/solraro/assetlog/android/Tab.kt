package au.solraro.assetlog.android

/** The two top-level tabs. */
internal enum class Tab {
  /**
   * Ordinals follow declaration order, so reordering changes ordinal values.
   */
  DUE,
  ASSETS,
}
