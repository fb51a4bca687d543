// Stand-in for the VPN library de.blinkt.openvpn, which no registry serves: reads an OpenVPN client config,
// a directive with its arguments on each line, and makes a VpnProfile of its servers.
package de.blinkt.openvpn.core

import de.blinkt.openvpn.VpnProfile
import java.io.BufferedReader
import java.io.IOException
import java.io.Reader

class ConfigParser {
    class ConfigParseError(message: String) : IOException(message)

    private val options = LinkedHashMap<String, MutableList<List<String>>>()

    /** Keeps every directive read before a line that it cannot read, then throws ConfigParseError. */
    fun parseConfig(reader: Reader?) {
        val lines = BufferedReader(reader ?: throw ConfigParseError("No config")).readLines().iterator()
        var number = 0
        while (lines.hasNext()) {
            val line = lines.next().trim()
            number++
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) continue
            val block = BLOCK.matchEntire(line)
            if (block != null) {
                val tag = block.groupValues[1]
                val body = StringBuilder()
                while (true) {
                    if (!lines.hasNext()) throw ConfigParseError("<$tag> is not closed")
                    val inner = lines.next()
                    number++
                    if (inner.trim() == "</$tag>") break
                    body.append(inner).append('\n')
                }
                options.getOrPut(tag) { ArrayList() }.add(listOf(body.toString()))
                continue
            }
            if (line.count { it == '"' } % 2 != 0) throw ConfigParseError("Line $number: unclosed quote")
            val words = WORD.findAll(line).map { it.groups[1]?.value ?: it.value }.toList()
            if (!words[0].matches(NAME)) throw ConfigParseError("Line $number: $line")
            options.getOrPut(words[0]) { ArrayList() }.add(words.drop(1))
        }
    }

    /** The servers of each `remote host [port] [proto]`, with `port` (1194) and `proto` (udp) as defaults. */
    fun convertProfile(): VpnProfile {
        val profile = VpnProfile()
        val port = options["port"]?.lastOrNull()?.firstOrNull() ?: "1194"
        val proto = options["proto"]?.lastOrNull()?.firstOrNull() ?: "udp"
        for (remote in options["remote"].orEmpty().filter { it.isNotEmpty() }) {
            profile.mConnections.add(VpnProfile.Connection(remote[0], remote.getOrNull(1) ?: port, remote.getOrNull(2) ?: proto))
        }
        return profile
    }

    private companion object {
        val NAME = Regex("[a-z][a-z0-9-]*")
        val BLOCK = Regex("<(${NAME.pattern})>")
        val WORD = Regex("\"([^\"]*)\"|[^\\s\"]+")
    }
}
