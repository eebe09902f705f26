package valritix.pikcha.data.api

import valritix.pikcha.domain.error.CodedError

/**
 * An unexpected response from the backend, carrying its HTTP status code and
 * the error message it returned, if any.
 */
class ApiException(val httpCode: Int, val error: String?) : Exception("HTTP $httpCode: $error"), CodedError {
    /**
     * A null error is left out, so a 404 with no message gives just "HTTP 404".
     */
    override val errorCode: String
        get() = listOfNotNull("HTTP $httpCode", error).joinToString(" · ")
}
