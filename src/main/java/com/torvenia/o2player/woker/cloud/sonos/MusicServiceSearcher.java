/*
 * Sends SOAP 1.1 calls to a music service endpoint to fetch metadata, fetch extended metadata
 * text, or search, each inside a TaskHelper task. Every public method builds a credentials header
 * element chosen by service.authType (anonymous, session_id or device_link), adds its request
 * parameters, and calls service.getUri() through SoapTransport. Each task keeps the response in
 * its own result field. The two fetch methods pass that result, or null after any failure, to the
 * callback. Search calls back only with a non-null response and also records it per provider in
 * searchCache.
 */
package com.torvenia.o2player.woker.cloud.sonos;

import android.text.TextUtils;

import com.torvenia.o2player.common.SoapTransport;
import com.torvenia.o2player.model.MediaMetadata;
import com.torvenia.o2player.model.MusicService;
import com.torvenia.o2player.model.SearchType;
import com.valdanor.common.DeviceUtils;
import com.valdanor.common.Logger;
import com.valdanor.common.Preconditions;
import com.valdanor.common.TaskHelper;

import java.io.Serializable;
import java.util.HashMap;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;

public class MusicServiceSearcher {
    /**
     * Receives the response object; from fetchMetadata and fetchExtendedMetadata it may be null,
     * while search never passes null.
     */
    public interface SearchResultCallBack extends Serializable {
        void onGetResult(SoapObject obj);
    }

    /**
     * Holds the latest search response per provider name, guarded by synchronizing on the map
     * itself. Search removes a provider's entry when it starts and puts one back only when a
     * response arrives.
     */
    private static volatile HashMap<String, SoapObject> searchCache;

    /**
     * This is a single slot shared by fetchMetadata and fetchExtendedMetadata. Each task keeps
     * its own response, so overlapping calls do not see each other's value.
     */
    private static volatile SoapObject result;

    static {
        searchCache = new HashMap<String, SoapObject>();
    }

