package au.solraro.assetlog.android

import au.solraro.assetlog.data.Asset

/**
 * Which assets the list shows, by archive state. [label] is the string resource naming the
 * filter.
 */
enum class ArchiveFilter(val label: Int) {
    HIDE(R.string.filter_hide_archived),
    INCLUDE(R.string.filter_include_archived),
    ONLY(R.string.filter_archived),
    ;

    /**
     * HIDE and ONLY split assets by isArchived; INCLUDE shows every asset.
     */
    fun shows(asset: Asset): Boolean =
        when (this) {
            HIDE -> !asset.isArchived
            INCLUDE -> true
            ONLY -> asset.isArchived
        }
}
