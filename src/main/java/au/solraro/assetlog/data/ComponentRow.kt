package au.solraro.assetlog.data

import au.solraro.assetlog.core.Timestamps

/** A component with the number of its tasks and the next one due. */
data class ComponentRow(
    val component: Component,
    val taskCount: Int,
    val nextDue: TaskRow?,
) {
    /** The install date as ISO text, or null when there is none. */
    val installedOnIso: String? get() = component.installedOn?.let(Timestamps::formatDate)
}
