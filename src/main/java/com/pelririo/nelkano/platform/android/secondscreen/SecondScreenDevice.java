/*
 * Immutable record of one discovered receiver: the bridge matches its id when connecting and shows
 * its name, while address and port locate it.
 */
package com.pelririo.nelkano.platform.android.secondscreen;

import java.net.InetAddress;

/** A receiver found on the local network. */
final class SecondScreenDevice {
    final String id;
    final String name;
    final InetAddress address;
    final int port;

    SecondScreenDevice(String id, String name, InetAddress address, int port) {
        this.id = id;
        this.name = name;
        this.address = address;
        this.port = port;
    }
}
