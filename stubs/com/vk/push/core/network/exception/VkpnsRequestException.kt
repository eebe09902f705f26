// Stand-in for the push SDK's request exceptions (com.vk.push.core.network.exception, absent from
// this repo): a failed HTTP status, and an error reported in the response body with its code.
package com.vk.push.core.network.exception

class VkpnsRequestException(message: String, val httpStatusCode: Int) : Exception(message)

class VkpnsRequestWithErrorBodyException(message: String, val code: Int) : Exception(message)
