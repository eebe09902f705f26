/*
 * Runs suspend work from a broadcast receiver on a coroutine scope while the broadcast is held
 * open with goAsync.
 */
package com.vk.push.core.utils

import android.content.BroadcastReceiver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

const val GO_ASYNC_TIMEOUT_MILLIS = 9_000L

const val BROADCAST_FALLBACK_WORKER_DELAY_MILLIS = 10_000L

internal fun BroadcastReceiver.goAsyncWithTimeout(
    scope: CoroutineScope,
    timeoutMillis: Long = GO_ASYNC_TIMEOUT_MILLIS,
    block: suspend () -> Unit,
) {
    val pendingResult = goAsync()
    scope.launch {
        try {
            // Work still running after the timeout (9000 ms by default) is cancelled and gives
            // null.
            withTimeoutOrNull(timeoutMillis) { block() }
        } finally {
            // finish runs whether the block completes, throws or times out.
            pendingResult.finish()
        }
    }
}
