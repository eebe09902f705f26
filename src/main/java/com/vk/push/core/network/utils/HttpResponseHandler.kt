/*
 * Converts a raw HTTP result into a typed Result, turning transport failures, error bodies and
 * unsuccessful statuses into failures.
 */
package com.vk.push.core.network.utils

import com.vk.push.core.network.exception.VkpnsRequestException
import com.vk.push.core.network.exception.VkpnsRequestWithErrorBodyException
import com.vk.push.core.network.http.HttpResponse

internal infix fun <T : Any> Result<HttpResponse>.handleVkpnsResponse(
    parseSuccess: (String) -> T
): Result<T> {
    return try {
        val httpResponse = this.getOrThrow()
        // The error body is checked before the status, so even a successful status with an error
        // body yields VkpnsRequestWithErrorBodyException carrying the body's code.
        if (httpResponse.body.hasErrorBody()) {
            val errorResponse = httpResponse.body.parseErrorResponse()
            Result.failure(
                VkpnsRequestWithErrorBodyException(
                    message = errorResponse.toString(),
                    code = errorResponse.code
                )
            )
        } else if (httpResponse.isSuccessful) {
            Result.success(parseSuccess(httpResponse.body))
        } else {
            Result.failure(VkpnsRequestException(httpResponse.message.orEmpty(), httpResponse.code))
        }
    } catch (exception: Exception) {
        Result.failure(exception)
    }
}
