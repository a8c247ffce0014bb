/*
 * Groups a task's overall status, its driving trigger and every trigger evaluation.
 */
package au.solraro.assetlog.scheduling

data class TaskEvaluation(
    val status: DueStatus,
    val driver: TriggerEvaluation,
    val triggers: List<TriggerEvaluation>,
)
