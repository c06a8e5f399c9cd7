/*
 * Sends Basic credentials with the first request instead of waiting for a 401 challenge. Before
 * each request it reads the target auth state, the credentials provider and the target host from
 * the HTTP context. When no scheme has been chosen yet, it installs a BasicScheme with the
 * credentials stored for that host and port.
 */
package com.baidu.music.net;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

public class BasicAuthInterceptor implements HttpRequestInterceptor {

	@Override
	public void process(HttpRequest request, HttpContext context) {
		// If not auth scheme has been initialized yet
		AuthState authState = (AuthState) context
				                    .getAttribute(ClientContext.TARGET_AUTH_STATE);
		CredentialsProvider credsProvider = (CredentialsProvider) context
				                                  .getAttribute(ClientContext.CREDS_PROVIDER);
		HttpHost targetHost = (HttpHost) context
				                      .getAttribute(ExecutionContext.HTTP_TARGET_HOST);
		// Once a scheme is set, this check skips the lookup; if the provider has no credentials
		// for the host, nothing is set and the request goes out without them.
		if (authState.getAuthScheme() == null) {
			AuthScope authScope = new AuthScope(targetHost.getHostName(),
					targetHost.getPort());
			// Obtain credentials matching the target host
			Credentials creds = credsProvider.getCredentials(authScope);
			// If found, generate BasicScheme preemptively
			if (creds != null) {
				authState.setAuthScheme(new BasicScheme());
				authState.setCredentials(creds);
			}
		}
	}

}
