package au.solraro.assetlog.data

import au.solraro.assetlog.scheduling.MeterTrigger
import au.solraro.assetlog.scheduling.Reading
import au.solraro.assetlog.scheduling.SchedulingEngine
import kotlin.time.Instant

/**
 * What's due: every active task whose asset exists, evaluated against its
 * meters' readings at the current moment, ordered by the urgency of the
 * driving trigger.
 */
class DueService(private val store: AssetlogStore) {

    var engine: SchedulingEngine = SchedulingEngine()

    fun dueItems(): List<DueItem> {
        // One timestamp for every task, so all items are evaluated against the same moment.
        val now = store.now()
        // Caches null too, so a missing asset is looked up once and each of its tasks is dropped.
        val assetCache = mutableMapOf<String, Asset?>()
        // Keyed by meter and shared across tasks, so a meter used by several tasks is read once.
        val readingsCache = mutableMapOf<String, List<Reading>>()
        return store.tasks.activeTasks()
            .mapNotNull { task ->
                val asset = assetCache.getOrPut(task.assetId) {
                    store.assets.get(task.assetId)
                } ?: return@mapNotNull null

                // Only meter triggers need readings, and a meter named twice in one task yields
                // one map entry.
                val meterReadings = task.triggers.filterIsInstance<MeterTrigger>()
                    .associate { trigger ->
                        trigger.meterId to readingsCache.getOrPut(trigger.meterId) {
                            store.meters.readings(trigger.meterId).map {
                                Reading(it.lifetimeValue, it.recordedAt)
                            }
                        }
                    }

                // Items are then sorted by URGENCY applied to each evaluation's driving trigger.
                DueItem(
                    asset = asset,
                    task = task,
                    evaluation = engine.evaluateTask(
                        triggers = task.triggers,
                        readingsByMeter = meterReadings,
                        now = now,
                        timeZone = store.timeZone,
                    ),
                )
            }
            .sortedWith(compareBy(SchedulingEngine.URGENCY) { it.evaluation.driver })
    }

    /**
     * Meters used by active tasks whose readings are older than the asset's
     * (or global) staleness window, measured from its last reading or, for a
     * never-read meter, the meter's creation.
     */
    fun staleMeters(): List<StaleMeter> {
        val now = store.now()
        return store.tasks.activeTasks()
            .flatMap { it.triggers }
            .filterIsInstance<MeterTrigger>()
            .map { it.meterId }
            .distinct()
            .mapNotNull { meterId ->
                val meter = store.meters.get(meterId) ?: return@mapNotNull null
                val asset = store.assets.get(meter.assetId) ?: return@mapNotNull null
                // Null for a never-read meter, where staleness is measured from the meter's
                // creation instead.
                val lastReading = store.meters.latestReading(meterId)?.recordedAt
                // The asset's own window takes precedence over the engine-wide threshold.
                val staleDays = asset.staleReadingDays ?: engine.thresholds.staleReadingDays
                if (engine.isReadingStale(lastReading, meter.createdAt, now, staleDays)) {
                    StaleMeter(asset, meter, lastReading)
                } else null
            }
    }
}
