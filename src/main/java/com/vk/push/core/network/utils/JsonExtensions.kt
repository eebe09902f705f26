/*
 * Maps each element of a JSON array, in index order; an element that is not an object makes
 * getJSONObject throw JSONException.
 */
package com.vk.push.core.network.utils

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

@Throws(JSONException::class)
internal inline fun <T> JSONArray.map(transform: (JSONObject) -> T): List<T> =
    (0 until length()).map { i -> transform(getJSONObject(i)) }
