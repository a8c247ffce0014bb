package au.solraro.assetlog.data

import au.solraro.assetlog.core.LocationPath

object AssetFilter {

    /** Sorted, case-insensitively de-duplicated category options. */
    fun categories(assets: List<Asset>): List<String> = choices(assets.mapNotNull { it.category })

    /** Keeps assets whose category matches and whose location lies within the location filter. */
    fun apply(
        assets: List<Asset>,
        category: String?,
        location: String?
    ): List<Asset> {
        return assets.filter { asset ->
            matches(asset.category, category) && within(asset.locationLabel, location)
        }
    }

    /** Keeps each filter only when this asset passes it, so the asset stays visible. */
    fun revealing(asset: Asset, category: String?, location: String?, saved: List<Location>): ListFilter =
        ListFilter(
            category?.takeIf { matches(asset.category, it) },
            location?.takeIf { within(asset.locationLabel, it) }
        )

    /** Saved paths inside [location], led by the normalized location itself when it is not saved. */
    fun within(location: String, saved: List<Location>): List<String> {
        val inside = saved.map { it.path }.filter { LocationPath.isWithin(it, location) }
        // The trimmed location is compared ignoring case, so an already-saved location is not
        // listed twice.
        return if (inside.any { it.equals(location.trim(), ignoreCase = true) }) {
            inside
        } else {
            // listOfNotNull drops the entry when normalize yields null.
            listOfNotNull(LocationPath.normalize(location)) + inside
        }
    }

    /** Same as the three-argument [apply]; the saved locations are not consulted. */
    fun apply(
        assets: List<Asset>,
        category: String?,
        location: String?,
        saved: List<Location>
    ): List<Asset> {
        return apply(assets, category, location)
    }

    /** Location suggestions include observed labels and the full saved hierarchy, sorted alphabetically. */
    fun locations(assets: List<Asset>, saved: List<Location>): List<String> =
        choices(assets.mapNotNull { it.locationLabel } + saved.map { it.path })

    /** Usage counts per location, including assets in descendant locations. */
    fun locationCounts(assets: List<Asset>, saved: List<Location>): List<LabelCount> {
        val observed = assets.mapNotNull { it.locationLabel }
        // A saved path with no assets still appears with count 0. A parent path also counts every
        // observed label within it.
        return choices(observed + saved.map { it.path })
            .map { path -> LabelCount(path, observed.count { LocationPath.isWithin(it, path) }) }
    }

    /** Browses one saved-location level and finds saved paths containing the typed text. */
    fun browse(saved: List<Location>, parentPath: String?, typed: String): LocationBrowse {
        // A missing or unmatched parentPath leaves parent null, so the children become the root
        // locations (parentId == null).
        val parent = parentPath
            ?.let(LocationPath::normalize)
            ?.let { path -> saved.firstOrNull { it.path.equals(path, ignoreCase = true) } }
        val children = saved
            .filter { it.parentId == parent?.id }
            .sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.name })
            .map { LocationChoice(it.name, it.path, saved.count { child -> child.parentId == it.id }) }
        val search = typed.trim()
        // Blank text lists no matches rather than every saved path.
        val matches = if (search.isEmpty()) {
            emptyList()
        } else {
            saved.map { it.path }
                .filter { it.contains(search, ignoreCase = true) }
                .sortedWith(String.CASE_INSENSITIVE_ORDER)
        }
        // A name is offered for creation only if no sibling at this level has it, ignoring case.
        // The same name under another parent does not block it.
        val creatable = search.takeIf {
            LocationPath.isValidName(it) && children.none { child -> child.name.equals(it, ignoreCase = true) }
        }
        val creatablePath = creatable?.let {
            LocationPath.join(LocationPath.split(parent?.path.orEmpty()) + it)
        }
        return LocationBrowse(
            parent?.path,
            children,
            matches,
            creatablePath
        )
    }

    /** Location options from the assets' own labels only. */
    fun locations(assets: List<Asset>): List<String> = choices(assets.mapNotNull { it.locationLabel })

    /** One count per distinct category, compared case-insensitively. */
    fun categoryCounts(assets: List<Asset>): List<LabelCount> = counts(assets.mapNotNull { it.category })

    /** Locations rolled up by hierarchy; the count includes descendants, so parent + child can exceed the total. */
    fun locationCounts(assets: List<Asset>): List<LabelCount> =
        locationCounts(assets, emptyList())

    /** Suggestions for a picker field, plus the typed text when it would add a new value. */
    fun pick(choices: List<String>, typed: String): PickerOptions {
        val query = typed.trim()
        // A blank query shows every choice unfiltered.
        val filtered = if (query.isEmpty()) choices else choices.filter { it.contains(query, ignoreCase = true) }
        // Null for a blank query or an exact case-insensitive match, so no duplicate is offered.
        val createable = query.takeIf { it.isNotEmpty() && choices.none { choice -> choice.equals(it, ignoreCase = true) } }
        return PickerOptions(filtered, createable)
    }

    /**
     * Reuse an existing value's exact spelling (Alloy→alloy) instead of minting a
     * duplicate that differs only in case. Returns the existing spelling from
     * [choices], or null when the trimmed [value] is new.
     */
    fun existing(choices: List<String>, value: String): String? {
        val typed = value.trim()
        // When several spellings match, the first in list order wins.
        return choices.firstOrNull { it.equals(typed, ignoreCase = true) }
    }

    /**
     * Counts ignore case, so ["Alloy", "alloy", "Brass"] gives Alloy=2 and Brass=1 under the first
     * spelling.
     */
    private fun counts(values: List<String>): List<LabelCount> =
        choices(values).map { choice -> LabelCount(choice, values.count { it.equals(choice, true) }) }

    /**
     * A null filter passes everything, and a null value fails any non-null filter.
     */
    private fun matches(value: String?, filter: String?): Boolean =
        filter == null || value?.equals(filter, true) == true

    private fun within(value: String?, filter: String?): Boolean =
        filter == null || value?.let { LocationPath.isWithin(it, filter) } == true

    /**
     * distinctBy keeps the first spelling seen, so ["alloy", "Alloy", "Brass"] becomes ["alloy",
     * "Brass"] whatever the sort order.
     */
    private fun choices(values: List<String>): List<String> =
        values.distinctBy { it.lowercase() }
            .sortedWith(String.CASE_INSENSITIVE_ORDER)
}
