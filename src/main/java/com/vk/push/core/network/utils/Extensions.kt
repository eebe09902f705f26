/*
 * Turns a HostInfoProvider's scheme, host and port into either a UrlBuilder or settings on an
 * Android Uri.Builder.
 */
package com.vk.push.core.network.utils

import android.net.Uri
import com.vk.push.common.HostInfoProvider

internal fun HostInfoProvider.getHostInfoHttpBuilder(): UrlBuilder {
    return UrlBuilder(this)
}

internal fun Uri.Builder.hostInfo(hostInfoProvider: HostInfoProvider): Uri.Builder = this
    .scheme(hostInfoProvider.scheme)
    .encodedAuthority(
        if (hostInfoProvider.port != null) {
            "${hostInfoProvider.host}:${hostInfoProvider.port}"
        } else {
            hostInfoProvider.host
        }
    )
