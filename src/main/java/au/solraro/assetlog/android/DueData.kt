/*
 * Carries the task rows and stale meters together as one value.
 */
package au.solraro.assetlog.android

import au.solraro.assetlog.data.StaleMeter
import au.solraro.assetlog.data.TaskRow

internal data class DueData(val tasks: List<TaskRow>, val stale: List<StaleMeter>)
