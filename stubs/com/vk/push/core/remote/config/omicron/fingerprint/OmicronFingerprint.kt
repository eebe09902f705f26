// Stand-in for the push SDK's omicron fingerprint contract (absent from this repo): a source of
// key/value pairs about the device or app, added to a config request.
package com.vk.push.core.remote.config.omicron.fingerprint

fun interface OmicronFingerprint {
    fun collect(dataBuilder: MutableMap<String, Any>)
}
