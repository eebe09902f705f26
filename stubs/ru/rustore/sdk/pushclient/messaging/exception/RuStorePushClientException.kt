// Stand-in for the RuStore push client's error type (absent from this repo).
package ru.rustore.sdk.pushclient.messaging.exception

class RuStorePushClientException(message: String, cause: Throwable? = null) : Exception(message, cause)
