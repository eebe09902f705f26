/*
 * Handles a tap on a push notification for the given activity. It reads the launching intent's
 * extras, runs two checks on them on the main thread, and sends a click event only when storage
 * says that message id still needs one.
 */
package ru.rustore.sdk.pushclient.event

import android.app.Activity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.rustore.sdk.pushclient.notification.ClickValidator
import ru.rustore.sdk.pushclient.notification.ExtrasLoader

internal class NotificationClickHandler(
    private val activity: Activity,
    private val controller: ClickEventProcessor,
) {
    suspend fun handle() {
        // Any exception inside is caught and discarded, so handle() never fails its caller.
        runCatching {
            val intent = activity.intent ?: return
            val extras = intent.extras ?: return
            // A missing action is passed on as an empty actionId.
            val actionString = intent.action ?: ""
            // Both checks on the extras run on the main thread
            if (!withContext(Dispatchers.Main, ExtrasLoader(extras))) return
            val messageId = withContext(Dispatchers.Main, ClickValidator(extras))
            // A null id from the validator skips the storage lookup and logs the skip.
            val isNeedNotifyClickEvent = messageId != null &&
                controller.clickEventRepository.storage.shouldNotifyClick(messageId)
            if (isNeedNotifyClickEvent) {
                controller.sendClickEvent(extras = extras, actionId = actionString)
            } else {
                controller.logger.info("clickSDKNotificationEvent skipped")
            }
        }
    }
}
