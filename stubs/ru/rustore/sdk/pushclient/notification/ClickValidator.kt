// Stand-in for the RuStore push client's notification click checks (absent from this repo), run as
// withContext blocks: ExtrasLoader tells whether the click's extras can be read, ClickValidator
// gives the push message id they carry (null when none).
package ru.rustore.sdk.pushclient.notification

import android.os.Bundle
import kotlinx.coroutines.CoroutineScope

internal class ExtrasLoader(private val extras: Bundle) : suspend (CoroutineScope) -> Boolean {
    // Reading the keys unparcels the bundle; a bundle that cannot be read is not a push click.
    override suspend fun invoke(scope: CoroutineScope): Boolean =
        runCatching { extras.keySet().isNotEmpty() }.getOrDefault(false)
}

internal class ClickValidator(private val extras: Bundle) : suspend (CoroutineScope) -> String? {
    override suspend fun invoke(scope: CoroutineScope): String? =
        extras.getString(MESSAGE_ID_KEY)?.takeIf { it.isNotBlank() }

    companion object {
        const val MESSAGE_ID_KEY = "ru.rustore.sdk.pushclient.MESSAGE_ID"
    }
}
