// Stand-in for the push SDK's SendTestPushResult (com.vk.push.core.test, absent from this repo): the
// push server accepted a test push.
package com.vk.push.core.test

object SendTestPushResult
