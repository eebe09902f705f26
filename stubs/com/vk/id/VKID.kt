// Stand-in for the VK ID SDK (com.vk.id, absent from this repo; a sign-in service, not rebuilt):
// authorize signs in one local VK user, taken from the system property "vkid.user" (default
// "1001"), answering the access token "vk:<user>"; the value "cancel" makes it answer Canceled.
package com.vk.id

import android.content.Context
import com.vk.id.auth.VKIDAuthCallback

class AccessToken(val token: String)

sealed class VKIDAuthFail(val description: String) {
    class Canceled(description: String) : VKIDAuthFail(description)

    class NotInitialized(description: String) : VKIDAuthFail(description)
}

class VKID private constructor() {
    @Volatile
    private var initialized = false

    fun authorize(callback: VKIDAuthCallback) {
        val user = System.getProperty(USER_PROPERTY, DEFAULT_USER).orEmpty()
        when {
            !initialized -> callback.onFail(VKIDAuthFail.NotInitialized("VKID.init was not called"))
            user == CANCEL -> callback.onFail(VKIDAuthFail.Canceled("User canceled sign-in"))
            else -> callback.onAuth(AccessToken("vk:$user"))
        }
    }

    companion object {
        private const val USER_PROPERTY = "vkid.user"
        private const val DEFAULT_USER = "1001"
        private const val CANCEL = "cancel"

        val instance = VKID()

        fun init(context: Context) {
            instance.initialized = true
        }
    }
}
