// Stand-in for the RuStore push client's ClickEventProcessor (absent from this repo): sends the
// click of a push notification for the message id in the extras, logging the outcome.
package ru.rustore.sdk.pushclient.event

import android.os.Bundle
import com.vk.push.common.Logger
import ru.rustore.sdk.pushclient.notification.ClickValidator
import ru.rustore.sdk.pushclient.repository.ClickEventRepository

internal class ClickEventProcessor(
    val clickEventRepository: ClickEventRepository,
    logger: Logger,
) {
    val logger = logger.createLogger("ClickEventProcessor")

    suspend fun sendClickEvent(extras: Bundle, actionId: String) {
        val messageId = extras.getString(ClickValidator.MESSAGE_ID_KEY) ?: return
        clickEventRepository.sendClickEvent(messageId, actionId)
            .onSuccess { logger.info("clickSDKNotificationEvent sent") }
            .onFailure { logger.warn("clickSDKNotificationEvent failed", it) }
    }
}
