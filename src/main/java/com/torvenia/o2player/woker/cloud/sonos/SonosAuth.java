/*
 * Performs the blocking SOAP calls that authorize this device with a music service: a session
 * login by username and password, and a two-step device link. The link starts with
 * getDeviceLinkCode, whose LinkCode (household, link code, optional link device id and
 * registration URL) is later passed to getDeviceAuthToken to obtain a token and private key. Each
 * method reads its result right after the transport call returns, so the network work runs on the
 * calling thread. Failures become a null return or a callback error, and a pending link becomes
 * AuthException RETRY.
 */
package com.torvenia.o2player.woker.cloud.sonos;

import android.text.TextUtils;

import com.torvenia.o2player.base.Callback;
import com.torvenia.o2player.common.SoapTransport;
import com.torvenia.o2player.model.LinkCode;
import com.torvenia.o2player.model.LinkToken;
import com.valdanor.common.Assertions;
import com.valdanor.common.DeviceInfo;
import com.valdanor.common.Logger;
import com.valdanor.common.file.StringUtil;

import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.kxml2.kdom.Element;

public class SonosAuth {

    /**
     * Returns the session id string, or null when the transport call fails, the response is empty
     * or the server answers with a SOAP fault; the credentials travel in the request body, not in
     * a header.
     */
    public static String getSessionId(String url, String username, String password) {
        Assertions.assertNotNull(url);
        Assertions.assertNotNull(username);
        Assertions.assertNotNull(password);

        String ret = null;
        SoapSerializationEnvelope envelop = new SoapSerializationEnvelope(110);

        // setup request by namespace and method name.
        SoapObject auth = new SoapObject("http://www.sonos.com/Services/1.1", "getSessionId");
        auth.addProperty("username", username);
        auth.addProperty("password", password);

        // setup envelope
        envelop.bodyOut = auth;
        envelop.dotNet = true;
        envelop.setOutputSoapObject(auth);

        // create transportation
        SoapTransport androidHttpTransport = new SoapTransport(url);

        // send to server
        try {
            // A transport exception is swallowed here and shows up only as the null return, with
            // nothing logged.
            androidHttpTransport.call("http://www.sonos.com/Services/1.1#getSessionId", envelop);
        } catch (Exception ex) {
            return ret;
        }

        // get result
        try {
            // Calling getResponse() raises a SOAP fault as SoapFault, so this try is where server-side
            // errors surface.
            if (envelop.getResponse() == null) return ret;
        } catch (SoapFault soapFault) {
            Logger.error("AuthWorker", "fetch regurl: " + soapFault.toString());
            return ret;
        }
        // bodyIn holds the parsed response object, whose getSessionIdResult property is the
        // session id.
        SoapObject auth2 = (SoapObject) envelop.bodyIn;

        SoapPrimitive r = (SoapPrimitive) auth2.getProperty("getSessionIdResult");
        Assertions.assertNotNull(r);
        ret = (String) r.getValue();
        // Only whether a session id arrived is logged, not its value.
        Logger.debug("AuthWorker", "sessionId received: " + !TextUtils.isEmpty(ret));
        return ret;
    }

    /**
     * Reports through the callback on the calling thread: handleInput gets the LinkCode, and
     * handleResult gets any transport error, empty response, SOAP fault, or an empty linkCode or
     * regUrl.
     */
    public static void getDeviceLinkCode(String householdId, String url,
                                         final Callback<LinkCode, Exception> callback) {
        Assertions.assertNotNull(householdId);

        // create credentials header
        Element[] hdr = new Element[1];
        hdr[0] = new Element().createElement("http://www.sonos.com/Services/1.1", "credentials");
        Element tmphdr;

        // deviceProvider tag
        tmphdr = new Element().createElement(null, "deviceProvider");
        tmphdr.addChild(7, "Sonos");
        hdr[0].addChild(2, tmphdr);

        // deviceId tag
        tmphdr = new Element().createElement(null, "deviceId");
        tmphdr.addChild(7, DeviceInfo.getUuid());
        hdr[0].addChild(2, tmphdr);

        // setup envelop
        SoapSerializationEnvelope envelop = new SoapSerializationEnvelope(110);
        envelop.headerOut = hdr;
        Logger.info("AuthWorker", "Header: " + envelop.headerOut.toString());

        // setup request by namespace and method name.
        SoapObject soap_request = new SoapObject("http://www.sonos.com/Services/1.1", "getDeviceLinkCode");
        soap_request.addProperty("householdId", householdId);
        envelop.setOutputSoapObject(soap_request);
        envelop.dotNet = true;

        // create transportation
        SoapTransport androidHttpTransport = new SoapTransport(url);
        try {
            androidHttpTransport.call("\"http://www.sonos.com/Services/1.1#getDeviceLinkCode\"", envelop);
        } catch (Exception ex) {
            callback.handleResult(ex);
            return;
        }

        try {
            if (envelop.getResponse() == null) {
                callback.handleResult(new Exception("Response is null"));
                return;
            }
        } catch (SoapFault sf) {
            callback.handleResult(new Exception(sf.toString()));
            return;
        }
        SoapObject soap_result = (SoapObject) envelop.bodyIn;
        Logger.debug("AuthWorker", "Ret: " + soap_result.toString());
        // The result is a nested object whose linkCode and regUrl properties are read as strings.
        SoapObject ret = (SoapObject) soap_result.getProperty("getDeviceLinkCodeResult");
        Assertions.assertNotNull(ret);
        String linkCode = ret.getPropertyAsString("linkCode");
        String regUrl = ret.getPropertyAsString("regUrl");
        // linkDeviceId is optional in the reply; an empty string here makes getDeviceAuthToken
        // leave it out later.
        String linkDeviceId = "";
        if (ret.hasProperty("linkDeviceId")) {
            linkDeviceId = ret.getPropertyAsString("linkDeviceId");
        }
        Logger.debug("AuthWorker", "linkCode: " + linkCode);
        Logger.debug("AuthWorker", "linkDeviceId: " + linkDeviceId);
        Logger.debug("AuthWorker", "regUrl: " + regUrl);
        // linkCode is checked first, so a reply missing both values reports only 'linkCode is
        // empty'.
        if (StringUtil.isEmpty(linkCode)) {
            callback.handleResult(new Exception("linkCode is empty"));
        } else if (StringUtil.isEmpty(regUrl)) {
            callback.handleResult(new Exception("regUrl is empty"));
        } else {
            callback.handleInput(new LinkCode(householdId, linkCode, linkDeviceId, regUrl));
        }
    }

