package com.valdanor.moco.lan.core.udp;

import android.content.Context;

import com.valdanor.common.Logger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.Charset;

/**
 * Receives UDP packets on one port on a background thread and hands each one, with the sender's
 * dotted IP address, to the callback.
 */
public class SsdpListener {

    /**
     * Told about every packet received; addr is the sender's bare IP, e.g. "192.168.1.20".
     */
    public interface Callback {
        void onPacket(String addr, String packet);
    }

    private final Context context;
    /**
     * Volatile so the receiving thread sees callback changes made from other threads.
     */
    private volatile Callback callback;
    private DatagramSocket socket;

    /**
     * Only keeps the context: this runs in a Service field initializer, before the context is
     * attached.
     */
    public SsdpListener(Context context) {
        this.context = context;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void removeCallback(Callback callback) {
        // Clears only if the same callback is still set, so removing an old callback late does not
        // drop a newer one.
        if (this.callback == callback) {
            this.callback = null;
        }
    }

    /**
     * Binds the port and starts the receiving thread; the thread ends when stop closes the socket.
     */
    public synchronized void listen(int port) throws IOException {
        // A second listen while running does nothing, even for another port.
        if (socket != null) {
            return;
        }
        // Created unbound so address reuse is set before bind. This lets other sockets share the
        // port.
        final DatagramSocket s = new DatagramSocket(null);
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(port));
        socket = s;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                receiveLoop(s);
            }
        }, "SsdpListener:" + port);
        // A daemon thread so it does not keep the process alive by itself.
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void stop() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }

    private void receiveLoop(DatagramSocket s) {
        // Packets longer than 8192 bytes are cut to that length.
        byte[] buffer = new byte[8192];
        while (!s.isClosed()) {
            // A new packet object each round, because receive shrinks the length to the last
            // packet.
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                s.receive(packet);
            } catch (SocketException e) {
                // stop closes the socket, which makes receive throw SocketException; that ends the
                // loop.
                break;
            } catch (IOException e) {
                Logger.warn("SsdpListener", "receive failed", e);
                // Other receive errors are logged and the loop keeps going.
                continue;
            }
            String addr = packet.getAddress().getHostAddress();
            String text = new String(packet.getData(), packet.getOffset(), packet.getLength(),
                    Charset.forName("UTF-8"));
            // Read once so a removal between the check and the call cannot leave it null.
            Callback cb = callback;
            if (cb != null) {
                // The callback runs on the receiving thread.
                cb.onPacket(addr, text);
            }
        }
    }
}
