package com.torvenia.o2player.providers;

import android.text.TextUtils;

import com.android.volley.toolbox.NetworkImageView;
import com.torvenia.o2player.manager.DeviceManager;
import com.torvenia.o2player.manager.ImageLoaderManager;
import com.torvenia.o2player.manager.ProviderManager;
import com.torvenia.o2player.model.Device;
import com.torvenia.o2player.model.ServiceDefinition;

import java.util.List;

/**
 * Helpers for the music-service list of the service screens: taking in the cloud's list, adding
 * the built-in services, marking what the selected speaker has, and showing a service's logo.
 */
public class ServicesBean {

    /**
     * Appends the cloud's services to required. Providers are lower-cased, as the speaker keys its
     * services, and unset flags become false so the entries can be parcelled.
     */
    public static void addMusicServiceFromCould(ServicesListBean bean, List<MusicServiceInfo> required) {
        // A reply without a list leaves required unchanged.
        if (bean == null || bean.services == null) {
            return;
        }
        for (ServiceDefinition service : bean.services) {
            // Entries without a provider are dropped; the lower-casing below would fail on null.
            if (service == null || TextUtils.isEmpty(service.getProvider())) {
                continue;
            }
            service.setProvider(service.getProvider().toLowerCase());
            // Null flags become false here, so later unboxing and parcelling never meet null.
            service.setNeedsAuth(Boolean.TRUE.equals(service.getNeedsAuth()));
            service.setIsAdded(service.getIsAdded());
            required.add(service);
        }
    }

    /** Appends the built-in services (not the SDK ones) whose provider is not listed yet. */
    public static void addMusicServiceFromLocal(List<MusicServiceInfo> required) {
        for (MusicServiceInfo local : ServiceDefinition.listServices()) {
            // A provider already listed, compared ignoring case, keeps its existing entry. Call
            // this after addMusicServiceFromCould so the cloud's entries win.
            if (!ProviderManager.isSdkProvider(local.getProvider()) && find(required, local.getProvider()) == null) {
                required.add(local);
            }
        }
    }

    /** Marks each service added or not, by whether the selected speaker has its provider. */
    public static void controlServicesByDevice(List<MusicServiceInfo> required) {
        Device device = DeviceManager.getSelectedDevice();
        // With no speaker selected, the flags stay as they are.
        if (device == null) {
            return;
        }
        for (MusicServiceInfo service : required) {
            service.setIsAdded(device.getService(service.getProvider()) != null);
        }
    }

    /** Shows the service's logo address, with its built-in image until then or when there is none. */
    public static void setServiceImage(MusicServiceInfo service, NetworkImageView view) {
        // Set before setImageUrl, which may start loading at once, so the placeholder and error
        // image are already in place.
        view.setDefaultImageResId(service.getImageResId());
        view.setErrorImageResId(service.getImageResId());
        String logo = TextUtils.isEmpty(service.getLogoUri()) ? null : service.getLogoUri();
        view.setImageUrl(logo, ImageLoaderManager.getInstance().getImageLoader());
    }

    /**
     * provider must not be null. A listed service with a null provider never matches.
     */
    private static MusicServiceInfo find(List<MusicServiceInfo> services, String provider) {
        for (MusicServiceInfo service : services) {
            if (provider.equalsIgnoreCase(service.getProvider())) {
                return service;
            }
        }
        return null;
    }
}
