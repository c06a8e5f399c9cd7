/*
 * Runs an asynchronous HTTP server on one port and routes GET and POST requests to servlets by
 * path. addServlet fills a map, and start registers a route for each key in the map at that
 * moment. All routes are served by one ServletDispatcher that reads the same map, so servlets must
 * be added before start.
 */
package com.torvenia.o2player.servlet;

import com.koushikdutta.async.AsyncServerSocket;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.valdanor.common.Assertions;
import com.valdanor.common.Logger;

import java.util.HashMap;

public class HttpServer {

	private int port;
	private AsyncHttpServer server;
	private HashMap<String, Servlet> servlets;
	private boolean running;

	public HttpServer(int port) {
		super();
		this.port = port;
		server = new AsyncHttpServer();
		servlets = new HashMap<String, Servlet>();
		running = false;
	}

	public synchronized void start() {
		if (!running) {
			server.setErrorCallback(new CompletedCallback() {
				@Override
				public void onCompleted(Exception ex) {
					Assertions.fail("");
					Logger.error("HttpServer", "OnErrorCallback:" + ex.getLocalizedMessage());
				}
			});

			Assertions.assertNotNull(servlets);
			ServletDispatcher servletDispatcher = new ServletDispatcher(servlets);
			// Keys are copied when start runs, so a servlet added later sits in the map without a
			// route.
			Object[] keys = servlets.keySet().toArray();
			for (int i = 0; i < keys.length; i++) {
				String path = (String) keys[i];
				server.addAction("POST", path, servletDispatcher);
				server.addAction("GET", path, servletDispatcher);
			}

			AsyncServerSocket ret = server.listen(port);
			// running becomes true only when listen returns a socket; otherwise a later start call
			// tries again.
			if (ret != null) {
				running = true;
				Logger.debug("HttpServer", "HttpServer Started:" + ret.getLocalPort());
			}
		}
	}

	public void stop() {
		server.stop();
		running = false;
		Logger.warn("HttpServer", "stoped: all servlets will be cleared.");
		// With the map cleared, a restart registers no routes until servlets are added again.
		servlets.clear();
	}

	public void addServlet(String path, Servlet servlet) {
		Assertions.assertNotBlank(path);
		Assertions.assertNotNull(servlet);
		this.servlets.put(path, servlet);
	}

	public boolean isRunning() {
		return this.running;
	}
}