    public static void fetchMetadata(final MusicService service, final int index, final int count, final MediaMetadata metadata, final SearchResultCallBack callback) {
        // Service and metadata are checked before the task is created, unlike the credential
        // fields, which are checked inside execute.
        Preconditions.checkNotNull(service);

        Preconditions.checkNotNull(metadata);

        result = null;

        TaskHelper.exec(new TaskHelper.Task() {
            private SoapObject result;

            @Override
            public void execute() {
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                String authType = service.authType;
                // With no authType the envelope gets no header array at all; with anonymous it
                // gets the credentials element with nothing added to it.
                if (authType != null) {
                    org.a.b.a[] elem = new org.a.b.a[1];
                    org.a.b.a header = new org.a.b.a().a(null, "credentials");
                    header.a("http://www.sonos.com/Services/1.1");
                    elem[0] = header;
                    if (authType.equalsIgnoreCase("anonymous")) {
                        //do nothing
                    } else if (authType.equalsIgnoreCase("session_id")) {
                        org.a.b.a sessionId = new org.a.b.a().a(null, "sessionId");
                        // The session id is required only for session_id auth, and it is checked
                        // inside the task rather than at the call.
                        Preconditions.checkNotNull(service.sessionId);
                        sessionId.a(7, service.sessionId);
                        elem[0].a(2, sessionId);
                    } else if (authType.equalsIgnoreCase("device_link")) {
                        // For device_link, the token, an optional key and an optional householdId
                        // are grouped under loginToken. That group goes into credentials before
                        // deviceProvider and deviceId.
                        org.a.b.a loginToken = new org.a.b.a().a(null, "loginToken");

                        org.a.b.a token = new org.a.b.a().a(null, "token");
                        Preconditions.checkNotNull(service.linkToken);
                        Preconditions.checkNotNull(service.linkToken.getToken());
                        token.a(7, service.linkToken.getToken());
                        loginToken.a(2, token);

                        // A null or empty key or householdId is left out rather than sent empty.
                        if (!TextUtils.isEmpty(service.linkToken.getKey())) {
                            org.a.b.a key = new org.a.b.a().a(null, "key");
                            key.a(7, service.linkToken.getKey());
                            loginToken.a(2, key);
                        }

                        // The household id comes from service.linkCode, not from linkToken.
                        if (!TextUtils.isEmpty(service.linkCode.getHouseholdId())) {
                            org.a.b.a householdId = new org.a.b.a().a(null, "householdId");
                            householdId.a(7, service.linkCode.getHouseholdId());
                            loginToken.a(2, householdId);
                        }

                        elem[0].a(2, loginToken);

                        org.a.b.a deviceProvider = new org.a.b.a().a(null, "deviceProvider");
                        deviceProvider.a(7, "Sonos");
                        elem[0].a(2, deviceProvider);

                        org.a.b.a deviceId = new org.a.b.a().a(null, "deviceId");
                        deviceId.a(7, DeviceUtils.getDeviceId());
                        elem[0].a(2, deviceId);
                    }
                    envelope.d = elem;
                }

                SoapObject request = new SoapObject("http://www.sonos.com/Services/1.1", "getMetadata");
                request.b("id", metadata.getMeidaId());
                // index and count are sent exactly as passed, with no range check.
                request.b("index", index);
                request.b("count", count);

                envelope.a(request);
                Logger.debug("MusicServiceSearcher", "Body: " + request.toString());
                envelope.o = true;
                SoapTransport transport = new SoapTransport(service.getUri());
                transport.debug = true;
                try {
                    transport.call("\"http://www.sonos.com/Services/1.1#getMetadata\"", envelope);
                } catch (Exception e) {
                    Logger.e("MusicServiceSearcher", "browse music failed: " + e.getLocalizedMessage() + "  \nmessage:" + e.toString());
                    return;
                }
                try {
                    // An empty response or a SoapFault also leaves result null; the fault is only
                    // logged.
                    if (envelope.a() != null) {
                        result = (SoapObject) envelope.a;
                        Logger.debug("MusicServiceSearcher", "Ret: " + result.toString());
                    }
                } catch (SoapFault fault) {
                    Logger.e("MusicServiceSearcher", "envelope getResponse failed: ");
                    if (fault != null) {
                        Logger.e("MusicServiceSearcher", "fetch token: " + fault.toString());
                    }
                }
            }

            @Override
            public void callback(Exception e) {
                // Forwards this task's result, which is null after any failure in execute, so the
                // receiver must handle null. The exception argument is not passed on.
                callback.onGetResult(result);
            }
        });
    }

