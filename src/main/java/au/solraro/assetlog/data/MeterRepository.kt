package au.solraro.assetlog.data

import au.solraro.assetlog.core.Timestamps
import au.solraro.assetlog.db.Meter_readings
import au.solraro.assetlog.db.Meters

fun Meters.toModel() = Meter(id, asset_id, MeterType.valueOf(meter_type), MeterUnit.fromCode(unit), label, is_primary != 0L, Timestamps.parse(created_at))
/**
 * Stored flags are Longs, and any nonzero value reads as true. valueOf throws if the stored source
 * name matches no entry.
 */
fun Meter_readings.toModel() = MeterReading(id, meter_id, value_, offset_value, is_replacement != 0L, Timestamps.parse(recorded_at), ReadingSource.valueOf(source), note)
