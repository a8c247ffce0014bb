@file:JvmName("SpecRepositoryKt")

package au.solraro.assetlog.data

import au.solraro.assetlog.db.Asset_specs

/**
 * sort_order is stored as a Long and narrowed to Int for the model.
 */
fun Asset_specs.toModel(): AssetSpec = AssetSpec(
    id = id, assetId = asset_id, group = spec_group, label = label, value = value_text,
    unit = unit, oemPartNo = oem_part_no, aftermarketPartNo = aftermarket_part_no,
    note = note, sortOrder = sort_order.toInt(),
)
