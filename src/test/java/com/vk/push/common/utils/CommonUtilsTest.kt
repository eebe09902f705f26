/*
 * Checks three small helpers: multiLet calls its block only when both arguments are non-null,
 * ifTrue runs its block only for true and returns the receiver, and existsSafe reports false both
 * for a deleted file and when exists throws SecurityException.
 */
package com.vk.push.common.utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

class CommonUtilsTest {

    @Test
    fun multiLetIfTrueAndExistsSafe() {
        assertEquals("a1", multiLet("a", 1) { s, n -> s + n })
        assertNull(multiLet<String, Int, String>(null, 1) { s, n -> s + n })
        assertNull(multiLet<String, Int, String>("a", null) { s, n -> s + n })

        var runs = 0
        assertTrue(true.ifTrue { runs++ })
        assertFalse(false.ifTrue { runs++ })
        assertEquals(1, runs)

        val file = File.createTempFile("exists", null)
        assertTrue(file.existsSafe())
        file.delete()
        assertFalse(file.existsSafe())
        val denied = object : File("denied") {
            override fun exists(): Boolean = throw SecurityException("denied")
        }
        assertFalse(denied.existsSafe())
    }
}
