/*
 * Null-guard and Boolean helpers that run a block only under a condition.
 */
package com.vk.push.common.utils

inline fun <T1 : Any, T2 : Any, R : Any> multiLet(p1: T1?, p2: T2?, block: (T1, T2) -> R): R? =
    if (p1 == null || p2 == null) null else block(p1, p2)

inline fun Boolean.ifTrue(block: () -> Unit): Boolean {
    if (this) block()
    // Returns the receiver so calls can chain.
    return this
}
