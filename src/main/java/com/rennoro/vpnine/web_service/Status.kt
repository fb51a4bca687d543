/*
 * Plain holder for the strings status and locked, both empty by default.
 */
package com.rennoro.vpnine.web_service

data class Status(
    var status: String = "",
    var locked: String = ""
)
