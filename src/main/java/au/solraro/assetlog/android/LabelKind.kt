package au.solraro.assetlog.android

import androidx.annotation.StringRes

/** The two kinds of label an asset carries, with the texts their fields and manage screens show. */
enum class LabelKind(
    @StringRes val title: Int,
    @StringRes val hint: Int,
    @StringRes val manageTitle: Int,
) {
    CATEGORY(R.string.field_category, R.string.field_category_hint, R.string.manage_categories),
    LOCATION(R.string.field_location, R.string.field_location_hint, R.string.manage_locations),
}
