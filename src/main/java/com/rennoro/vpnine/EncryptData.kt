/*
 * Turns text into Base64 of its UTF-8 bytes; decrypt reverses encrypt.
 */
package com.rennoro.vpnine

import android.util.Base64

class EncryptData {
    fun encrypt(input: String): String {
        return Base64.encodeToString(input.toByteArray(Charsets.UTF_8), Base64.DEFAULT)
    }

    fun decrypt(input: String?): String {
        return String(Base64.decode(input, Base64.DEFAULT), Charsets.UTF_8)
    }
}