    /**
     * Returns null on transport failure, an empty response or an unrelated SOAP fault. Throws
     * AuthException RETRY when the fault code says the link is not yet completed. Otherwise it
     * builds a LinkToken from authToken and privateKey.
     */
    public static LinkToken getDeviceAuthToken(String url, LinkCode code) throws AuthException {
        Assertions.assertNotNull(url);
        Assertions.assertNotNull(code);

        LinkToken ret = null;
        // create credentials header
        Element[] hdr = new Element[1];
        hdr[0] = new Element().createElement("http://www.sonos.com/Services/1.1", "credentials");
        Element tmphdr;

        // deviceProvider tag
        tmphdr = new Element().createElement(null, "deviceProvider");
        tmphdr.addChild(7, "Sonos");
        hdr[0].addChild(2, tmphdr);

        // deviceId tag
        tmphdr = new Element().createElement(null, "deviceId");
        tmphdr.addChild(7, DeviceInfo.getUuid());
        hdr[0].addChild(2, tmphdr);

        // setup envelop
        SoapSerializationEnvelope envelop = new SoapSerializationEnvelope(110);

        envelop.headerOut = hdr;
        Logger.info("AuthWorker", "Header: " + envelop.headerOut.toString());

        //setup request by namespace and method name.
        SoapObject auth = new SoapObject("http://www.sonos.com/Services/1.1", "getDeviceAuthToken");
        auth.addProperty("householdId", code.getHouseholdId());
        auth.addProperty("linkCode", code.getLinkCode());
        // Sends linkDeviceId only when getDeviceLinkCode found one.
        if (!TextUtils.isEmpty(code.getLinkDeviceId())) {
            auth.addProperty("linkDeviceId", code.getLinkDeviceId());
        }

        envelop.setOutputSoapObject(auth);
        envelop.dotNet = true;

        // create transportation
        SoapTransport androidHttpTransport = new SoapTransport(url);

        // send
        try {
            androidHttpTransport.call("\"http://www.sonos.com/Services/1.1#getDeviceAuthToken\"", envelop);
        } catch (Exception ex) {
            return ret;
        }

        try {
            // An empty response without a fault also yields null, the same as a rejected request.
            if (envelop.getResponse() == null) return ret;
        } catch (SoapFault soapFault) {
            Logger.error("AuthWorker", "fetch token: " + soapFault.toString());
            // The fault code is upper-cased before the substring test, so
            // 'Client.NOT_LINKED_RETRY' and 'not_linked_retry' both throw RETRY; the fault string
            // is never examined.
            if (!TextUtils.isEmpty(soapFault.faultcode)
                    && soapFault.faultcode.toUpperCase().contains("NOT_LINKED_RETRY")) {
                throw new AuthException(AuthException.RETRY);
            }
            return null;
        }
        SoapObject auth2 = (SoapObject) envelop.bodyIn;

        SoapObject ret2 = (SoapObject) auth2.getProperty("getDeviceAuthTokenResult");
        Assertions.assertNotNull(ret2);

        String token = ret2.getPropertyAsString("authToken");
        String key = ret2.getPropertyAsString("privateKey");
        // Logs only whether a token and key arrived, not their values.
        Logger.debug("AuthWorker", "token received: " + !TextUtils.isEmpty(token));
        Logger.debug("AuthWorker", "key received: " + !TextUtils.isEmpty(key));
        ret = new LinkToken(token, key);
        return ret;
    }
}
