// Stand-in for the push SDK's AppInfo (com.vk.push.common, absent from this repo): an app known to
// the push service, by package name and public key.
package com.vk.push.common

data class AppInfo(val packageName: String, val pubKey: String)
