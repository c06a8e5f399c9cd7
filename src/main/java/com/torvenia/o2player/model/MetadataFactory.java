/*
 * Builds the root-level metadata browse request for a music service. It copies the service's
 * address, code, auth type, provider, name and user id into the request. Spotify or SoundCloud
 * services that arrive without an address get a fixed endpoint. A null service yields null.
 */
package com.torvenia.o2player.model;

public class MetadataFactory {
	
	public static MetadataRequest create(MusicService ms) {

		MetadataRequest request = null;
		if (ms == null) {
			return request;
		}
		
		request = new MetadataRequest();
		request.id = "root";
		request.type = 0;
		request.path = "/getMetadata";
		request.uri = ms.uri;
		request.serviceCode = String.valueOf(ms.code);
		request.authType = ms.getAuthType();
		request.provider = ms.getProvider();
		request.name = ms.name;

		// The provider is compared case-insensitively, and only a missing uri is replaced; a uri
		// the service already has is kept.
		if (request.uri == null && ms.provider.equalsIgnoreCase("spotify")) {
			request.uri = "https://spotify-v4.ws.sonos.com/smapi";
		}
		
		if (request.uri == null && ms.provider.equalsIgnoreCase("soundcloud")) {
			request.uri = "https://soundcloud.ws.sonos.com/smapi/";
		}
		
		request.userId = ms.getmUserId();
		return request;
	}
}
