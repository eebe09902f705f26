// Stand-in for the RuStore push client's TestPushRequest (ru.rustore.sdk.pushclient.model, absent
// from this repo): the notification a test push should show.
package ru.rustore.sdk.pushclient.model

data class TestPushRequest(
    val title: String = "",
    val body: String = "",
    val imgUrl: String = "",
    val data: Map<String, String> = emptyMap(),
)
