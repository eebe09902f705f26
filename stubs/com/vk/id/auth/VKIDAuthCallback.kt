// Stand-in for the VK ID SDK's sign-in callback types (com.vk.id.auth, absent from this repo).
package com.vk.id.auth

import com.vk.id.AccessToken
import com.vk.id.VKIDAuthFail

class AuthCodeData(val code: String)

interface VKIDAuthCallback {
    fun onAuth(accessToken: AccessToken)

    fun onAuthCode(data: AuthCodeData, isCompletion: Boolean)

    fun onFail(fail: VKIDAuthFail)
}
