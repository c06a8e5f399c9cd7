/*
 * Plain holder for a track's service id, service name, URI and album-art string, set and read
 * through getters and setters with no checks or derived values.
 */
package com.torvenia.o2player.widget;

public class TrackInfo {
    private String serviceId;
    private String serviceName;
    private String uri;
    /**
     * Every field starts null and stays null until its setter runs.
     */
    private String albumArt;

    public String getServiceId() {
        return serviceId;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getAlbumArt() {
        return albumArt;
    }

    public void setAlbumArt(String albumArt) {
        this.albumArt = albumArt;
    }
}
