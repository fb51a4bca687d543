/*
 * Checks that EncryptData.encrypt gives Base64 of the UTF-8 bytes with a trailing newline, and
 * that decrypt restores a long string with non-ASCII characters unchanged.
 */
package com.rennoro.vpnine

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EncryptDataTest {
    @Test
    fun encryptData_isBase64OfUtf8AndDecryptUndoesIt() {
        assertEquals("w6lhdQ==\n", EncryptData().encrypt("éau"))
        val long = """{"blocked":[{"app":"org.example.mail"}],"note":"ünïcode ${"x".repeat(80)}"}"""
        assertEquals(long, EncryptData().decrypt(EncryptData().encrypt(long)))
    }
}
