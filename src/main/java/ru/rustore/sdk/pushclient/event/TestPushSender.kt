/*
 * Sends a test push through the repository only when a push token was obtained. Otherwise it logs
 * a warning and returns a failure without calling the repository.
 */
package ru.rustore.sdk.pushclient.event

import com.vk.push.common.Logger
import com.vk.push.core.test.SendTestPushResult
import ru.rustore.sdk.pushclient.model.TestPushRequest
import ru.rustore.sdk.pushclient.repository.TestPushRepository

internal class TestPushSender(
    private val testPushRepository: TestPushRepository,
    private val logger: Logger
) {
    suspend fun sendTestPush(
        token: Result<String>,
        request: TestPushRequest
    ): Result<SendTestPushResult> {
        if (token.isFailure) {
            logger.warn("Unable to send test push, token is not exists. You need to get Push Token before use sendTestPush")
            // The token's exception becomes the cause of a new Exception, not the returned error
            // itself.
            return Result.failure(Exception(token.exceptionOrNull()))
        }

        logger.info("Start send test push")
        // getOrThrow cannot throw here, since failed tokens returned above.
        return testPushRepository.sendTestPush(token.getOrThrow(), request)
    }
}
