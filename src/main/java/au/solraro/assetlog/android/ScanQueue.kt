package au.solraro.assetlog.android

import android.util.Log
import au.solraro.assetlog.data.Asset
import au.solraro.assetlog.data.AssetlogStore
import au.solraro.assetlog.scan.ScanFailed
import au.solraro.assetlog.scan.ScanFailure
import au.solraro.assetlog.scan.ScanOutcome
import au.solraro.assetlog.scan.ScanRetry
import au.solraro.assetlog.scan.ScanSucceeded
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Valuation scans that outlive the screen that started them. A scan is
 * [start]ed from any screen; on-screen cards follow [jobs] wherever the
 * asset shows.
 *
 * Scans may be started together, but only one talks to Gemini at a time
 * ([sending]); a failed try is retried when [ScanRetry] gives a delay for it.
 *
 * In-process only: a scan dies with the process and the job map is gone.
 */
object ScanQueue {

    /**
     * SupervisorJob keeps one scan's failure from cancelling the other scans.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val sending = Mutex()
    private val _jobs = MutableStateFlow<Map<String, ScanJob>>(emptyMap())
    val jobs: StateFlow<Map<String, ScanJob>> = _jobs.asStateFlow()

    /**
     * Start a scan. `false` means one was already running for this asset,
     * so nothing new was started.
     */
    fun start(store: AssetlogStore, keys: GeminiKeyStore, assetId: String): Boolean {
        var started = false
        // update may rerun this lambda under contention, so started always reflects the attempt
        // that was applied. Check and insert are one atomic step, so two starts for one asset
        // launch a single run.
        _jobs.update { jobs ->
            started = jobs[assetId] !is ScanJob.Running
            if (started) jobs + (assetId to ScanJob.Running(1, true)) else jobs
        }
        if (started) scope.launch { run(store, keys, assetId) }
        return started
    }

    /** Drop a finished scan's card from view. Running scans are left alone. */
    fun dismiss(assetId: String) {
        _jobs.update { jobs -> if (jobs[assetId] is ScanJob.Finished) jobs - assetId else jobs }
    }

    private suspend fun run(store: AssetlogStore, keys: GeminiKeyStore, assetId: String) {
        var attempt = 1
        var lastFailure: ScanFailed? = null
        while (true) {
            val outcome: ScanOutcome = runCatching {
                // The lock covers only the Gemini call, not the retry delay, so a scan waiting to
                // retry never blocks other queued scans.
                sending.withLock {
                    set(assetId, ScanJob.Running(attempt, lastFailure = lastFailure))
                    GeminiScanner.scan(store, assetId, keys)
                }
            }.getOrElse { throwable ->
                // Whatever breaks, the job still ends with an outcome, so a
                // card can never spin forever.
                Log.e("assetlog", "Scan crashed", throwable)
                ScanFailed(ScanFailure.SERVICE, throwable.message ?: "Scan failed")
            }
            // wait is null on success or when ScanRetry gives no delay for this failure; both end
            // the job.
            val wait = (outcome as? ScanFailed)?.let { ScanRetry.delaySeconds(it, attempt) }
            if (wait == null) {
                finish(store, assetId, outcome)
                return
            }
            lastFailure = outcome
            Log.w(
                "assetlog",
                "Scan try $attempt failed (${outcome.reason} ${outcome.detail}); trying again in $wait s"
            )
            set(
                assetId,
                ScanJob.Running(
                    attempt + 1,
                    retryAt = System.currentTimeMillis() + wait * 1000L,
                    lastFailure = lastFailure
                )
            )
            delay(wait * 1000L)
            attempt++
            set(assetId, ScanJob.Running(attempt, true, lastFailure = lastFailure))
        }
    }

    private fun finish(store: AssetlogStore, assetId: String, outcome: ScanOutcome) {
        // The estimate is saved before the card flips to Finished, so a
        // visible estimate is a persisted one; one that cannot be saved shows as failed.
        var shown = outcome
        if (outcome is ScanSucceeded) {
            runCatching { store.valuations.record(assetId, outcome.scan) }
                .onFailure {
                    Log.e("assetlog", "Could not save the estimate", it)
                    shown = ScanFailed(ScanFailure.SERVICE, it.message ?: "Could not save the estimate")
                }
        }
        if (outcome is ScanFailed) {
            Log.w("assetlog", "Scan failed: ${outcome.reason} ${outcome.detail}")
        }
        // Best-effort: a failing read must not cost the card.
        val asset: Asset? = runCatching { store.assets.get(assetId) }.getOrNull()
        set(assetId, ScanJob.Finished(shown, asset))
    }

    private fun set(assetId: String, job: ScanJob) {
        // update applies the change atomically, so concurrent writes for other assets are kept.
        _jobs.update { it + (assetId to job) }
    }
}
