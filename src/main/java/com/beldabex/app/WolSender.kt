/*
 * Builds and sends Wake-on-LAN magic packets over UDP. wake parses the MAC text and builds the
 * packet. It sends from one socket to the limited broadcast address plus an optional host, on each
 * port in PORTS. It reports success if any single send went through.
 */
package com.beldabex.app

import android.util.Log
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Sends Wake-on-LAN magic packets. */
object WolSender {

    private const val TAG = "WolSender"
    private val PORTS = intArrayOf(9, 7)

    /**
     * Accepts colons, hyphens or whitespace as separators; "AA:BB:CC:DD:EE:FF" becomes 12 hex
     * digits and six bytes, while any other length or a non-hex digit gives null.
     */
    fun parseMac(mac: String): ByteArray? {
        val hex = mac.trim().replace("[:\\-\\s]".toRegex(), "")
        if (hex.length != 12) return null
        return try {
            ByteArray(6) { i -> hex.substring(i * 2, i * 2 + 2).toInt(16).toByte() }
        } catch (_: NumberFormatException) {
            null
        }
    }

    /**
     * Six 0xFF bytes followed by the MAC repeated 16 times, 102 bytes in all.
     */
    private fun buildMagicPacket(mac: ByteArray): ByteArray {
        val packet = ByteArray(6 + 16 * 6)
        for (i in 0 until 6) packet[i] = 0xFF.toByte()
        for (i in 0 until 16) {
            System.arraycopy(mac, 0, packet, 6 + i * 6, 6)
        }
        return packet
    }

    suspend fun wake(mac: String, host: String?): Boolean = withContext(Dispatchers.IO) {
        val bytes = parseMac(mac) ?: run {
            Log.w(TAG, "Invalid MAC: $mac")
            return@withContext false
        }
        val packet = buildMagicPacket(bytes)
        // A set, so a host equal to the broadcast address gets only one send; loopback names are
        // skipped.
        val targets = mutableSetOf("255.255.255.255")
        if (!host.isNullOrBlank() && host != "127.0.0.1" && host != "localhost") {
            targets.add(host.trim())
        }

        // Stays false when every target fails to resolve or every send throws.
        var sent = false
        DatagramSocket().use { socket ->
            socket.broadcast = true
            for (target in targets) {
                val address = try {
                    InetAddress.getByName(target)
                } catch (e: Exception) {
                    Log.w(TAG, "Cannot resolve WoL target $target", e)
                    continue
                }
                for (port in PORTS) {
                    runCatching {
                        socket.send(DatagramPacket(packet, packet.size, address, port))
                        sent = true
                    }.onFailure { e ->
                        Log.w(TAG, "WoL send to $target:$port failed", e)
                    }
                }
            }
        }
        sent
    }
}
