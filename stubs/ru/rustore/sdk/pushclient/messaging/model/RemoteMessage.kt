// Stand-in for the RuStore push client's RemoteMessage (absent from this repo): a received push, its
// id and data.
package ru.rustore.sdk.pushclient.messaging.model

data class RemoteMessage(
    val messageId: String? = null,
    val data: Map<String, String> = emptyMap(),
)
