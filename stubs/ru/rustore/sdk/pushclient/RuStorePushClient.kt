// Stand-in for the RuStore push client (ru.rustore.sdk.pushclient, absent from this repo; a push
// service, not rebuilt): after init, getToken gives this install's push token, made once
// (project id + random UUID) and kept in SharedPreferences.
package ru.rustore.sdk.pushclient

import android.app.Application
import android.content.Context
import ru.rustore.sdk.core.tasks.Task
import ru.rustore.sdk.pushclient.messaging.exception.RuStorePushClientException
import java.util.UUID

object RuStorePushClient {
    private const val PREFS = "ru_rustore_push_client"
    private const val KEY_TOKEN = "token"

    @Volatile
    private var application: Application? = null
    @Volatile
    private var projectId: String = ""

    fun init(application: Application, projectId: String) {
        this.application = application
        this.projectId = projectId
    }

    fun getToken(): Task<String> = Task.create {
        val app = application
        if (app == null) {
            setTaskErrorResult(RuStorePushClientException("RuStorePushClient.init was not called"))
        } else {
            setTaskSuccessResult(token(app))
        }
    }

    @Synchronized
    private fun token(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return prefs.getString(KEY_TOKEN, null)
            ?: "$projectId:${UUID.randomUUID()}".also { prefs.edit().putString(KEY_TOKEN, it).apply() }
    }
}
