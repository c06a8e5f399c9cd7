/*
 * Two static helpers. One joins a MAC address and a device id as mac@id, e.g. "AA:BB" and id 42
 * give "AA:BB@42". The other tests a service's provider name ignoring case.
 */
package com.torvenia.o2player.model;

import com.valdanor.common.Assertions;

public class ServiceHelper {
    public static String appendDeviceId(Device ip, String macAddress) {
        Assertions.assertNotNull(ip);
        Assertions.assertNotNull(macAddress);

        return macAddress + "@" + ip.getDeviceId();
    }

    public static boolean isMocoService(MusicService musicService) {
        // Throws NullPointerException when the service or its provider is null.
        return musicService.getProvider().equalsIgnoreCase("moco");
    }
}
