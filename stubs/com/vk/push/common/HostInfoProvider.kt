// Stand-in for the push SDK's HostInfoProvider (com.vk.push.common, absent from this repo): where a
// push-SDK service is reached; a null port means the scheme's default.
package com.vk.push.common

interface HostInfoProvider {
    val scheme: String
    val host: String
    val port: Int?
}
