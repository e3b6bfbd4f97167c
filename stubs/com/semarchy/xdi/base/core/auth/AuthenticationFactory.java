// Stand-in for the ETL engine's authentication (the engine can't be had): pre-emptive
// Authorization headers. Basic only; other types (NTLM) go through the invoker's own credentials.
package com.semarchy.xdi.base.core.auth;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

public class AuthenticationFactory {

	public static String getAuthHeader(Map<String, String> securityParams, String verb, URL url, Map<String, String> proxyParams) {
		if ("basic".equals(securityParams.get("type"))) {
			String credentials = securityParams.get("userName") + ":" + securityParams.get("password");
			return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
		}
		return null;
	}
}
