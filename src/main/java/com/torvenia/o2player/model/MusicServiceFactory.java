/*
 * Builds a new MusicService on each call, from one of two sources: a ServiceDefinition plus
 * authentication data, or an existing MusicProvider session. The first path copies name, endpoint,
 * provider and search keys, then stores credentials chosen by the auth type. The second copies
 * identity and moves five session fields into the token fields. Both take the poll interval from
 * the caller.
 */
package com.torvenia.o2player.model;

import com.torvenia.o2player.providers.MusicProvider;
import com.valdanor.common.Assertions;

import java.util.List;

public class MusicServiceFactory {
    /*
        根据ServiceDefinition和认证信息构建MusicService
     */
    public static MusicService fromServiceInfo(ServiceDefinition value, Object authInfo, int pollInterval) {
        Assertions.assertNotNull(value);
        Assertions.assertNotNull(authInfo);

        MusicService musicService = new MusicService();
        musicService.code = value.serviceId;
        musicService.name = value.getName();
        musicService.uri = value.getEndpoint();
        musicService.authType = value.getAuthType();
        musicService.setProvider(value.getProvider());
        // uri and securiUri both receive the same endpoint value.
        musicService.securiUri = value.getEndpoint();
        musicService.pollInterval = pollInterval;
        musicService.searchAlbumKey = value.searchTrackKey;
        musicService.searchTrackKey = value.searchStationKey;
        musicService.searchArtistKey = value.searchRadioKey;
        musicService.searchRadioKey = value.searchChannelKey;
        musicService.searchPlayListKey = value.searchPodcastKey;
        musicService.language = value.language2;
        musicService.region = value.country;
        // authType is matched ignoring case. 'anonymous' stores no credentials, 'session_id' reads
        // authInfo as one String, and 'device_link' reads it as a two-item List. Any other value
        // leaves the credentials unset. A null authType throws NullPointerException at this call.
        if (!musicService.authType.equalsIgnoreCase("anonymous")) {
            if (musicService.authType.equalsIgnoreCase("session_id")) {
                // A non-String authInfo throws ClassCastException here.
                musicService.sessionId = (String) authInfo;
            } else if (musicService.authType.equalsIgnoreCase("device_link")) {
                // The cast is unchecked; a list with fewer than two items makes get(1) throw
                // IndexOutOfBoundsException.
                List<Object> authList = (List<Object>) authInfo;
                Object o1 = authList.get(0);
                Object o2 = authList.get(1);
                // Two shapes are accepted. [LinkCode, LinkToken] stores the link pair; [String,
                // String] is read as access token then refresh token, e.g. ["a1", "r9"] gives
                // mAccessToken "a1" and mRefreshToken "r9". Any other mix stores nothing.
                if (o1 instanceof LinkCode && o2 instanceof LinkToken) {
                    LinkCode linkCode = (LinkCode) o1;
                    LinkToken linkToken = (LinkToken) o2;
                    musicService.linkCode = linkCode;
                    musicService.linkToken = linkToken;
                } else if (o1 instanceof String && o2 instanceof String) {
                    musicService.mAccessToken = (String) o1;
                    musicService.mRefreshToken = (String) o2;
                }
            }
        }

        return musicService;
    }
    
    /**
     * Only code, name, auth type, provider, poll interval and the five token fields are assigned;
     * uri, endpoints and search keys are left untouched.
     */
    public static MusicService fromProviderSession(MusicProvider session, int pollInterval) {
        Assertions.assertNotNull(session);

        MusicService musicService = new MusicService();
        musicService.code = session.serviceId;
        musicService.name = session.getName();
        musicService.authType = session.getAuthType();
        musicService.setProvider(session.getProvider());
        musicService.pollInterval = pollInterval;

        musicService.mAccessToken = session.category;
        musicService.mRefreshToken = session.coverUrl;
        musicService.mUserId = session.quality;
        musicService.mTokenType = session.sortKey;
        musicService.mExpires_in = session.pageSize;

        return musicService;
    }
}
