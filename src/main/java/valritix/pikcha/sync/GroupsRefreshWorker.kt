/*
 * Refreshes the groups in the background through WorkManager and then redraws every Pikcha widget.
 * doWork makes up to three refresh attempts, updates the widget even when all of them fail, and
 * asks WorkManager to retry on failure. The companion enqueues two separate unique works, one
 * immediate and one every 30 minutes, and both wait for a connected network.
 */
package valritix.pikcha.sync

import android.content.Context
import androidx.glance.appwidget.updateAll
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import valritix.pikcha.appContainer
import valritix.pikcha.ui.widget.PikchaWidget
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.delay

/**
 * Refresca los grupos en segundo plano y actualiza el widget.
 */
class GroupsRefreshWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val ok = refreshWithQuickRetries()

        // This runs before the result is returned, so the widget redraws with whatever the
        // repository holds even after a failed refresh.
        PikchaWidget().updateAll(applicationContext)

        // On retry the one-time request backs off linearly from 10 seconds.
        return if (ok) Result.success() else Result.retry()
    }

    /**
     * With pauses of 1 s and 3 s the sequence is: try, wait 1 s, try, wait 3 s, then a final try
     * whose result is returned.
     */
    private suspend fun refreshWithQuickRetries() =
        applicationContext.appContainer.groupRepository.run {
            for (pause in QUICK_RETRY_PAUSES_MS) {
                // Leaves the run block at the first success and skips the remaining pauses.
                if (refresh().isSuccess) return@run true
                delay(pause)
            }
            refresh().isSuccess
        }

    companion object {
        private const val NOW = "groups-refresh-now"
        private const val PERIODIC = "groups-refresh-periodic"

        private val online = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        /** Pausas entre intentos inmediatos; suman menos de un minuto. */
        private val QUICK_RETRY_PAUSES_MS = listOf(1_000L, 3_000L)

        /**
         * REPLACE cancels an unfinished immediate refresh in favour of this one.
         */
        fun refreshNow(context: Context) {
            val request = OneTimeWorkRequestBuilder<GroupsRefreshWorker>()
                .setConstraints(online)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 10, TimeUnit.SECONDS)
                .build()

            WorkManager.getInstance(context)
                .enqueueUniqueWork(NOW, ExistingWorkPolicy.REPLACE, request)
        }

        /**
         * KEEP leaves an already enqueued periodic request untouched, so repeated calls do not
         * restart its schedule.
         */
        fun schedulePeriodic(context: Context) {
            val request = PeriodicWorkRequestBuilder<GroupsRefreshWorker>(30, TimeUnit.MINUTES)
                .setConstraints(online)
                .build()

            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(PERIODIC, ExistingPeriodicWorkPolicy.KEEP, request)
        }
    }
}
