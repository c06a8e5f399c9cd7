/*
 * Keeps every music service from ServiceDefinition in a map keyed by its provider string, filled
 * once when the singleton is created. getEnabledProviders returns the services whose provider is
 * not one of the two keys that isSdkProvider matches. They come back in HashMap order, which is
 * not fixed.
 */
package com.torvenia.o2player.manager;

import com.torvenia.o2player.model.ServiceDefinition;
import com.torvenia.o2player.providers.MusicServiceInfo;
import com.valdanor.common.Assertions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProviderManager {

    private static ProviderManager instance = new ProviderManager();
    private Map<String, MusicServiceInfo> providersByKey = new HashMap<>();

    private ProviderManager() {
        for (MusicServiceInfo service : ServiceDefinition.listServices()) {
            register(service);
        }
    }

    public static ProviderManager getInstance() {
        return instance;
    }

    public List<MusicServiceInfo> getEnabledProviders() {
        List<MusicServiceInfo> services = new ArrayList<>();
        for (MusicServiceInfo service : providersByKey.values()) {
            if (!isSdkProvider(service.getProvider())) {
                services.add(service);
            }
        }
        return services;
    }

    private void register(MusicServiceInfo service) {
        Assertions.assertNotNull(service);
        Assertions.assertNotBlank(service.getProvider());

        // A second service with the same provider key replaces the first.
        providersByKey.put(service.getProvider(), service);
    }

    /**
     * Throws NullPointerException for a null provider.
     */
    public static boolean isSdkProvider(String provider) {
        return provider.equals("spotify_sdk") || provider.equals("soundcloud_sdk");
    }
}
