/*
 * Turns the key-to-index map into a JSON object nested under one field, and rebuilds the map by
 * reading each key of that nested object as an integer.
 */
package com.vk.push.core.network.http.networkpolicy

import com.vk.push.core.filedatastore.JsonDeserializer
import com.vk.push.core.filedatastore.JsonSerializer
import org.json.JSONObject

internal data class NetworkPolicyRouteData(val indices: Map<String, Int>) : JsonSerializer {
    override fun toJson(): JSONObject {
        return JSONObject().put(INDICES_KEY, JSONObject(indices))
    }

    companion object : JsonDeserializer<NetworkPolicyRouteData> {
        override fun JSONObject.fromJson(): NetworkPolicyRouteData {
            return NetworkPolicyRouteData(
                indices = getJSONObject(INDICES_KEY)
                    .let { indices ->
                        indices.keys().asSequence().associateWith {
                            // getInt throws JSONException if a value can't be read as an int, and
                            // getJSONObject throws if the indices field is absent.
                            indices.getInt(it)
                        }
                    },
            )
        }

        private const val INDICES_KEY = "indices"
    }
}
