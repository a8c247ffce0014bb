package au.solraro.assetlog.photo

/** Which part of a crop the user is dragging: a corner re-shapes the quad,
 *  [MOVE] translates the whole thing. */
enum class CropHandle { TOP_LEFT, TOP_RIGHT, BOTTOM_RIGHT, BOTTOM_LEFT, MOVE }
