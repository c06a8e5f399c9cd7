/*
 * Contract for handlers that turn a path and JSON parameters into a JSON reply.
 */
package com.torvenia.o2player.servlet;

import org.json.JSONObject;

public interface Servlet {
	JSONObject handle(String path, JSONObject params) throws Exception;
}
