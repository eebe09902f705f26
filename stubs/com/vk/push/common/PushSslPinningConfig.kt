// Stand-in for the push SDK's PushSslPinningConfig (com.vk.push.common, absent from this repo): pins
// the app adds to the bundled ones (base64 SHA-256 of a certificate's SubjectPublicKeyInfo).
package com.vk.push.common

object PushSslPinningConfig {
    @Volatile
    private var additionalPins: Set<String> = emptySet()

    fun setAdditionalPins(pins: Set<String>) {
        additionalPins = pins.toSet()
    }

    fun getAdditionalPins(): Set<String> = additionalPins
}
