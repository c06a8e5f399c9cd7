package com.valdanor.moco.lan.core.udp;

import android.content.Context;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.nio.charset.Charset;

/**
 * Sends SSDP messages to the multicast group 239.255.255.250 from one socket kept open between
 * start and stop. The system property "o2player.ssdp.host" ("host" or "host:port") sends them to
 * another address instead, e.g. "127.0.0.1" to reach a device on this machine.
 */
public class SsdpBroadcaster {

    public static final String SSDP_HOST = "239.255.255.250";

    private final Context context;
    private MulticastSocket socket;

    /**
     * Only keeps the context: this runs in a Service field initializer, before the context is
     * attached.
     */
    public SsdpBroadcaster(Context context) {
        this.context = context;
    }

    public synchronized void start() throws IOException {
        if (socket == null) {
            socket = new MulticastSocket();
            // The packets cross at most 4 routers.
            socket.setTimeToLive(4);
        }
    }

    public synchronized void stop() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }

    /**
     * Sends msg as UTF-8 to the SSDP group on port, or to the address and port the
     * "o2player.ssdp.host" property names.
     */
    public synchronized void send(String msg, int port) throws IOException {
        // Sending before start fails rather than opening a socket.
        if (socket == null) {
            throw new IOException("broadcaster is not started");
        }
        // The property is read on every send, so a change applies from the next message.
        String host = System.getProperty("o2player.ssdp.host", SSDP_HOST);
        int colon = host.lastIndexOf(':');
        // Only a single colon counts as host:port. An address with several colons, such as an IPv6
        // literal, is used whole with the given port.
        if (colon > 0 && host.indexOf(':') == colon) {
            // A port that is not a number throws NumberFormatException.
            port = Integer.parseInt(host.substring(colon + 1));
            host = host.substring(0, colon);
        }
        byte[] data = msg.getBytes(Charset.forName("UTF-8"));
        socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(host), port));
    }
}
