package au.solraro.assetlog.data

import au.solraro.assetlog.scheduling.TaskEvaluation

/**
 * A maintenance task paired with the asset it belongs to and its evaluation.
 */
data class DueItem(
    val asset: Asset,
    val task: MaintenanceTask,
    val evaluation: TaskEvaluation,
)
