package com.torvenia.o2player.woker.cloud.sonos;

import android.text.TextUtils;

import com.torvenia.o2player.common.SoapTransport;
import com.torvenia.o2player.model.MusicService;
import com.torvenia.o2player.model.SearchType;
import com.valdanor.common.Assertions;
import com.valdanor.common.Logger;
import com.valdanor.common.TaskHelper;

import org.ksoap2.SoapFault;
import org.ksoap2.serialization.g;
import org.ksoap2.serialization.i;

public class SonosSearcher {

    private static g lastResult;

    /**
     * Runs the search on the multi-thread executor and reports through callback on the main
     * thread. The callback receives the result body, or null when the call failed, returned
     * nothing or no search id exists.
     */
    public static void search(final MusicService service, final SearchType type, final String term, final Callback callback) {
        Assertions.assertNotNull(service);
        Assertions.assertNotBlank(term);

        // Cleared before scheduling so a failed search never hands back the result of an earlier
        // one.
        lastResult = null;

        TaskHelper.execute(new TaskHelper.Task() {
            @Override
            public void run2() {
                i envelope = new i(110);
                if (service.authType != null) {
                    // One credentials header is always sent when authType is set; the branches
                    // below only add children to it.
                    org.a.b.a authHead = new org.a.b.a().a(null, ("credentials"));
                    authHead.a("http://www.sonos.com/Services/1.1");
                    envelope.d = (new org.a.b.a[]{authHead});
                    if (service.authType.equalsIgnoreCase("anonymous")) {
                        // anonymous access sends only the empty credentials header
                    } else {
                        if (service.authType.equalsIgnoreCase("session_id")) {
                            org.a.b.a sessionId = new org.a.b.a().a(null, ("sessionId"));
                            // Only logs on a blank session id; the request is still sent.
                            Assertions.assertNotBlank(service.sessionId);
                            sessionId.a(7, service.sessionId);
                            envelope.d[0].a(2, sessionId);
                        } else if (service.authType.equalsIgnoreCase("device_link")) {
                            org.a.b.a token = new org.a.b.a().a(null, ("token"));
                            Assertions.assertNotNull(service.linkToken);
                            Assertions.assertNotBlank(service.linkToken.a());
                            token.a(7, service.linkToken.a());

                            org.a.b.a key = new org.a.b.a().a(null, ("key"));
                            Assertions.assertNotBlank(service.linkToken.b());
                            key.a(7, service.linkToken.b());

                            // Key is appended before token, so the header children appear in that
                            // order.
                            envelope.d[0].a(2, key);
                            envelope.d[0].a(2, token);
                        }
                    }
                }

                g body = new g("http://www.sonos.com/Services/1.1", "search");
                String id = MusicService.getSearchKeyBySearchType(service, type);
                // With no search id for this type the request is never sent, and the callback then
                // gets null.
                if (TextUtils.isEmpty(id)) {
                    return;
                }
                addSearchParams(service, id, term, body);
                envelope.a(body);
                Logger.debug("MusicServiceSearcher", "Body: " + body.toString());

                // do call
                envelope.o = true;
                SoapTransport transport = new SoapTransport(service.getUri());
                transport.logEnabled = true;
                try {
                    // Any transport failure ends the task quietly; the callback still runs with
                    // the cleared null result.
                    transport.call("http://www.sonos.com/Services/1.1#search", envelope);
                } catch (Exception e) {
                    Logger.error("MusicServiceSearcher", "search music failed: " + e.getLocalizedMessage());
                    return;
                }

                // get result
                try {
                    if (envelope.a() == null) {
                        return;
                    }
                } catch (SoapFault soapFault) {
                    Logger.error("MusicServiceSearcher", "envelope getResponse failed: ");
                    if (soapFault != null)
                        Logger.error("MusicServiceSearcher", "fetch token: " + soapFault.toString());
                    return;
                }

                // Only reached when a response exists, so lastResult stays null on every failure
                // path.
                lastResult = (g) envelope.a;
                Logger.debug("MusicServiceSearcher", "Ret: " + lastResult.toString());
            }

            @Override
            public void onError(Exception e) {
                // onError is the completion hook TaskHelper always calls on the main thread, with
                // or without an error, so this is the single place results are delivered.
                callback.onResult(lastResult);
            }
        });
    }

    // 多出来的请求参数都在这里面 bodyparameter
    private static g addSearchParams(MusicService service, String searchId, String term, g body) {
        // These two providers get the parameters in id, term, index, count order; all others get
        // term, id, count, index. Both fetch 100 items from index 0.
        if (service.getProvider().equalsIgnoreCase("lizhi")
                || service.getProvider().equalsIgnoreCase("qq")) {
            body.b("id", searchId);
            body.b("term", term);
            body.b("index", 0);
            body.b("count", 100);
        } else {
            body.b("term", term);
            body.b("id", searchId);
            body.b("count", 100);
            body.b("index", 0);
        }
        return body;
    }

    public interface Callback {

        void onResult(g ret);
    }

}
