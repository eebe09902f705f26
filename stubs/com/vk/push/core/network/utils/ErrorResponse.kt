// Stand-in for the push SDK's error-body parsing (com.vk.push.core.network.utils, absent from this
// repo): an error body is a JSON object {"error": {"code": <int>, "message": <string>}}.
package com.vk.push.core.network.utils

import org.json.JSONObject

internal data class ErrorResponse(val code: Int, val message: String)

private const val ERROR_KEY = "error"

internal fun String.hasErrorBody(): Boolean =
    runCatching { JSONObject(this).has(ERROR_KEY) }.getOrDefault(false)

internal fun String.parseErrorResponse(): ErrorResponse =
    JSONObject(this).getJSONObject(ERROR_KEY).let {
        ErrorResponse(code = it.getInt("code"), message = it.optString("message"))
    }
