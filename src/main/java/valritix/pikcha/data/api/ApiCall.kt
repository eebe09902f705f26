/*
 * Turns Retrofit suspend calls into Result values. apiCall and apiCallNoContent share the private
 * call helper and differ only in how a successful response becomes a value. On a non-2xx response,
 * the error code is taken from the body and mapped to a GroupError when known, otherwise wrapped
 * in ApiException.
 */
package valritix.pikcha.data.api

import valritix.pikcha.domain.group.model.GroupError
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import retrofit2.Response

internal suspend fun <T> apiCall(
    json: Json,
    request: suspend () -> Response<T>
): Result<T> =
    call(json, request) { response ->
        response.body()
            ?.let { Result.success(it) }
            ?: Result.failure(ApiException(response.code(), "empty_body"))
    }

internal suspend fun apiCallNoContent(
    json: Json,
    request: suspend () -> Response<Unit>
): Result<Unit> =
    call(json, request) { Result.success(Unit) }

/**
 * Общий шов HTTP-вызова: ошибки всегда разбираются одинаково — {error} из тела,
 * типизированные [GroupError] и отмена корутины наружу, как положено (отмену
 * глотать нельзя — сломает structured concurrency).
 */
private suspend fun <T, R> call(
    json: Json,
    request: suspend () -> Response<T>,
    onSuccess: (Response<T>) -> Result<R>
): Result<R> = try {
    val response = request()
    if (response.isSuccessful) onSuccess(response) else {
        val raw = response.errorBody()?.string()
        val code = raw?.let {
            // A body that is missing, not JSON or lacks the field gives a null code instead of an
            // exception.
            runCatching { json.decodeFromString(ErrorResponse.serializer(), it).error }.getOrNull()
        }
        // For example, a 404 with error "invite_not_found" becomes
        // GroupError.InviteNotFound("invite_not_found", 404), and a 500 with an unknown code
        // becomes ApiException(500, that code).
        Result.failure(code.toGroupError(response.code()) ?: ApiException(response.code(), code))
    }
} catch (e: CancellationException) {
    throw e
} catch (e: Exception) {
    // I/O and conversion errors are returned as failures and never thrown to the caller.
    Result.failure(e)
}

// Код ошибки из тела ответа → типизированная GroupError; неизвестный код → null.
private fun String?.toGroupError(httpCode: Int): GroupError? = when (this) {
    "picture_too_large", "picture_unreadable", "picture_required" ->
        GroupError.PictureUnreadable(this, httpCode)

    "own_invite" -> GroupError.OwnInvite(this, httpCode)
    "group_not_found", "request_not_found" -> GroupError.GroupNotFound(this, httpCode)
    "invite_not_found" -> GroupError.InviteNotFound(this, httpCode)
    else -> null
}