    public static void fetchExtendedMetadata(final MusicService service, final MediaMetadata metadata, final SearchResultCallBack callback) {
        Preconditions.checkNotNull(service);

        Preconditions.checkNotNull(metadata);

        result = null;

        TaskHelper.exec(new TaskHelper.Task() {
            private SoapObject result;

            @Override
            public void execute() {
                // Builds the same credentials header as fetchMetadata; only the request body and
                // action differ.
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                String authType = service.authType;
                if (authType != null) {
                    org.a.b.a[] elem = new org.a.b.a[1];
                    org.a.b.a header = new org.a.b.a().a(null, "credentials");
                    header.a("http://www.sonos.com/Services/1.1");
                    elem[0] = header;
                    if (authType.equalsIgnoreCase("anonymous")) {
                        //do nothing
                    } else if (authType.equalsIgnoreCase("session_id")) {
                        org.a.b.a sessionId = new org.a.b.a().a(null, "sessionId");
                        Preconditions.checkNotNull(service.sessionId);
                        sessionId.a(7, service.sessionId);
                        elem[0].a(2, sessionId);
                    } else if (authType.equalsIgnoreCase("device_link")) {
                        org.a.b.a loginToken = new org.a.b.a().a(null, "loginToken");

                        org.a.b.a token = new org.a.b.a().a(null, "token");
                        Preconditions.checkNotNull(service.linkToken);
                        Preconditions.checkNotNull(service.linkToken.getToken());
                        token.a(7, service.linkToken.getToken());
                        loginToken.a(2, token);

                        if (!TextUtils.isEmpty(service.linkToken.getKey())) {
                            org.a.b.a key = new org.a.b.a().a(null, "key");
                            key.a(7, service.linkToken.getKey());
                            loginToken.a(2, key);
                        }

                        if (!TextUtils.isEmpty(service.linkCode.getHouseholdId())) {
                            org.a.b.a householdId = new org.a.b.a().a(null, "householdId");
                            householdId.a(7, service.linkCode.getHouseholdId());
                            loginToken.a(2, householdId);
                        }

                        elem[0].a(2, loginToken);

                        org.a.b.a deviceProvider = new org.a.b.a().a(null, "deviceProvider");
                        deviceProvider.a(7, "Sonos");
                        elem[0].a(2, deviceProvider);

                        org.a.b.a deviceId = new org.a.b.a().a(null, "deviceId");
                        deviceId.a(7, DeviceUtils.getDeviceId());
                        elem[0].a(2, deviceId);
                    }
                    envelope.d = elem;
                }

                // The type sent with the request is the service's artistDetailType, not a caller
                // argument.
                String type = service.artistDetailType;

                SoapObject request = new SoapObject("http://www.sonos.com/Services/1.1", "getExtendedMetadataText");
                //xiami需要加BIO:前缀
                if(service.getProvider().equalsIgnoreCase("xiami") && !metadata.getMeidaId().contains("BIO:"))
                    metadata.setMeidaId("BIO:" + metadata.getMeidaId());
                // The prefix is written back into the caller's metadata, so the stored id itself
                // changes. The contains check stops a second call from adding it again, and it
                // matches BIO: anywhere in the id.
                request.b("id", metadata.getMeidaId());
                request.b("type", type);

                envelope.a(request);
                Logger.debug("MusicServiceSearcher", "Body: " + request.toString());
                envelope.o = true;
                SoapTransport transport = new SoapTransport(service.getUri());
                transport.debug = true;
                try {
                    transport.call("\"http://www.sonos.com/Services/1.1#getExtendedMetadataText\"", envelope);
                } catch (Exception e) {
                    Logger.e("MusicServiceSearcher", "browse music failed: " + e.getLocalizedMessage());
                    return;
                }
                try {
                    // Same failure handling as fetchMetadata: the callback still runs, with null.
                    if (envelope.a() != null) {
                        result = (SoapObject) envelope.a;
                        Logger.debug("MusicServiceSearcher", "Ret: " + result.toString());
                    }
                } catch (SoapFault fault) {
                    Logger.e("MusicServiceSearcher", "envelope getResponse failed: ");
                    if (fault != null) {
                        Logger.e("MusicServiceSearcher", "fetch token: " + fault.toString());
                    }
                }
            }

            @Override
            public void callback(Exception e) {
                callback.onGetResult(result);
            }
        });
    }


