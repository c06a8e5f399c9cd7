/*
 * Sends one SOAP search request to a music service's endpoint on a TaskHelper worker and passes
 * the response body to a Callback. run2 builds a credentials header from the service's authType,
 * adds the search body from addSearchParams, calls the service URI and stores the reply in
 * lastResult. TaskHelper then calls onError on its handler thread whether or not run2 failed, and
 * the callback fires there. So the callback runs once per search and gets null whenever a step
 * stopped early.
 */
package com.torvenia.o2player.woker.cloud.sonos;

import android.text.TextUtils;

import com.torvenia.o2player.common.SoapTransport;
import com.torvenia.o2player.model.MusicService;
import com.torvenia.o2player.model.SearchType;
import com.valdanor.common.Assertions;
import com.valdanor.common.Logger;
import com.valdanor.common.TaskHelper;

import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.kxml2.kdom.Element;

public class SonosSearcher {

    public static void search(final MusicService service, final SearchType type, final String term, final Callback callback) {
        // Assertions only log, so a null service or blank term still goes on; a null service then
        // throws inside run2, TaskHelper catches it, and the callback receives null.
        Assertions.assertNotNull(service);
        Assertions.assertNotBlank(term);

        TaskHelper.execute(new TaskHelper.Task() {
            // Each search keeps its own result, so searches of several services at once do not mix.
            private SoapObject lastResult;

            @Override
            public void run2() {
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);
                // With no authType no SOAP header is sent at all; an authType not matched below
                // still sends the credentials element, empty.
                if (service.authType != null) {
                    Element authHead = new Element().createElement(null, ("credentials"));
                    authHead.setNamespace("http://www.sonos.com/Services/1.1");
                    envelope.headerOut = (new Element[]{authHead});
                    if (service.authType.equalsIgnoreCase("anonymous")) {
                        // anonymous access sends only the empty credentials header
                    } else {
                        if (service.authType.equalsIgnoreCase("session_id")) {
                            Element sessionId = new Element().createElement(null, ("sessionId"));
                            Assertions.assertNotBlank(service.sessionId);
                            sessionId.addChild(7, service.sessionId);
                            envelope.headerOut[0].addChild(2, sessionId);
                        } else if (service.authType.equalsIgnoreCase("device_link")) {
                            Element token = new Element().createElement(null, ("token"));
                            // If linkToken is null the assertion only logs and getToken() throws;
                            // TaskHelper catches that and the callback gets null.
                            Assertions.assertNotNull(service.linkToken);
                            Assertions.assertNotBlank(service.linkToken.getToken());
                            token.addChild(7, service.linkToken.getToken());

                            Element key = new Element().createElement(null, ("key"));
                            Assertions.assertNotBlank(service.linkToken.getKey());
                            key.addChild(7, service.linkToken.getKey());

                            // The key element is added before the token element, so it comes first
                            // inside credentials.
                            envelope.headerOut[0].addChild(2, key);
                            envelope.headerOut[0].addChild(2, token);
                        }
                    }
                }

                SoapObject body = new SoapObject("http://www.sonos.com/Services/1.1", "search");
                String id = MusicService.getSearchKeyBySearchType(service, type);
                // A service with no search key for this type makes no request; the callback still
                // runs, with null.
                if (TextUtils.isEmpty(id)) {
                    return;
                }
                addSearchParams(service, id, term, body);
                envelope.setOutputSoapObject(body);
                Logger.debug("MusicServiceSearcher", "Body: " + body.toString());

                // do call
                envelope.dotNet = true;
                SoapTransport transport = new SoapTransport(service.getUri());
                transport.debug = true;
                try {
                    transport.call("http://www.sonos.com/Services/1.1#search", envelope);
                } catch (Exception e) {
                    Logger.error("MusicServiceSearcher", "search music failed: " + e.getLocalizedMessage());
                    return;
                }

                // get result
                try {
                    if (envelope.getResponse() == null) {
                        return;
                    }
                } catch (SoapFault soapFault) {
                    Logger.error("MusicServiceSearcher", "envelope getResponse failed: ");
                    if (soapFault != null)
                        Logger.error("MusicServiceSearcher", "fetch token: " + soapFault.toString());
                    return;
                }

                lastResult = (SoapObject) envelope.bodyIn;
                Logger.debug("MusicServiceSearcher", "Ret: " + lastResult.toString());
            }

            @Override
            public void onError(Exception e) {
                // The result is delivered here because TaskHelper calls onError after every run,
                // with e null on success; e itself is not passed on.
                callback.onResult(lastResult);
            }
        });
    }

    // 多出来的请求参数都在这里面 bodyparameter
    private static SoapObject addSearchParams(MusicService service, String searchId, String term, SoapObject body) {
        // Both branches send the same four fields, id, term, index 0 and count 100, and differ
        // only in element order: the lizhi and qq providers, matched case-insensitively, get id
        // first.
        if (service.getProvider().equalsIgnoreCase("lizhi")
                || service.getProvider().equalsIgnoreCase("qq")) {
            body.addProperty("id", searchId);
            body.addProperty("term", term);
            body.addProperty("index", 0);
            body.addProperty("count", 100);
        } else {
            body.addProperty("term", term);
            body.addProperty("id", searchId);
            body.addProperty("count", 100);
            body.addProperty("index", 0);
        }
        return body;
    }

    public interface Callback {

        void onResult(SoapObject ret);
    }

}
