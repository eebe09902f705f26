// Stand-in for the push SDK's omicron UrlEncoder (absent from this repo): form-encodes a value's
// string form as UTF-8.
package com.vk.push.core.remote.config.omicron.util

import java.net.URLEncoder

object UrlEncoder {
    @JvmStatic
    fun encodeUtf8(value: Any): String = URLEncoder.encode(value.toString(), "UTF-8")
}