    /**
     * 搜索
     */
    public static void search(final MusicService service, final SearchType type, final String term,
                              final SearchResultCallBack callback) {
        Preconditions.checkNotNull(service);

        Preconditions.checkNotNull(term);

        // Dropping the old entry first means that, after a failed or skipped search, the provider
        // has no cached response rather than a stale one.
        synchronized (searchCache) { searchCache.remove(service.getProvider()); }

        TaskHelper.exec(new TaskHelper.Task() {
            private SoapObject result;


            @Override
            public void execute() {
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                String authType = service.authType;
                // type is not null-checked, but type.name() is used here before any request is
                // built.
                Logger.debug("MusicServiceSearcher", "head  provider=" + service.getProvider() + " searchType=" + type.name());
                if (authType != null) {
                    org.a.b.a[] elem = new org.a.b.a[1];
                    org.a.b.a header = new org.a.b.a().a(null, "credentials");
                    header.a("http://www.sonos.com/Services/1.1");
                    elem[0] = header;
                    Logger.debug("MusicServiceSearcher", "authType=" + authType + "  provider=" + service.getProvider());
                    if (authType.equalsIgnoreCase("anonymous")) {
                        //do nothing
                    } else if (authType.equalsIgnoreCase("session_id")) {
                        org.a.b.a sessionId = new org.a.b.a().a(null, "sessionId");
                        Preconditions.checkNotNull(service.sessionId);
                        sessionId.a(7, service.sessionId);
                        elem[0].a(2, sessionId);
                    } else if (authType.equalsIgnoreCase("device_link")) {
                        // Search sends device_link credentials differently from the fetch methods.
                        // The key must be non-null, key and token go straight into credentials
                        // with key first, and no loginToken group, householdId, deviceProvider or
                        // deviceId is added.
                        org.a.b.a token = new org.a.b.a().a(null, "token");
                        Preconditions.checkNotNull(service.linkToken);
                        Preconditions.checkNotNull(service.linkToken.getToken());
                        token.a(7, service.linkToken.getToken());

                        org.a.b.a key = new org.a.b.a().a(null, "key");
                        Preconditions.checkNotNull(service.linkToken.getKey());
                        key.a(7, service.linkToken.getKey());
                        elem[0].a(2, key);
                        elem[0].a(2, token);
                    }
                    envelope.d = elem;
                }

                SoapObject request = new SoapObject("http://www.sonos.com/Services/1.1", "search");
                // The search id depends on both the provider and the requested search type.
                String id = MusicService.getSearchKeyBySearchType(service, type);
                // If the provider has no search id for this type, no request is sent. The callback
                // then has no response and stays silent.
                if (!TextUtils.isEmpty(id)) {
                    // addSearchParams fills in and returns the same request object.
                    request = addSearchParams(service, id, term, request);

                    envelope.a(request);
                    Logger.debug("MusicServiceSearcher", "provider=" + service.getProvider() + " searchType=" + type.name() + " Body: " + request.toString());
                    envelope.o = true;
                    SoapTransport transport = new SoapTransport(service.getUri());
                    transport.debug = true;
                    try {
                        transport.call("http://www.sonos.com/Services/1.1#search", envelope);
                    } catch (Exception e) {
                        Logger.e("MusicServiceSearcher", "search music failed: " + e.getLocalizedMessage());
                        // A transport failure leaves result null, so the callback stays silent and
                        // the cache keeps no entry for this provider.
                        return;
                    }
                    try {
                        if (envelope.a() != null) {
                            result = (SoapObject) envelope.a;
                            // The same response is both cached for the provider and kept in this
                            // task for the callback.
                            synchronized (searchCache) { searchCache.put(service.getProvider(), result); }
                        }
                    } catch (SoapFault fault) {
                        Logger.e("MusicServiceSearcher", "envelope getResponse failed: ");
                        if (fault != null) {
                            Logger.e("MusicServiceSearcher", "fetch token: " + fault.toString());
                        }
                    }
                }
            }

            @Override
            public void callback(Exception e) {
                // This reads the response kept by this task rather than the per-provider slot,
                // so a later search for the same provider does not replace it.
                SoapObject result = this.result;

                if (result != null) {
                    Logger.debug("MusicServiceSearcher", "provider:" + service.getProvider() + "  searchType:" + type.name() + "  callback ref:" + result.toString());
                    callback.onGetResult(result);
                }
            }


        });
    }

    /**
     * Both branches always send index 0 and count 100 and differ only in parameter order. lizhi
     * and qq, matched ignoring case, get id, term, index, count; every other provider gets term,
     * id, count, index.
     */
    private static SoapObject addSearchParams(MusicService service, String id, String term, SoapObject request) {
        if (service.getProvider().equalsIgnoreCase("lizhi") || service.getProvider().equalsIgnoreCase("qq")) {
            request.b("id", id);
            request.b("term", term);
            request.b("index", 0);
            request.b("count", 100);
        } else {
            request.b("term", term);
            request.b("id", id);
            request.b("count", 100);
            request.b("index", 0);
        }

        return request;
    }
}
