// Stand-in for the push SDK's omicron config types (com.vk.push.core.remote.config.omicron, absent
// from this repo): the config environment, and which config (URL) for which app id is asked for.
package com.vk.push.core.remote.config.omicron

enum class OmicronEnvironment {
    PRODUCTION,
    DEVELOPMENT,
}

class DataId(val url: String, val appId: String)
