/*
 * Serves every route HttpServer registers and sends the reply from a finally block. The reply is
 * either the servlet's result with code "0" or an error object with code "1" and the message.
 */
package com.torvenia.o2player.servlet;

import com.koushikdutta.async.http.Multimap;
import com.koushikdutta.async.http.NameValuePair;
import com.koushikdutta.async.http.body.AsyncHttpRequestBody;
import com.koushikdutta.async.http.body.JSONObjectBody;
import com.koushikdutta.async.http.body.MultipartFormDataBody;
import com.koushikdutta.async.http.body.StringBody;
import com.koushikdutta.async.http.body.UrlEncodedFormBody;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;
import com.valdanor.common.Assertions;
import com.valdanor.common.Logger;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects the request parameters from the body and passes them to the servlet registered for the path.
 */
public class ServletDispatcher implements HttpServerRequestCallback {

	/**
	 * The map is held weakly; HttpServer keeps the strong reference, so the map stays reachable as
	 * long as that server does.
	 */
	private WeakReference<HashMap<String, Servlet>> servletsRef;

	public ServletDispatcher(HashMap<String, Servlet> servlets) {
		servletsRef = new WeakReference<HashMap<String, Servlet>>(servlets);
	}

	@Override
	public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
		Assertions.assertNotNull(request);
		Assertions.assertNotNull(response);
		JSONObject params;

		JSONObject ret = new JSONObject();
		try {
			AsyncHttpRequestBody body = request.getBody();
			Assertions.assertNotNull(body);
			params = new JSONObject();

			// Form and multipart bodies are copied field by field, so a repeated name keeps its
			// last value; a JSON body replaces params outright.
			if (body instanceof UrlEncodedFormBody) {
				Multimap mm = ((UrlEncodedFormBody) body).get();
				Assertions.assertNotNull(mm);
				for (NameValuePair pair : mm) {
					params.put(pair.getName(), pair.getValue());
				}
			} else if (body instanceof JSONObjectBody) {
				params =((JSONObjectBody) body).get();
				Assertions.assertNotNull(params);
			} else if (body instanceof StringBody) {
				// A plain string body is only logged, so params stays empty and servlets that
				// require uuid, sid and type reject it.
				String strParams = ((StringBody) body).get();
				Assertions.assertNotBlank(strParams);
				Logger.debug("RequestCallback", "RCV: " + strParams);
			} else if (body instanceof MultipartFormDataBody) {
				Multimap mm = ((MultipartFormDataBody) body).get();
				Assertions.assertNotNull(mm);
				for (NameValuePair pair : mm) {
					params.put(pair.getName(), pair.getValue());
				}
			} else {
				Assertions.fail("RequestCallback got invalid request");
			}

			HashMap<String, Servlet> servlets = servletsRef.get();
			Assertions.assertNotNull(servlets);
			String path = request.getPath();
			Assertions.assertNotBlank(path);

			// The lookup is by exact path: a request to /notify/group finds only a servlet added
			// under that exact key.
			Servlet servlet = servlets.get(path);
			Assertions.assertNotNull(servlet);

			ret = servlet.handle(path, params);
			Assertions.assertNotNull(ret);
			// This overwrites any code the servlet put in its reply.
			ret.put("code", "0");
		} catch (Exception er) {
			er.printStackTrace();
			Logger.error("RequestCallback", "onRequest got error:" + er.getLocalizedMessage());
			try {
				ret.put("code", "1");
				ret.put("error", er.getMessage());
			} catch (JSONException e) {
			}
		} finally {
			response.send(ret);
		}
	}
}
