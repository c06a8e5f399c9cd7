/*
 * Holds one streaming service's configuration and credentials and moves them between JSON, Java
 * serialization and the UI. parseJson builds an instance from a service record, deriving the
 * provider when it is absent and pulling session, link or token values out of auth_params. toJson
 * and toAddServiceJson rebuild such a record, with buildAuthParams choosing auth fields by
 * authType. authParams is kept as transient JSON and carried through serialization as a string,
 * and the token getters fall back to it when their own field is empty. Static helpers map
 * providers to logo drawables and search types to search keys.
 */
package com.torvenia.o2player.model;

import android.text.TextUtils;

import com.torvenia.o2player.R;
import com.torvenia.o2player.manager.DeviceManager;
import com.valdanor.common.Assertions;
import com.valdanor.common.Logger;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class MusicService implements Serializable {

    private static final String TAG = "MusicService";

    public static final int STATUS_EXPIRED = 401;

    public static final String SERVICE_CHANGE = "com.torvenia.o2player.SERVICE_CHANGE";

    /**
     * parseJson and buildAuthParams compare session_id and device_link case-insensitively;
     * buildAuthParams matches third_party with a case-sensitive equals.
     */
    public static final String AUTH_TYPE_AUTH_2 = "third_party";
    public static final String AUTH_TYPE_DEVICE_LINK = "device_link";
    public static final String AUTH_TYPE_NONEMOUS = "anonymous";
    public static final String AUTH_TYPE_SESSIONID = "session_id";
    /**
     * Selects which credential fields buildAuthParams writes and which parseJson extracts from
     * auth_params.
     */
    public String authType;
    public String sessionId;
    public LinkCode linkCode;
    public LinkToken linkToken;
    /**
     * Stored lower-case by the constructor and setProvider, which is why the comparisons below use
     * lower-case literals.
     */
    public String provider;
    public String name;

    public String language;
    public String region;

    public String uri;
    public String securiUri;
    public int code;
    public int pollInterval;


    public String searchTrackKey;
    public String searchRadioKey;
    public String searchPlayListKey;
    public String searchArtistKey;
    public String searchAlbumKey;

    /**
     * JSONObject does not implement Serializable, so this field is transient and
     * writeObject/readObject carry it as its string form.
     */
    public transient JSONObject authParams;
    /**
     * Explicit credentials; the getters prefer these and use authParams only when a field is
     * empty.
     */
    public String mAccessToken;
    public String mUserId;
    public String mRefreshToken;
    public String mTokenType;
    public int mExpires_in;
    public int status;

    /**
     * Provider must be non-null because it is lower-cased here, unlike setProvider, which ignores
     * empty values.
     */
    public MusicService(int code, String name, String uri, String securiUri, String authType,
                        int pollInterval, String provider, String sessionId,
                        LinkCode linkCode, LinkToken linkToken,
                        String searchAlbumKey, String searchArtistKey, String searchRadioKey,
                        String searchTrackKey, String searchPlayListKey,
                        String region, String language,
                        String accessToken, String mRefreshToken, String userId) {
        // Only this constructor checks pollInterval; instances from the no-arg constructor keep 0.
        Assertions.assertTrue(pollInterval > 10);
        this.code = code;
        this.name = name;
        this.uri = uri;
        this.securiUri = securiUri;
        this.authType = authType;
        this.pollInterval = pollInterval;
        this.provider = provider.toLowerCase();
        this.sessionId = sessionId;
        this.linkCode = linkCode;
        this.linkToken = linkToken;
        this.searchAlbumKey = searchAlbumKey;
        this.searchArtistKey = searchArtistKey;
        this.searchPlayListKey = searchPlayListKey;
        this.searchRadioKey = searchRadioKey;
        this.searchTrackKey = searchTrackKey;
        this.region = region;
        this.language = language;
        this.mAccessToken = accessToken;
        this.mRefreshToken = mRefreshToken;
        this.mUserId = userId;
    }


    /**
     * Returns the field if it is non-empty, otherwise auth_params "access_token" when present,
     * otherwise the empty or null field. The fallback value is not stored back, so the field stays
     * empty.
     */
    public String getmAccessToken() {
        if (TextUtils.isEmpty(mAccessToken) && authParams != null && authParams.has("access_token")) {
            try {
                return authParams.getString("access_token");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return mAccessToken;
    }

    /**
     * Same fallback using "user_id". MetadataFactory reads the request's user id through this
     * getter, so records whose id lives only in auth_params still supply one.
     */
    public String getmUserId() {
        if (TextUtils.isEmpty(mUserId) && authParams != null && authParams.has("user_id")) {
            try {
                return authParams.getString("user_id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return mUserId;
    }

    /**
     * Same fallback as getmAccessToken, using the "refresh_token" entry of auth_params.
     */
    public String getmRefreshToken() {
        if (TextUtils.isEmpty(mRefreshToken) && authParams != null && authParams.has("refresh_token")) {
            try {
                return authParams.getString("refresh_token");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return mRefreshToken;
    }

    /**
     * Writes the default fields first, then authParams as a JSON string or null; readObject must
     * read them back in this same order.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(authParams != null ? authParams.toString() : null);
    }

    /**
     * Rebuilds authParams from the stored string. Unparsable text fails deserialization with
     * InvalidObjectException instead of leaving authParams null.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        String params = (String) in.readObject();
        if (params != null) {
            try {
                authParams = new JSONObject(params);
            } catch (JSONException e) {
                throw new InvalidObjectException(e.getMessage());
            }
        }
    }

    /**
     * Used by parseJson; fields not set there keep Java defaults, such as pollInterval 0 and
     * status 0.
     */
    public MusicService() {

    }

    public LinkCode getLinkCode() {
        return linkCode;
    }

    public void setLinkCode(LinkCode linkCode) {
        this.linkCode = linkCode;
    }

    public LinkToken getLinkToken() {
        return linkToken;
    }

    public void setLinkToken(LinkToken ln) {
        this.linkToken = ln;
    }


    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getProvider() {
        return provider;
    }

    /**
     * Null or empty input leaves the current provider unchanged; any other value is lower-cased
     * before it is stored.
     */
    public void setProvider(String provider) {
        if (!TextUtils.isEmpty(provider)) {
            this.provider = provider.toLowerCase();
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getSecuriUri() {
        return securiUri;
    }

    public void setSecuriUri(String securiUri) {
        this.securiUri = securiUri;
    }

    public int getPollInterval() {
        return pollInterval;
    }

    public void setPollInterval(int pollInterval) {
        this.pollInterval = pollInterval;
    }

    public String getAuthType() {
        return authType;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }

    public String getSearchArtistKey() {
        return searchArtistKey;
    }

    public void setSearchArtistKey(String searchArtistKey) {
        this.searchArtistKey = searchArtistKey;
    }

    public String getSearchAlbumKey() {
        return searchAlbumKey;
    }

    public void setSearchAlbumKey(String searchAlbumKey) {
        this.searchAlbumKey = searchAlbumKey;
    }

    public String getSearchTrackKey() {
        return searchTrackKey;
    }

    public void setSearchTrackKey(String searchTrackKey) {
        this.searchTrackKey = searchTrackKey;
    }

    public String getSearchRadioKey() {
        return searchRadioKey;
    }

    public void setSearchRadioKey(String searchRadioKey) {
        this.searchRadioKey = searchRadioKey;
    }

    public String getSearchPlayListKey() {
        return searchPlayListKey;
    }

    public void setSearchPlayListKey(String searchPlayListKey) {
        this.searchPlayListKey = searchPlayListKey;
    }

    /**
     * Asserts that name, uri and authType are set. Search keys are written only when non-empty,
     * and auth_params only when buildAuthParams returns an object. On a JSON error it returns null
     * after logging.
     */
    public JSONObject toJson() {
        Assertions.assertNotBlank(name);
        Assertions.assertNotBlank(uri);
        Assertions.assertNotBlank(authType);
        JSONObject j = new JSONObject();
        try {
            j.put("code", code);
            j.put("provider", getProvider());
            j.put("name", name);
            j.put("uri", uri);
            j.put("secure_uri", securiUri);
            j.put("auth_type", authType);
            if (!TextUtils.isEmpty(searchAlbumKey)) {
                j.put("search_album", searchAlbumKey);
            }
            if (!TextUtils.isEmpty(searchArtistKey)) {
                j.put("search_artist", searchArtistKey);
            }
            if (!TextUtils.isEmpty(searchPlayListKey)) {
                j.put("search_playlist", searchPlayListKey);
            }
            if (!TextUtils.isEmpty(searchRadioKey)) {
                j.put("search_radio", searchRadioKey);
            }
            if (!TextUtils.isEmpty(searchTrackKey)) {
                j.put("search_track", searchTrackKey);
            }

            JSONObject p = buildAuthParams();
            if (p != null) {
                j.put("auth_params", p);
            }
        } catch (JSONException e) {
            j = null;
            Logger.error(TAG, "toJason:" + e.getLocalizedMessage());
            Assertions.fail("");
        }

        return j;
    }

    /**
     * Like toJson but adds region, lang and the selected device's id as "uuid", omits search keys
     * and skips the assertions. uuid is left out when no device is selected.
     */
    public JSONObject toAddServiceJson() {
        JSONObject j = new JSONObject();
        try {
            j.put("code", code);
            j.put("provider", getProvider());
            j.put("name", name);
            j.put("region", region);
            j.put("lang", language);
            j.put("uri", uri);
            j.put("secure_uri", securiUri);
            j.put("auth_type", authType);
            if (DeviceManager.getSelectedDevice() != null) {
                j.put("uuid", DeviceManager.getSelectedDevice().getDeviceId());
            }

            JSONObject p = buildAuthParams();
            if (p != null) {
                j.put("auth_params", p);
            }
        } catch (JSONException e) {
            j = null;
            e.printStackTrace();
        }

        return j;
    }

    /**
     * The fields written depend on authType. session_id writes sessionId. device_link writes the
     * link code pair when present, plus token and key. third_party writes the tokens through the
     * fallback getters. Every other type writes an empty token and key.
     */
    private JSONObject buildAuthParams() {
        Assertions.assertNotBlank(authType);
        JSONObject json = new JSONObject();
        try {
            if (authType.equalsIgnoreCase(AUTH_TYPE_SESSIONID)) {
                Assertions.assertNotBlank(sessionId);
                json.put("sessionId", sessionId);
            } else if (authType.equalsIgnoreCase(AUTH_TYPE_DEVICE_LINK)) {
                // Device-link needs linkToken set, or this throws a NullPointerException;
                // the link code is written only when set.
                if (linkCode != null) {
                    json.put("linkDeviceId", linkCode.getLinkDeviceId());
                    json.put("linkCode", linkCode.getLinkCode());
                }
                json.put("token", linkToken.getToken());
                json.put("key", linkToken.getKey());
            } else if (authType.equals(AUTH_TYPE_AUTH_2)) {
                json.put("access_token", getmAccessToken());
                json.put("user_id", getmUserId());
                // The authorization code is always sent empty; only the token values carry
                // credentials.
                json.put("authorization_code", "");
                json.put("refresh_token", getmRefreshToken());
                json.put("token_type", mTokenType);
                json.put("expires_in", mExpires_in);
            } else {
                json.put("token", "");
                json.put("key", "");
            }
        } catch (JSONException e) {
            json = null;
            Logger.error(TAG, "buildAuthParams:" + e.getLocalizedMessage());
            Assertions.fail("");
        }

        return json;
    }

    /**
     * Returns null when name or auth_type is empty, when no provider can be determined, or on any
     * JSONException, including a missing name, uri, secure_uri or auth_type key. A record whose
     * provider is absent or not on the non-Sonos list also needs non-empty uri and secure_uri.
     */
    public static MusicService parseJson(JSONObject json) {

        String provider = null;
        try {
            if (json.has("provider")) {
                Logger.debug(TAG, "json.has(provider)");
                provider = json.getString("provider");
            }

            String name = json.getString("name");
            if (TextUtils.isEmpty(name)) {
                return null;
            }

            String uri = json.getString("uri");
            String securi = json.getString("secure_uri");
            // isSonosService treats a missing provider as true, so records without a provider must
            // carry both addresses.
            if (isSonosService(provider)) {
                if (TextUtils.isEmpty(uri) || TextUtils.isEmpty(securi)) {
                    return null;
                }
            }


            String authType = json.getString("auth_type");
            if (TextUtils.isEmpty(authType)) {
                return null;
            }


            JSONObject ap = null;
            if (json.has("auth_params")) {
                // The cast throws ClassCastException if auth_params holds something other than a
                // JSON object.
                ap = (JSONObject) json.get("auth_params");
            }

            MusicService ms = new MusicService();

            if (json.has("code")) {
                // Without a "code" entry, code stays 0.
                ms.code = json.getInt("code");
            }

            ms.name = name;
            ms.uri = uri;
            ms.securiUri = securi;
            ms.authType = authType;
            ms.authParams = ap;

            // Provider resolution order: the record's own value, then the forced value for one
            // display name, then a guess from the uri.
            if (json.has("provider")) {
                ms.setProvider(provider);
            }

            if (ms.name.equalsIgnoreCase("荔枝FM")) {
                ms.setProvider("lizhi");
            }


            // Reached only when the record gave no provider or an empty one. getProviderByUri
            // asserts the uri is not blank, and setProvider ignores the null it returns for
            // unknown hosts.
            if (TextUtils.isEmpty(ms.provider)) {
                ms.setProvider(getProviderByUri(uri));
            }

            // Neither the record nor the uri identified a provider, so the record is rejected.
            if (ms.provider == null) {
                return null;
            }


            // session_id and device_link records must carry auth_params. third_party tokens are
            // not copied here; the getters read them later from authParams.
            if (authType.equalsIgnoreCase(AUTH_TYPE_SESSIONID)) {
                Assertions.assertNotNull(ap);
                ms.sessionId = ap.getString("sessionId");
            } else if (authType.equalsIgnoreCase(AUTH_TYPE_DEVICE_LINK)) {
                Assertions.assertNotNull(ap);
                String linkDeviceId;
                String linkCode;
                // The link code is optional and is built only when both its id and code are
                // present, whereas the token is required and asserted non-blank.
                if (ap.has("linkDeviceId") && ap.has("linkCode")) {
                    linkDeviceId = ap.getString("linkDeviceId");
                    linkCode = ap.getString("linkCode");
                    ms.linkCode = new LinkCode("", linkCode, linkDeviceId, "");
                }
                //key may be missing.
                String key = ap.has("key") ? ap.getString("key") : "";
                String linkToken = ap.getString("token");
                Assertions.assertNotBlank(linkToken);
                ms.linkToken = new LinkToken(linkToken, key);
            }

            if (json.has("search_album")) {
                ms.searchAlbumKey = json.getString("search_album");
            }

            if (json.has("search_artist")) {
                ms.searchArtistKey = json.getString("search_artist");
            }

            if (json.has("search_playlist")) {
                ms.searchPlayListKey = json.getString("search_playlist");
            }

            if (json.has("search_radio")) {
                ms.searchRadioKey = json.getString("search_radio");
            }

            if (json.has("search_track")) {
                ms.searchTrackKey = json.getString("search_track");
            }

            // Runs after the record's own search keys are copied, so it sees those values.
            ServiceDefinition.configureSearchKeys(ms);

            return ms;
        } catch (JSONException e) {
            Logger.error(TAG, "parseJson error:" + e.getLocalizedMessage());
        }
        return null;
    }

    /**
     * Any type without a branch gives null, as does a service whose key for that type is unset.
     */
    public static String getSearchKeyBySearchType(MusicService service, SearchType type) {
        Assertions.assertNotNull(service);
        String searchKey;

        if (type == SearchType.TRACK) {
            searchKey = service.getSearchTrackKey();
        } else if (type == SearchType.ARTIST) {
            searchKey = service.getSearchArtistKey();
        } else if (type == SearchType.ALBUM) {
            searchKey = service.getSearchAlbumKey();
        } else if (type == SearchType.PLAYLIST) {
            searchKey = service.getSearchPlayListKey();
        } else if (type == SearchType.RADIO) {
            searchKey = service.getSearchRadioKey();
        } else {
            searchKey = null;
        }

        return searchKey;
    }

    /**
     * Tests substrings of the lower-cased uri in the order shown, and the first hit wins, so a uri
     * containing both "lizhi" and "spotify" gives lizhi. Unknown uris give null.
     */
    private static String getProviderByUri(String uri) {
        Assertions.assertNotBlank(uri);
        if (uri.toLowerCase().contains("music.163.com")) {
            return "wangyi";
        } else if (uri.toLowerCase().contains("music.qq.com")) {
            return "qq";
        } else if (uri.toLowerCase().contains("xiami.com")) {
            return "xiami";
        } else if (uri.toLowerCase().contains("douban.")) {
            return "douban";
        } else if (uri.toLowerCase().contains("lizhi")) {
            return "lizhi";
        } else if (uri.toLowerCase().contains("qingting")) {
            return "qingting";
        } else if (uri.toLowerCase().contains("spotify")) {
            return "spotify";
        } else {
            return null;
        }
    }

    /**
     * Matches substrings of the provider in order, so "qq_sdk" would also pick the qq logo.
     * Returns -1 when nothing matches, and the provider must be non-null.
     */
    public static int getLogoId(MusicService ms) {
        int id = -1;
        if (ms.getProvider().contains("xiami")) {
            id = R.drawable.service_xiami;
        } else if (ms.getProvider().contains("wangyi")) {
            id = R.drawable.service_wangyi;
        } else if (ms.getProvider().contains("qq")) {
            id = R.drawable.service_qq;
        } else if (ms.getProvider().contains("douban")) {
            id = R.drawable.service_douban;
        } else if (ms.getProvider().contains("qingting")) {
            id = R.drawable.service_qingting;
        } else if (ms.getProvider().contains("lizhi")) {
            id = R.drawable.service_lizhi;
        } else if (ms.getProvider().contains("spotify")) {
            id = R.drawable.service_spotify;
        } else if (ms.getProvider().contains("baidu")) {
            id = R.drawable.service_baidu;
        }
        return id;
    }

    /**
     * Same scheme for the ring selector drawables, with an extra "o2" check placed before wangyi;
     * returns -1 when nothing matches.
     */
    public static int getLogoIdAtRing(MusicService ms) {
        int id = -1;
        if (ms.getProvider().contains("xiami")) {
            id = R.drawable.left_channel_image_selector_xiami;
        } else if (ms.getProvider().contains("o2")) {
            id = R.drawable.left_channel_image_seletor_collect;
        } else if (ms.getProvider().contains("wangyi")) {
            id = R.drawable.left_channel_image_selector_wangyi;
        } else if (ms.getProvider().contains("qq")) {
            id = R.drawable.left_channel_image_selector_qq;
        } else if (ms.getProvider().contains("douban")) {
            id = R.drawable.left_channel_image_selector_douban;
        } else if (ms.getProvider().contains("qingting")) {
            id = R.drawable.left_channel_image_selector_qingting;
        } else if (ms.getProvider().contains("lizhi")) {
            id = R.drawable.left_channel_image_selector_lizhi;
        } else if (ms.getProvider().contains("spotify")) {
            id = R.drawable.left_channel_image_selector_spotify;
        } else if (ms.getProvider().contains("baidu")) {
            id = R.drawable.left_channel_image_selector_baidu;
        }
        return id;
    }

    /**
     * Null and every value not listed in the false group, including unknown providers, return
     * true; only the three listed values return false. The switch matches case-sensitively.
     */
    public static boolean isSonosService(String provider) {
        if (provider == null) {
            return true;
        }
        switch (provider) {
            case "spotify_sdk":
            case "soundcloud_sdk":
            case "baidu":
                return false;
            case "spotify":
            case "xiami":
            case "wangyi":
            case "qq":
            case "douban":
            case "qingting":
            case "lizhi":
            default:
                return true;
        }
    }
}
