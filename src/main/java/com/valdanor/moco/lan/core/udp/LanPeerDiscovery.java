/*
 * Finds LAN peers over SSDP. start sets a shared running flag and registers itself as the
 * listener's callback on port 1901. It then starts the broadcaster and submits a background task
 * that resends an M-SEARCH request to port 1900, backing off between sends. onPacket parses each
 * incoming reply, and replies naming the O2Player device type with a UUID are registered with
 * DeviceManager. stop clears the flag, wakes the sleeping loop through lock so it exits at once,
 * and then closes both sockets. start and stop are synchronized on the instance, while the loop
 * thread only reads running.
 */
package com.valdanor.moco.lan.core.udp;

import android.content.Context;
import android.text.TextUtils;

import com.torvenia.o2player.manager.DeviceManager;
import com.valdanor.common.Assertions;
import com.valdanor.common.Logger;
import com.valdanor.common.TaskHelper;

import java.util.concurrent.atomic.AtomicBoolean;

public class LanPeerDiscovery implements SsdpListener.Callback {
    private final Object lock = new Object();
    private AtomicBoolean running = new AtomicBoolean(false);
    private SsdpBroadcaster sender;
    private SsdpListener listener;
    /**
     * Static, so each construction overwrites it for every instance; onPacket only asserts that it
     * is set.
     */
    private static Context appContext;

    public LanPeerDiscovery(Context context) {
        Assertions.assertNotNull(context);
        appContext = context;
        sender = new SsdpBroadcaster(context);
        listener = new SsdpListener(context);
    }

    public synchronized void start() {
        Logger.debug("Discovery.Lan", "start peer discovery!");
        // Only a caller that flips the flag from false to true proceeds. A second start while
        // running falls through to the warning.
        if(running.compareAndSet(false, true)) {
            try{
                //listen the msg from devices
                listener.setCallback(this);
                sender.start();
                listener.listen(1901);
                running.set(true);

                TaskHelper.submitTask(new TaskHelper.NamedTask("TS.Lan.online") {
                    @Override
                    public void execute() {
                        broadcastOnlineLoop();
                    }
                });
            } catch(Exception e) {
                Logger.verbose("Discovery.Lan", "start peer discovery failed!", e);
                // running is already true here, so stop can clear it and tear down whatever did
                // start, letting a later start retry.
                stop();
            }
        } else {
            Logger.warn("Discovery.Lan", "already in running, so do nothing!!");
        }
    }

    public synchronized void stop() {
        Logger.debug("Discovery.Lan", "stop peer discovery!");
        if (running.compareAndSet(true, false)) {
            synchronized (lock) {
                try {
                    // Interrupts a wait of up to 10 seconds in broadcastOnlineLoop so it rechecks
                    // running and returns promptly.
                    lock.notifyAll();
                } catch (Exception e) {
                    Logger.warn("Discovery.Lan", "notifyAll: " + e.getMessage());
                }
            }

            listener.removeCallback(this);

            listener.stop();

            sender.stop();
            running.set(false);

            TaskHelper.submitTask(new TaskHelper.NamedTask("TS.Lan.DiscoveryStop") {
                @Override
                public void execute() {
                }
            });
        }
    }

    private void broadcastOnlineLoop() {
        Logger.debug("Discovery.Lan", "ready to broadcast online message");
        String onlineMsg = buildSearchRequest();
        long sleepTime = 500;
        while (running.get()) {
            broadcastMessage(onlineMsg);
            synchronized (this.lock) {
                try {
                    this.lock.wait(sleepTime);
                } catch (Exception e) {
                    Logger.warn("Discovery.Lan", "broadcast online msg failed " + e.getMessage());
                    // An interrupted wait ends the loop even while running is still true.
                    return;
                }
            }

            // back off the broadcast interval step by step up to 10 seconds
            if (sleepTime <= 500) {
                // The waits go 500, 1000, 3000, 7000 and then 10000 ms. Once sleepTime is 10000,
                // no branch matches and it stays there.
                sleepTime = 1000;
            } else if (sleepTime <= 1000) {
                sleepTime = 3000;
            } else if (sleepTime <= 3000) {
                sleepTime = 7000;
            } else if (sleepTime <= 7000) {
                sleepTime = 10000;
            }
        }
    }

    private void broadcastMessage(String onlineMsg) {
        Assertions.assertNotBlank(onlineMsg);
        try {
            Logger.verbose("Discovery.Lan", "broadcastMessage...");
            // Send failures are only logged, so one failed broadcast does not stop the loop.
            sender.send(onlineMsg, 1900);
        } catch (Exception e) {
            Logger.verbose("Discovery.Lan", "broad message:" + onlineMsg, e);
        }
    }

    @Override
    public void onPacket(String addr, String packet) {
        String deviceName = null;
        Assertions.assertNotBlank(addr);
        Assertions.assertNotBlank(packet);
        try {
            // Packets under 50 characters are dropped without logging.
            if(packet.length()>=50){
                // Lines may keep a trailing carriage return, which each trim removes from the
                // value. Prefix checks upper-case the line, so header names match in any case, but
                // "NT: UUID:" needs exactly one space.
                String[] lines = packet.split("\n");
                String deviceId = null;
                String st = null;
                for (int i = 0; i < lines.length; i++) {
                    String line = lines[i];
                    if (i == 0) {
                        String message = line.trim();
                    } else if (line.toUpperCase().startsWith("ST:")) {
                        st = line.substring("ST:".length()).trim();
                    } else if (line.toUpperCase().startsWith("MAN:")) {
                        String man = line.substring("MAN:".length()).trim();
                    } else if (line.toUpperCase().startsWith("NT: UUID:")) {
                        deviceId = line.substring("NT: UUID:".length()).trim();
                    } else if(line.toUpperCase().startsWith("DEVICENAME:")) {
                        deviceName = line.substring("DEVICENAME:".length()).trim();
                    }
                }
                if (st!=null&&st.contains("urn:schemas-upnp-org:device:O2Player")) {
                    // Model comes from the suffix after the type name. For example,
                    // "urn:schemas-upnp-org:device:O2Player:2" leaves ":2" and gives MP02, while
                    // ":1", an empty suffix or any other suffix gives MP01.
                    String device_model = st.substring("urn:schemas-upnp-org:device:O2Player".length());
                    if (TextUtils.isEmpty(device_model)) {
                        device_model = "MP01";
                    } else {
                        if (device_model.equals(":2"))
                            device_model = "MP02";
                        else
                            device_model = "MP01";
                    }
                    if (!TextUtils.isEmpty(deviceId)&&!TextUtils.isEmpty(addr)){
                        Assertions.assertNotNull(appContext);
                        // Registered with the fixed port 55688. deviceName stays null when no
                        // DEVICENAME header was present.
                        DeviceManager.getInstance().addDevice(
                                deviceId,addr,55688,deviceName,device_model);
                    } else{
                        Logger.warn("Discovery.Lan", "invalid msg without deviceId, ignore it");
                    }
                } else{
                    Logger.warn("Discovery.Lan", "the msg isn't O2 notify msg");
                }
            }
        } catch(Exception e){
            Logger.warn("Discovery.Lan", "onPacket: " +packet+"with Error:"+ e.getMessage());
        }
    }

    private static String buildSearchRequest() {
        return "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: ssdp: discover\r\nMX: 3\r\nST: urn:schemas-upnp-org:device:O2Player:1\r\n\r\n";
    }
}
