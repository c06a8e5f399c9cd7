package com.torvenia.o2player.servlet;

import com.koushikdutta.async.d_2;
import com.valdanor.common.Assertions;
import com.valdanor.common.Logger;

import java.util.HashMap;

public class HttpServer {

	private int port;
	private com.koushikdutta.async.http.server.a server;
	private HashMap<String, Servlet> servlets;
	private boolean running;

	public HttpServer(int port) {
		super();
		this.port = port;
		server = new com.koushikdutta.async.http.server.a();
		servlets = new HashMap<String, Servlet>();
		running = false;
	}

	public synchronized void start() {
		if (!running) {
			server.a(new com.koushikdutta.async.a.a() {
				@Override
				public void a(Exception ex) {
					Assertions.fail("");
					Logger.error("HttpServer", "OnErrorCallback:" + ex.getLocalizedMessage());
				}
			});

			Assertions.assertNotNull(servlets);
			ServletDispatcher servletDispatcher = new ServletDispatcher(servlets);
			Object[] keys = servlets.keySet().toArray();
			for (int i = 0; i < keys.length; i++) {
				String path = (String) keys[i];
				server.a("POST", path, servletDispatcher);
				server.a("GET", path, servletDispatcher);
			}

			d_2 ret = server.a(port);
			if (ret != null) {
				running = true;
				Logger.debug("HttpServer", "HttpServer Started:" + ret.a());
			}
		}
	}

	public void stop() {
		server.a();
		running = false;
		Logger.warn("HttpServer", "stoped: all servlets will be cleared.");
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
