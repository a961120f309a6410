/*
 * Judges an address in two stages. It first rejects the JDK's own local categories, then checks a
 * few further IPv4 ranges and the IPv6 unique-local and IPv4-mapped forms. An address that is
 * neither IPv4 nor IPv6 counts as not public.
 */
package com.pelririo.nelkano.extensions

import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress

/**
 * Tells whether an address is reachable on the public internet, so module traffic never reaches
 * this device, the local network or reserved ranges.
 */
internal object ModulePublicDns {
    fun publicAddress(address: InetAddress): Boolean {
        if (address.isAnyLocalAddress || address.isLoopbackAddress || address.isLinkLocalAddress ||
            address.isSiteLocalAddress || address.isMulticastAddress
        ) return false
        val bytes = address.address
        return when (address) {
            is Inet4Address -> {
                // Kotlin bytes are signed, so masking with 0xff is needed: the byte for 192 reads
                // as -64 and becomes 192 again after the mask.
                val first = bytes[0].toInt() and 0xff
                val second = bytes[1].toInt() and 0xff
                // 0/8, 100.64/10 (shared), 192.0.0/24, 198.18/15 (benchmark) and 240/4 (reserved).
                !(first == 0 || (first == 100 && second in 64..127) || (first == 192 && second == 0 && bytes[2].toInt() == 0) ||
                    (first == 198 && second in 18..19) || first >= 240)
            }
            is Inet6Address -> {
                // For example, fd12::1 has first byte 0xfd, and 0xfd and 0xfe gives 0xfc, so the
                // address is rejected.
                val first = bytes[0].toInt() and 0xff
                // fc00::/7 unique local addresses; IPv4-mapped addresses are judged by their IPv4 part.
                if (first and 0xfe == 0xfc) false
                else if (bytes.take(10).all { it.toInt() == 0 } && bytes[10].toInt() and 0xff == 0xff && bytes[11].toInt() and 0xff == 0xff)
                    publicAddress(InetAddress.getByAddress(bytes.copyOfRange(12, 16)))
                else true
            }
            else -> false
        }
    }
}
