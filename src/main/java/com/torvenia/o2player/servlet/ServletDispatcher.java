package com.torvenia.o2player.servlet;

import com.koushikdutta.async.http.Multimap;
import com.valdanor.common.Assertions;
import com.valdanor.common.Logger;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects the request parameters from the body and passes them to the servlet registered for the path.
 */
public class ServletDispatcher implements com.koushikdutta.async.http.server.g {

	private WeakReference<HashMap<String, Servlet>> servletsRef;

	public ServletDispatcher(HashMap<String, Servlet> servlets) {
		servletsRef = new WeakReference<HashMap<String, Servlet>>(servlets);
	}

	@Override
	public void a(com.koushikdutta.async.http.server.b request, com.koushikdutta.async.http.server.d response) {
		Assertions.assertNotNull(request);
		Assertions.assertNotNull(response);
		JSONObject params;

		JSONObject ret = new JSONObject();
		try {
			com.koushikdutta.async.http.a.a body = request.a();
			Assertions.assertNotNull(body);
			params = new JSONObject();

			if (body instanceof com.koushikdutta.async.http.a.f) {
				Multimap mm = ((com.koushikdutta.async.http.a.f) body).b();
				Assertions.assertNotNull(mm);
				for (com.koushikdutta.async.http.d pair : mm) {
					params.put(pair.a(), pair.b());
				}
			} else if (body instanceof com.koushikdutta.async.http.a.b) {
				params =((com.koushikdutta.async.http.a.b) body).b();
				Assertions.assertNotNull(params);
			} else if (body instanceof com.koushikdutta.async.http.a.e) {
				String strParams = ((com.koushikdutta.async.http.a.e) body).b();
				Assertions.assertNotBlank(strParams);
				Logger.debug("RequestCallback", "RCV: " + strParams);
			} else if (body instanceof com.koushikdutta.async.http.a.c) {
				Multimap mm = ((com.koushikdutta.async.http.a.c) body).g();
				Assertions.assertNotNull(mm);
				for (com.koushikdutta.async.http.d pair : mm) {
					params.put(pair.a(), pair.b());
				}
			} else {
				Assertions.fail("RequestCallback got invalid request");
			}

			HashMap<String, Servlet> servlets = servletsRef.get();
			Assertions.assertNotNull(servlets);
			String path = request.c();
			Assertions.assertNotBlank(path);

			Servlet servlet = servlets.get(path);
			Assertions.assertNotNull(servlet);

			ret = servlet.handle(path, params);
			Assertions.assertNotNull(ret);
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
			response.a(ret);
		}
	}
}
