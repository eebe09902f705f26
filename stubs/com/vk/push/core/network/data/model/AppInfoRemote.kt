// Stand-in for the push SDK's AppInfoRemote (com.vk.push.core.network.data.model, absent from this
// repo): an app as the push server lists it, arbiter flag included.
package com.vk.push.core.network.data.model

data class AppInfoRemote(val packageName: String, val pubKey: String, val isArbiter: Boolean)
