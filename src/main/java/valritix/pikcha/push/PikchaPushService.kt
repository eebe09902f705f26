/*
 * Connects the RuStore push client to the app. init fetches a device token at startup, and the
 * service's onNewToken callback handles later tokens. Both pass the token to sendToken, which
 * launches ProfileRepository.setPushToken on the app-wide scope. An incoming message only triggers
 * an immediate groups refresh, and its content is not read. Push-client errors are only logged.
 */
package valritix.pikcha.push

import android.app.Application
import android.util.Log
import valritix.pikcha.AppContainer
import valritix.pikcha.appContainer
import valritix.pikcha.sync.GroupsRefreshWorker
import kotlinx.coroutines.launch
import ru.rustore.sdk.pushclient.RuStorePushClient
import ru.rustore.sdk.pushclient.messaging.exception.RuStorePushClientException
import ru.rustore.sdk.pushclient.messaging.model.RemoteMessage
import ru.rustore.sdk.pushclient.messaging.service.RuStoreMessagingService

/**
 * Сервис пуш-уведомлений RuStore. Работает только при сборке с сервером
 * и непустом ID проекта.
 */
class PikchaPushService : RuStoreMessagingService() {

    /** Токен выдан или обновился — отдаём серверу. */
    override fun onNewToken(token: String) {
        sendToken(applicationContext.appContainer, token)
    }

    /** Пришло сообщение — обновляем группы. */
    override fun onMessageReceived(message: RemoteMessage) {
        GroupsRefreshWorker.refreshNow(applicationContext)
    }

    override fun onError(errors: List<RuStorePushClientException>) {
        // Each exception is logged separately at warning level.
        errors.forEach { Log.w(TAG, "RuStore push error", it) }
    }

    companion object {
        private const val TAG = "PikchaPush"

        /** Подключает пуш-клиент RuStore и отправляет полученный токен на сервер. */
        fun init(application: Application, container: AppContainer) {
            val projectId = "YOUR_RUSTORE_PROJECT_ID"
            // Without a server or with a blank project ID, the client is never initialized, so
            // getToken is never called.
            if (!container.usesServer || projectId.isBlank()) return
            RuStorePushClient.init(application, projectId)
            RuStorePushClient.getToken()
                .addOnSuccessListener { token -> sendToken(container, token) }
                .addOnFailureListener { Log.w(TAG, "RuStore token unavailable", it) }
        }

        private fun sendToken(container: AppContainer, token: String) {
            // setPushToken suspends, so it is launched on the app-wide scope instead of running
            // inside the callback.
            container.appScope.launch {
                container.profileRepository.setPushToken(token)
            }
        }
    }
}
