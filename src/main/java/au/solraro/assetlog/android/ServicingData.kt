package au.solraro.assetlog.android

import au.solraro.assetlog.data.ComponentRow
import au.solraro.assetlog.data.HistoryRow
import au.solraro.assetlog.data.MeterRow
import au.solraro.assetlog.data.MeterUnit
import au.solraro.assetlog.data.TaskRow

/** Servicing context: tasks, components, meters, history and the meter units that can be added. */
internal data class ServicingData(
    val tasks: List<TaskRow>,
    val components: List<ComponentRow>,
    val meters: List<MeterRow>,
    val history: List<HistoryRow>,
    val addableMeterUnits: List<MeterUnit>,
)
