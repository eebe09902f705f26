// Stand-in for the push SDK's route index storage contract and its file store (absent from this
// repo): the chosen host index per route key, kept in one JSON file under the app's files dir.
package com.vk.push.core.network.http.networkpolicy

import android.content.Context
import com.vk.push.core.filedatastore.FileDataStore
import java.io.File
import java.util.concurrent.ConcurrentHashMap

internal interface RouteIndexStorage {
    suspend fun read(key: String): Int?
    suspend fun write(key: String, index: Int): Boolean
}

private val routeDataStores = ConcurrentHashMap<String, FileDataStore<NetworkPolicyRouteData>>()

// One store per file, so every router of the process edits the file under one lock.
internal fun Context.getNetworkPolicyRouteDataStore(): FileDataStore<NetworkPolicyRouteData> {
    val file = File(filesDir, "vkpns_network_policy_routes.json")
    return routeDataStores.getOrPut(file.path) { FileDataStore(file, NetworkPolicyRouteData) }
}
