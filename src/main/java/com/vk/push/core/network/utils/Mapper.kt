/*
 * Converts remote app records to AppInfo, keeping only the package name and the public key.
 */
package com.vk.push.core.network.utils

import com.vk.push.common.AppInfo
import com.vk.push.core.network.data.model.AppInfoRemote

internal fun AppInfoRemote.toAppInfo(): AppInfo = AppInfo(
    packageName = packageName,
    pubKey = pubKey
)

// Arbiter apps come first
internal fun List<AppInfoRemote>.getSortedAppInfoListByArbiter(): List<AppInfo> =
    sortedWith(compareBy { !it.isArbiter }).map {
        it.toAppInfo()
    }
