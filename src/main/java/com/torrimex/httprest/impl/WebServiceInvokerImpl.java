/*
 * Sends one HTTP request per call to a REST endpoint described by a WebServiceMetaData and turns
 * the reply into a WebServiceResponse. The constructor builds a single Apache HttpClient once,
 * with timeouts, TLS settings, proxy and NTLM credentials, a shared cookie store and logging
 * interceptors. handleRequest then runs prepareHttpRequest (checks, defaults, URI, body, auth,
 * headers, cookies), retries on technical and functional errors, and passes the reply to
 * handleResponse. handleResponse maps the body by the matched response metadata's media type. The
 * retry counters and the cookie store live on the instance and carry over from one call to the
 * next.
 */
package com.torrimex.httprest.impl;

import com.indy.connector.httprest.core.WebServiceExchange;
import com.indy.connector.httprest.core.WebServiceExchange.ResponseInformation;
import com.indy.connector.httprest.core.WebServiceExchange.WebServiceResponse;
import com.indy.connector.httprest.core.WebServiceInvoker;
import com.indy.connector.httprest.core.WebServiceMetaData;
import com.indy.connector.httprest.core.WebServiceMetaData.ContentMetadata;
import com.indy.connector.httprest.core.WebServiceMetaData.CookieMetadata;
import com.indy.connector.httprest.core.WebServiceMetaData.MultipartMetadata;
import com.indy.connector.httprest.core.WebServiceMetaData.Parameter;
import com.indy.connector.httprest.core.WebServiceMetaData.ParameterLocation;
import com.indy.connector.httprest.core.WebServiceMetaData.PartMetadata;
import com.indy.connector.httprest.core.WebServiceMetaData.WebServiceResponseMetaData;
import com.indy.engine.core.IJsonUtils.Adapter;
import com.indy.engine.core.UtilsService;
import com.indy.runtime.utils.IOUtils;
import com.semarchy.xdi.base.core.auth.AuthenticationFactory;
import com.semarchy.xdi.base.core.auth.ProxyInformationsEnum;
import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpTrace;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.cookie.ClientCookie;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class for Invoking a REST Web Service.
 *
 */
public class WebServiceInvokerImpl implements WebServiceInvoker {

	/**
	 * Used for the invoker's own diagnostics; request and response dumps go instead to
	 * consoleLogger or actionCodeLogger, chosen by getLogger.
	 */
	private final Logger logger = LogManager.getLogger(WebServiceInvokerImpl.class.getName());
	
	/**
	 * Built once in the constructor and reused by every handleRequest call, so all calls share its
	 * connection handling, credentials and cookie store.
	 */
	private CloseableHttpClient httpClient;
	/**
	 * Set as the client's default cookie store, so it holds both cookie parameters added by
	 * addHeadersAndCookies and cookies set by servers, and keeps them across calls on this
	 * instance.
	 */
	private BasicCookieStore cookieStore;
	private Logger consoleLogger;
	private Logger actionCodeLogger;
	private WebServiceMetaData wsMetadata;
	
	/**
	 * Milliseconds slept before every handleRequest call except the first one on this instance.
	 */
	private Integer delayBetweenInvocations = 0;
	/**
	 * The default of -1 can never equal acceptedFunctionalErrors, which starts at 0 and only goes
	 * up, so functional errors left after retries are accepted without limit unless metadata sets
	 * a count.
	 */
	private Integer functionalErrorAcceptanceNumber = -1;
	private Integer functionalErrorRetryNumber = 0;
	private Integer functionalErrorRetryDelay = 0;
	/**
	 * The default of 0 equals acceptedTechnicalErrors from the start, so the first technical error
	 * left after retries is rethrown unless metadata raises the count.
	 */
	private Integer technicalErrorAcceptanceNumber = 0;
	private Integer technicalErrorRetryNumber = 0;
	private Integer technicalErrorRetryDelay = 0;
	
	/**
	 * Every handleRequest call updates these and nothing resets them, so the acceptance counts
	 * total up over the whole life of the instance, not per request.
	 */
	private boolean firstRequest = true;
	private int acceptedFunctionalErrors = 0;
	private int acceptedTechnicalErrors = 0;
	
	/**
	 * Constructor of the Web Service Invoker.
	 * 
	 * @param metadata
	 * @param consoleLogger
	 * @param actionCodeLogger
	 * @throws EngineExceptionI 
	 */
	public WebServiceInvokerImpl(final WebServiceMetaData metadata, Logger consoleLogger, Logger actionCodeLogger) throws EngineExceptionI {
		wsMetadata = metadata;
		this.consoleLogger = consoleLogger;
		this.actionCodeLogger = actionCodeLogger;
		cookieStore = new BasicCookieStore();
		
		// Runs for each request the client sends and writes its raw text when the selected logger
		// has INFO enabled.
		HttpRequestInterceptor requestInterceptor = new HttpRequestInterceptor() {
			@Override public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
				// Looks up the logger from the constructor's metadata on each call, so the
				// metadata passed to handleRequest does not change which logger these interceptors
				// use.
				Logger l = getLogger(metadata.logReqRes);
				if (l != null && l.isInfoEnabled()) {
					l.info(WebServiceUtils.requestToRawHttp(request));
				}
			}
		};
		
		HttpResponseInterceptor responseInterceptor = new HttpResponseInterceptor() {
			@Override public void process(HttpResponse resp, HttpContext context) throws HttpException, IOException {
				Logger l = getLogger(metadata.logReqRes);
				if (l != null && l.isInfoEnabled()) {
					l.info(WebServiceUtils.responseToRawHttp(resp));
				}
			}
		};
		
		HttpClientBuilder httpClientBuilder = HttpClientBuilder.create();
		
		// Set timeout
		boolean isConnectionTimeout = metadata.connectionTimeout != null && !metadata.connectionTimeout.isEmpty();
		boolean isReadTimeout = metadata.readTimeout != null && !metadata.readTimeout.isEmpty();
		
		// Both timeouts are parsed as integer milliseconds; a null or empty value leaves the
		// client default, and a non-numeric value aborts construction with an EngineExceptionI.
		if(isConnectionTimeout || isReadTimeout) {
			RequestConfig.Builder configBuilder = RequestConfig.custom();
			if(isConnectionTimeout) {
				try {
					int connectionTimeout = Integer.parseInt(metadata.connectionTimeout);
					configBuilder.setConnectTimeout(connectionTimeout);
				} catch(NumberFormatException e) {
					throw new EngineExceptionI(Messages.getString("WebServiceInvokerImpl.0"), e); //$NON-NLS-1$
				}
			}
			if(isReadTimeout) {
				try {
					int readTimeout = Integer.parseInt(metadata.readTimeout);
					configBuilder.setSocketTimeout(readTimeout);
				} catch(NumberFormatException e) {
					throw new EngineExceptionI(Messages.getString("WebServiceInvokerImpl.1"), e); //$NON-NLS-1$
				}
			}
			httpClientBuilder.setDefaultRequestConfig(configBuilder.build());
		}
		
		// Certificate and hostname verification
		try {
			// A custom connection manager is set up only when a verification flag is explicitly
			// false, or when both flags are explicitly true; with any other mix of null flags the
			// builder keeps its default TLS handling.
			if(wsMetadata != null) {
				if((wsMetadata.enableCertificateVerification != null && !wsMetadata.enableCertificateVerification) || (wsMetadata.enableHostnameVerification != null && !wsMetadata.enableHostnameVerification)) {
					SSLContext sslContext = customSSLContext();
					HostnameVerifier verifier = SSLConnectionSocketFactory.getDefaultHostnameVerifier();
					// Hostname checks are turned off only by an explicit FALSE; if only
					// certificate verification is off, the default hostname verifier stays in
					// place.
					if(Boolean.FALSE.equals(wsMetadata.enableHostnameVerification)) {
						verifier = SSLConnectionSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER;
					}
					httpClientBuilder.setConnectionManager(buildBasicHttpClientConnectionManager(sslContext, verifier));
				} else if(wsMetadata.enableCertificateVerification != null && wsMetadata.enableCertificateVerification && wsMetadata.enableHostnameVerification != null && wsMetadata.enableHostnameVerification) {
					SSLContext sslContext = customSSLContext();
					HostnameVerifier verifier = SSLConnectionSocketFactory.getDefaultHostnameVerifier();
					httpClientBuilder.setConnectionManager(buildBasicHttpClientConnectionManager(sslContext, verifier));
				}
			}
		} catch(Exception ex) {
			// Failures while building the TLS context are logged and not rethrown, so the client
			// is still built, with no custom connection manager.
			logger.error(Messages.getString("WebServiceInvokerImpl.16"), ex); //$NON-NLS-1$
		}
		

		// Shared by the proxy and NTLM blocks below, so proxy credentials and NTLM credentials can
		// sit in one provider, each under its own AuthScope.
		CredentialsProvider credentialsProvider = null;
		// Set proxy
		if (metadata.proxyParams != null) {
			final String host = metadata.proxyParams.get(ProxyInformationsEnum.host.name());
			final String port = metadata.proxyParams.get(ProxyInformationsEnum.port.name());
			String scheme = null;
			try {
				URL url = new URL(metadata.baseUrl);
				scheme = url.getProtocol();
			} catch (Exception ex) {
				logger.warn("unexpected", ex); //$NON-NLS-1$
			}
			// If the base URL cannot be parsed, scheme stays null and this check fails, so an
			// invalid base URL with a proxy configured also aborts construction.
			if (!"http".equals(scheme) && !"https".equals(scheme) ) { //$NON-NLS-1$ //$NON-NLS-2$
				throw new EngineExceptionI(String.format(Messages.getString("WebServiceInvokerImpl.2"), scheme)); //$NON-NLS-1$
			}
			if (host == null || host.isEmpty()) {
				throw new EngineExceptionI(Messages.getString("WebServiceInvokerImpl.3")); //$NON-NLS-1$
			}
			if (port == null || port.isEmpty()) {
				throw new EngineExceptionI(Messages.getString("WebServiceInvokerImpl.4")); //$NON-NLS-1$
			}
			// Integer.valueOf failure is turned into an EngineExceptionI, so a port such as "80a"
			// stops construction instead of leaving -1 in place.
			int portNumber = -1;
			try {
				portNumber = Integer.valueOf(port);
			} catch (NumberFormatException ex) {
				throw new EngineExceptionI(String.format(Messages.getString("WebServiceInvokerImpl.5"), scheme)); //$NON-NLS-1$
			}
			HttpHost proxy = new HttpHost(host, portNumber);
			httpClientBuilder.setProxy(proxy);
			
			final String userName = metadata.proxyParams.get(ProxyInformationsEnum.username.name());
			final String password = metadata.proxyParams.get(ProxyInformationsEnum.password.name());
			// Proxy credentials are registered only when a user name is present; the password may
			// be null and is passed on unchanged, scoped to the proxy host and port.
			if (userName != null) {
				credentialsProvider = new BasicCredentialsProvider();
				credentialsProvider.setCredentials(new AuthScope(host, portNumber),  
				             new UsernamePasswordCredentials(userName, password));
				httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
			}
		}

		// NTLM credentials
		if (metadata.securityParams != null) {
			// NTLM credentials are added only when securityParams type is exactly "ntlm"; both
			// user name and domain are required.
			if ("ntlm".equals(metadata.securityParams.get("type"))) { //$NON-NLS-1$ //$NON-NLS-2$
				String userName = metadata.securityParams.get("userName"); //$NON-NLS-1$
				if ( userName == null || userName.isEmpty()) {
					throw new EngineExceptionI(Messages.getString("WebServiceInvokerImpl.6")); //$NON-NLS-1$
				}
				String domain = metadata.securityParams.get("domain"); //$NON-NLS-1$
				if (domain == null || domain.isEmpty()) {
					throw new EngineExceptionI(Messages.getString("WebServiceInvokerImpl.7")); //$NON-NLS-1$
				}
				if (userName.startsWith(domain) && userName.contains("\\")) { //$NON-NLS-1$
					// drop the domain as it's already set in NTCredentials.
					userName = userName.substring(userName.lastIndexOf("\\") + 1); //$NON-NLS-1$
				}

				try {
					URL u = new URL(metadata.baseUrl);
					credentialsProvider = (credentialsProvider != null) ? credentialsProvider : new BasicCredentialsProvider();
					// When the base URL has no explicit port, getPort returns -1, which AuthScope
					// treats as any port on that host; the workstation name is the local machine's
					// host name.
					credentialsProvider.setCredentials(new AuthScope(u.getHost(), u.getPort()),
						new NTCredentials(userName, metadata.securityParams.get("password"), //$NON-NLS-1$
								InetAddress.getLocalHost().getHostName(), domain));
					httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
				} catch (Exception ex) {
					logger.warn("unexpected", ex); //$NON-NLS-1$
					throw new EngineExceptionI(Messages.getString("WebServiceInvokerImpl.8"), ex); //$NON-NLS-1$
				}
			}
		}
		
		// Unlike the timeouts, these are read leniently by getIntFromMd: a null, empty or
		// non-numeric value falls back to the default shown instead of failing.
		delayBetweenInvocations = getIntFromMd(metadata.delayBetweenInvocations, 0);
		functionalErrorAcceptanceNumber = getIntFromMd(metadata.functionalErrorAcceptanceNumber, -1);
		functionalErrorRetryNumber = getIntFromMd(metadata.functionalErrorRetryNumber, 0);
		functionalErrorRetryDelay = getIntFromMd(metadata.functionalErrorRetryDelay, 0);
		technicalErrorAcceptanceNumber = getIntFromMd(metadata.technicalErrorAcceptanceNumber, 0);
		technicalErrorRetryNumber = getIntFromMd(metadata.technicalErrorRetryNumber, 0);
		technicalErrorRetryDelay = getIntFromMd(metadata.technicalErrorRetryDelay, 0);
		
		// The cookie store must be attached here, at build time, for the client to use it; both
		// logging interceptors are added after any others the builder holds.
		httpClient = httpClientBuilder.setDefaultCookieStore(cookieStore).addInterceptorLast(requestInterceptor).addInterceptorLast(responseInterceptor).build();
	}

	/**
	 * Build BasicHttpClientConnectionManager that will whether perform certificate verification or hostname verification
	 * 
	 * @param sslContext
	 * @param verifier
	 * @return
	 */
	private BasicHttpClientConnectionManager buildBasicHttpClientConnectionManager(SSLContext sslContext, HostnameVerifier verifier) {
		// The same TLS factory serves every https connection made through this single-connection
		// manager, while plain http keeps a standard socket factory.
		SSLConnectionSocketFactory sslConnectionFactory = new SSLConnectionSocketFactory(sslContext, verifier);
		Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create().register("https", sslConnectionFactory).register("http", new PlainConnectionSocketFactory()).build();  //$NON-NLS-1$//$NON-NLS-2$
		return new BasicHttpClientConnectionManager(registry);
	}

	/**
	 * @param metadata
	 * @throws EngineExceptionI 
	 */
	public WebServiceInvokerImpl(final WebServiceMetaData metadata) throws EngineExceptionI {
		// Uses the named console and action-code loggers for request/response dumps chosen by
		// logReqRes.
		this(metadata, LogManager.getLogger("com.indy.engine.console"), LogManager.getLogger("com.indy.engine.actionCodes")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public WebServiceResponse handleRequest(WebServiceMetaData metadata, WebServiceExchange exchange) throws Exception {
		// firstRequest is cleared on the first call, so only later calls wait
		// delayBetweenInvocations milliseconds before building the request.
		if(!firstRequest && delayBetweenInvocations != null) {
			Thread.sleep(delayBetweenInvocations);
		}
		firstRequest = false;
		HttpRequestBase httpRequest = prepareHttpRequest(exchange, metadata);
		CloseableHttpResponse response = null;
		
		// Starting at 200 means the loop is first entered only through response == null; the
		// functional half of the condition matters only after a reply of 400 or more.
		int statusCode = HttpStatus.SC_OK;
		int technicalTryNumber = 0;
		int functionalTryNumber = 0;
		
		// Continues while there is no reply and technical retries remain, or while the last status
		// is above 399 and functional retries remain. With functionalErrorRetryNumber 2 and a
		// server that always answers 500, the request is sent three times: tries 1 and 2 retry,
		// and try 3 is accepted or thrown.
		while ((response == null && technicalTryNumber <= technicalErrorRetryNumber) || (statusCode > 399 && functionalTryNumber <= functionalErrorRetryNumber)) {
		
			try{
				response = httpClient.execute(httpRequest);
				statusCode = response.getStatusLine().getStatusCode();
				
				//Functional error code
				if(statusCode > 399) {
					functionalTryNumber++;
					// Before a retry the failed reply is closed and its connection released so the
					// same request object can be executed again; the sleep happens inside the try,
					// so an interrupt here is handled as a technical error.
					if(functionalTryNumber <= functionalErrorRetryNumber) {
						//We re-execute the main loop and try again the request.
						response.close();
						httpRequest.releaseConnection();
						Thread.sleep(functionalErrorRetryDelay);
						continue;
					} else if (acceptedFunctionalErrors != functionalErrorAcceptanceNumber) {
						// Accepting keeps the error reply in response; since functionalTryNumber
						// now exceeds the retry count and response is not null, the loop ends and
						// the reply is mapped like any other.
						acceptedFunctionalErrors++;
					} else {
						// Reached once the acceptance count is used up; with the default of -1
						// this branch is never taken.
						throw new EngineExceptionI(Messages.getString("WebServiceInvokerImpl.9") + response.getStatusLine().toString()); //$NON-NLS-1$
					}
				} 
			} catch(Exception e) {
				// Rethrowing here stops an exhausted functional error from also being counted, and
				// perhaps accepted, as a technical error.
				if (e instanceof EngineExceptionI) {
					//A functional error past its acceptance is not a technical error.
					throw e;
				}
				// Any other exception (I/O failure, timeout, interrupted sleep) counts as one
				// technical try.
				technicalTryNumber++;
				// The connection is released after the delay so the next loop pass can execute the
				// same request again while response is still null.
				if(technicalTryNumber <= technicalErrorRetryNumber) {
					//We re-execute the main loop and try again the request.
					Thread.sleep(technicalErrorRetryDelay);
					httpRequest.releaseConnection();
				} else if(acceptedTechnicalErrors != technicalErrorAcceptanceNumber) {
					// The exception is recorded on the exchange instead of thrown; response
					// usually stays null, so the loop ends and the method returns null.
					acceptedTechnicalErrors++;
					exchange.addException(e);
				} else {
					throw e;
				}
				// Restores the thread's interrupt flag when an interrupted sleep inside the try
				// was retried or accepted rather than rethrown.
				if(e instanceof InterruptedException) {
					Thread.currentThread().interrupt();
				}
			}
		}
		
		// The response is closed in finally even if mapping fails, so its connection is always
		// handed back.
		if (response != null) {
			String stringStatusCode = String.valueOf(statusCode);
			// Response metadata is chosen by the final status code, so an accepted error reply
			// such as 404 is mapped with the 404 entry if one exists.
			WebServiceResponseMetaData respMd = getResponseMetadata(metadata, stringStatusCode);
			WebServiceResponse wsre;
			try {
				wsre = handleResponse(response, respMd, metadata.logReqRes);
			} finally {
				response.close();
			}
			if (respMd != null) {
				// Stored under "A" plus the metadata code, for example "A404" or "A200"; if
				// neither a matching nor a default response metadata exists, nothing is stored but
				// the response is still returned.
				exchange.addResponseExchange("A"+respMd.code, wsre); //$NON-NLS-1$
			}
			return wsre;
		} else {
			// Null means every try failed technically and the failure was accepted; the exception
			// is in the exchange.
			return null;
		}
		
	}

	private HttpRequestBase prepareHttpRequest(WebServiceExchange exchange, WebServiceMetaData metadata) throws Exception {
		// Checks run before defaults are filled in, so a required parameter that has a default
		// passes even when the caller omitted it.
		verifyRequiredAndEmptyParameters(metadata.parameterByKey, exchange.params);
		// The exchange's parameter map is replaced (or created) here, so defaults are visible to
		// the caller afterwards and to the URI, header and cookie steps below.
		exchange.params = replaceDefaultValues(metadata.parameterByKey, exchange.params);
		URI uri = buildURI(metadata, exchange.params);
		HttpRequestBase httpRequest = getHttpRequest(metadata.verb, uri);
		
		if (exchange.request != null) {
			// TRACE is the only verb that maps to HttpTrace, and it may not carry a body.
			if (httpRequest instanceof HttpTrace) {
				throw new EngineExceptionI(Messages.getString("WebServiceInvokerImpl.10")); //$NON-NLS-1$
			}
			if (metadata.request.content != null) {
				addBodyToRequest((HttpEntityEnclosingRequestBase)httpRequest, metadata.request.content, exchange.request);
				if (metadata.request.content.contentType != null && !metadata.request.content.contentType.isEmpty()) {
					// Sent as an explicit header, which the client keeps instead of any type
					// carried by the entity itself.
					httpRequest.setHeader("Content-Type", metadata.request.content.contentType);
				}
			} else if (metadata.request.multipart != null) {
				// Multipart data must sit in exchange.request under the multipart id as a map from
				// part names to part data.
				addMultipartBodyToRequest((HttpEntityEnclosingRequestBase)httpRequest, metadata.request.multipart, (Map<String,Object>)exchange.request.get(metadata.request.multipart.id));
			}
		}
		
		// Pre-emptive Authentication Tweaks
		if (metadata.securityParams != null) {
			// Authorization is computed from the final URI, so query parameters added above are
			// part of what AuthenticationFactory sees.
			String authHeader = AuthenticationFactory.getAuthHeader(metadata.securityParams, metadata.verb, uri.toURL(), metadata.proxyParams);
			if (authHeader != null) {
				httpRequest.setHeader("Authorization", authHeader);
			}
		}
		// Runs last, so a header parameter named Content-Type or Authorization replaces the value
		// set above, since setHeader overwrites headers of the same name.
		addHeadersAndCookies(httpRequest, metadata, exchange.params, uri);
		return httpRequest;
	}
	
	/**
	 * Adds the default of each declared parameter whose value is missing or null; with no declared
	 * parameters, the map is returned as given, null included.
	 */
	private Map<String, String> replaceDefaultValues(Map<String,Parameter> metadataParams, Map<String, String> exchangeParams) {
		if (metadataParams != null) {
			if (exchangeParams == null) {
				exchangeParams = new HashMap<String, String>();
			} 
			for (Entry<String, Parameter> parameter : metadataParams.entrySet()) {
				// An existing empty string is kept; only an absent or null value is replaced by
				// the default.
				if (parameter.getValue().defaultValue != null) {
					String value = exchangeParams.get(parameter.getKey());
					if (value == null) {
						exchangeParams.put(parameter.getKey(), parameter.getValue().defaultValue);
					}
				}
			}
			return exchangeParams;
		} else {
			return exchangeParams;
		}
	}

	/**
	 * Path values replace the placeholder slot at their urlPosition in a copy of the URL parts, so
	 * the metadata's own list is never changed; query values are added afterwards with URIBuilder.
	 */
	private URI buildURI(WebServiceMetaData metadata, Map<String, String> params) throws URISyntaxException, UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			List<String> list = new ArrayList<String>(metadata.getUrlParts());
			// Set path parameters
			for (Entry<String, String> param : params.entrySet()) {
				if (param.getValue() != null) {
					Parameter pmd = metadata.parameterByKey.get(param.getKey());
					// Every parameter with a non-null value must be declared in parameterByKey,
					// because pmd is dereferenced without a null check.
					if (pmd.location == ParameterLocation.path) {
						// URLEncoder encodes a space as '+', for example "a b" becomes "a+b"; the
						// final replace turns it into "a%20b".
						list.set(pmd.urlPosition, URLEncoder.encode(param.getValue(), "UTF-8"));
					}
				}
			}
			for (String l : list) {
				sb.append(l);
			}
		} else {
			// With no parameters at all, path placeholders are not substituted and the URL is used
			// as given.
			sb.append(metadata.getUrl());
		}
		URIBuilder builder = new URIBuilder(sb.toString());
		// Set query parameters
		if (params != null) {
			for (Entry<String, String> param : params.entrySet()) {
				if (param.getValue() != null) {
					Parameter pmd = metadata.parameterByKey.get(param.getKey());
					if (pmd.location == ParameterLocation.query) {
						// setParameter replaces any query parameter of the same name already in
						// the base URL instead of adding a second one.
						builder.setParameter(param.getKey(), param.getValue());
					}
				}
			}
		}

		// Replaces every '+' in the built URI with %20, so spaces are sent as %20 in both path and
		// query.
		return new URI(builder.build().toString().replace("+", "%20"));
	}

	private HttpRequestBase getHttpRequest(String verb, URI uri) throws EngineExceptionI {
		// Matching is case-sensitive: "get" is not accepted and fails with the unsupported-verb
		// error.
		switch(verb) {
			case "GET": //$NON-NLS-1$
				return new CustomHttpEntityEnclosingRequest(verb, uri);
			case "DELETE": //$NON-NLS-1$
				return new CustomHttpEntityEnclosingRequest(verb, uri);
			case "OPTIONS": //$NON-NLS-1$
				return new CustomHttpEntityEnclosingRequest(verb, uri);
			case "TRACE": //$NON-NLS-1$
				return new HttpTrace(uri);
			case "HEAD": //$NON-NLS-1$
				return new CustomHttpEntityEnclosingRequest(verb, uri);
			case "PUT": //$NON-NLS-1$
				return new HttpPut(uri);
			case "POST": //$NON-NLS-1$
				return new HttpPost(uri);
			case "PATCH": //$NON-NLS-1$
				return new HttpPatch(uri);
			default:
				throw new EngineExceptionI(Messages.getString("WebServiceInvokerImpl.11")+ verb); //$NON-NLS-1$
		}
	}
	
	private void addBodyToRequest(HttpEntityEnclosingRequestBase httpRequest, ContentMetadata contentMetadata, Map<String,Object> contentMap ) throws Exception {
		// The body value is looked up by the content id, and its expected Java type depends on the
		// media type: String, an Adapter, byte[] or a Map.
		Object content = contentMap.get(contentMetadata.id);
	    switch(contentMetadata.mediaType) {
	    case TEXT:
	    // Any media type not listed below, such as AUTO, is sent as UTF-8 text, so the value must
	    // be a String.
	    default:
	    	httpRequest.setEntity(new StringEntity((String) content, StandardCharsets.UTF_8));		
	    	break;
	    case JSON:
	    	@SuppressWarnings("rawtypes")
			Adapter jsonAdapter = (Adapter)content;
	    	// JSON and XML values are Adapters asked for their byte[] form; the bytes are sent as
	    	// they are, with the type taken from the Content-Type header set by the caller.
	    	httpRequest.setEntity(new ByteArrayEntity((byte[])jsonAdapter.adapt(byte[].class, null)));
	    	break;
	    case XML:
	    	@SuppressWarnings("rawtypes")
			Adapter xmlAdapter = (Adapter)content;
	    	httpRequest.setEntity(new ByteArrayEntity((byte[])xmlAdapter.adapt(byte[].class, null)));
	    	break;
	    case BINARY:
	    	httpRequest.setEntity(new ByteArrayEntity((byte[])content));
	        break;
	    case FORM:
	    	// Form bodies are URL-encoded in UTF-8 in the map's iteration order, for example {a=1,
	    	// b=x y} gives "a=1&b=x+y".
	    	List<NameValuePair> nvps = new ArrayList<NameValuePair>();
	    	Map<String,String> formParams = (Map<String,String>)content;
	    	for (Entry<String,String> entry : formParams.entrySet()) {
	    		nvps.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
	    	}
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nvps, StandardCharsets.UTF_8);
	    	httpRequest.setEntity(entity);
	        break;
	    }
	}
	
	/**
	 * Build the multipart request entity adding all the Parts included in the multipart section of the WebServiceMetadata
	 * 
	 * @param httpRequest : the HTTP request to send
	 * @param multipartMetadata : the Multipart metadata for this part (and its potential children if there are nested multiparts)
	 * @param contentMap : the map containing the actual data to be added to the Multipart request
	 * @throws Exception
	 */
	private void addMultipartBodyToRequest(HttpEntityEnclosingRequestBase httpRequest, MultipartMetadata multipartMetadata, Map<String,Object> contentMap) throws Exception {
		// Replaces any entity already set on the request.
		HttpEntity entity = createMultipartEntity(multipartMetadata, contentMap);
		httpRequest.setEntity(entity);
	}
	
	private HttpEntity createMultipartEntity(MultipartMetadata multipartMetadata, Map<String,Object> contentMap) throws Exception {
		// Boundary and content type come from the metadata rather than being generated, so nested
		// multiparts can use their own boundary.
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		
		// Set the boundary
		builder.setBoundary(multipartMetadata.boundary);
		
		// Set the content-type
		builder.setContentType(ContentType.create(multipartMetadata.contentType));
		
		// Add all parts
		for(PartMetadata partMd : multipartMetadata.parts) {
			// Parts with no entry in contentMap are skipped; an entry that is neither a Map nor a
			// List is also ignored.
			if(contentMap.containsKey(partMd.partName)) {
				if(contentMap.get(partMd.partName) instanceof Map<?,?>) {
					@SuppressWarnings("unchecked")
					Map<String, Object> cMap = (Map<String,Object>)contentMap.get(partMd.partName);
					addPart(builder, partMd.partName, partMd, cMap);
				} else if(contentMap.get(partMd.partName) instanceof List<?>) {
					@SuppressWarnings("unchecked")
					List<Map<String,Object>> listMaps = (List<Map<String,Object>>)contentMap.get(partMd.partName);
					// A list yields one part per element, named with its index: part "file" with
					// two maps gives "file_0" and "file_1", unless a map overrides its own name.
					for(int i=0; i<listMaps.size(); i++) {
						Map<String,Object> cMap = listMaps.get(i);
						addPart(builder, partMd.partName + "_" + i, partMd, cMap);
					}
				}
			}
		}
		
		// Parts appear in the order of multipartMetadata.parts, and list elements in list order.
		return builder.build();
	}
	
	@SuppressWarnings("unchecked")
	private void addPart(MultipartEntityBuilder builder, String partName, PartMetadata partMd, Map<String,Object> cMap) throws Exception {
		String newPartName = partName;
		String partFilename = partMd.partFilename;
		// A non-empty "partName" or "partFilename" in the part's data overrides the generated name
		// and the metadata filename; the values must be Strings.
		if(cMap.containsKey("partName") && !((String)cMap.get("partName")).isEmpty()) {
			newPartName = (String)cMap.get("partName");
		}
		if(cMap.containsKey("partFilename") && !((String)cMap.get("partFilename")).isEmpty()) {
			partFilename = (String)cMap.get("partFilename");
		}
		// A part can have simple content, a nested multipart, or both; when both are present two
		// parts with the same name are added.
		if(partMd.part != null && cMap.get(partMd.part.id) != null) {
			builder.addPart(newPartName, createContentBody(partMd, cMap.get(partMd.part.id), partFilename));
		}
		if(partMd.multipart != null && cMap.get(partMd.multipart.id) != null) {
			// Nested multiparts are built by calling createMultipartEntity recursively, so nesting
			// depth follows the metadata.
			builder.addPart(newPartName, new MultipartContentBody(createMultipartEntity(partMd.multipart, (Map<String,Object>)cMap.get(partMd.multipart.id))));
		}
	}
	
	private ContentBody createContentBody(PartMetadata partMd, Object content, String partFilename) throws Exception{
		byte[] data;
		// The same type rules as addBodyToRequest apply, but every value is turned into bytes and
		// wrapped as a ByteArrayBody.
		switch(partMd.part.mediaType) {
		case FORM:
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
	    	Map<String,String> formParams = (Map<String,String>)content;
	    	for (Entry<String,String> entry : formParams.entrySet()) {
	    		nvps.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
	    	}
			// URLEncodedUtils output is percent-encoded ASCII, so the platform default charset
			// used by getBytes yields the same bytes.
			data = URLEncodedUtils.format(nvps, StandardCharsets.UTF_8).getBytes();
	        break;
		case JSON:
			@SuppressWarnings("rawtypes")
			Adapter jsonAdapter = (Adapter)content;
			data = (byte[])jsonAdapter.adapt(byte[].class, null);
	        break;
		case XML:
			@SuppressWarnings("rawtypes")
			Adapter xmlAdapter = (Adapter)content;
	    	data = (byte[])xmlAdapter.adapt(byte[].class, null);	
	    	break;
		case TEXT:
			data = ((String)content).getBytes(StandardCharsets.UTF_8);
	        break;
		case BINARY:
			data = (byte[])content;
			break;
		default:
			data = ((String)content).getBytes(StandardCharsets.UTF_8);
			break;
		}
		// Each part's Content-Type comes from its part metadata and its filename from the override
		// or the metadata; a null filename is passed through.
		return new ByteArrayBody(data, ContentType.create(partMd.part.contentType), partFilename);
	}
	
	/**
	 * Only parameters located in a header or cookie are handled here; path and query parameters
	 * were already used in the URI.
	 */
	private void addHeadersAndCookies(HttpUriRequest httpRequest, WebServiceMetaData metadata, Map<String,String> params, URI uri) {
		if (params != null) {
			for (Entry<String, String> param : params.entrySet()) {
				if (param.getValue() != null) {
					Parameter pmd = metadata.parameterByKey.get(param.getKey());
					if (pmd.location == ParameterLocation.header) {
						httpRequest.setHeader(param.getKey(), param.getValue());
					} else if (pmd.location == ParameterLocation.cookie) {
						BasicClientCookie cookie = new BasicClientCookie(param.getKey(), param.getValue());
						// The cookie is bound to the request host and marked with an explicit
						// domain attribute, so the client sends it to that host.
						cookie.setDomain(uri.getHost());
						cookie.setAttribute(ClientCookie.DOMAIN_ATTR, "true"); //$NON-NLS-1$
						// Added to the shared store, so it stays for later calls on this instance
						// until a cookie with the same name, domain and path replaces it.
						cookieStore.addCookie(cookie);
					}
				}
			}
		}
	}
	
	private WebServiceResponseMetaData getResponseMetadata(WebServiceMetaData metadata, String statusCode) {
		WebServiceResponseMetaData respMd = null;

		//Find the corresponding response metadata for the HTTP response code that we received.
		for (WebServiceResponseMetaData rmd : metadata.responseByKey) {
			// The loop does not break, so if two entries share a code the last one wins.
			if (statusCode.equals(rmd.code)) {
				respMd = rmd;
			}
		}
		
		//If we didn't find any specific response metadata for the HTTP response code that we received, 
		//we take the default response metadata.
		if (respMd == null) {
			// defaultResponse may itself be null; callers then skip the response key and all body
			// mapping except rawContent.
			respMd = metadata.defaultResponse;
		}
		
		return respMd;
	}

	private WebServiceResponse handleResponse(HttpResponse response, WebServiceResponseMetaData respMd, String logResponse) throws Exception {
		WebServiceResponse wsre = new WebServiceResponse();
		
		//Initialize the ResponseInformation object with the HttpResponse's status line properties
		ResponseInformation respInfos = new ResponseInformation();
		// The status line is always copied, even when the reply has no body.
		respInfos.statusCode = String.valueOf(response.getStatusLine().getStatusCode());
		respInfos.reasonPhrase = response.getStatusLine().getReasonPhrase();
		respInfos.protocolVersion = response.getStatusLine().getProtocolVersion().toString();
		wsre.respInfos = respInfos;
		
		//If the HttpResponse has a body
		if(response.getEntity() != null) {
			
		    // The charset comes from the entity's Content-Type; when none is declared, UTF-8 is
		    // used for logging, rawContent and text mapping.
		    Charset responseCharset = ContentType.getOrDefault(response.getEntity()).getCharset();
		    if (responseCharset == null) {
		    	responseCharset = StandardCharsets.UTF_8;
		    } 
		    
		    //If we are in the case of an AUTO body mapping for the HttpResponse, the content is mapped as TEXT
		    //and all received headers and cookies are added to the respMd
			if (respMd != null && respMd.content != null && respMd.content.mediaType == WebServiceMetaData.ContentType.AUTO) {
				// AUTO mapping changes the shared response metadata in place, so later replies
				// that select the same metadata see TEXT and the headers of this reply instead of
				// AUTO.
				respMd.content = new ContentMetadata();
				respMd.content.mediaType = WebServiceMetaData.ContentType.TEXT;
				//Headers
				respMd.headers = new HashMap<String,String>();
				for(Header header : response.getAllHeaders()) {
					respMd.headers.put(header.getName(), header.getValue());
					//Cookies, if we encounter a Set-Cookie header
					if("Set-Cookie".equalsIgnoreCase(header.getName())) {
						String val = header.getValue();
						CookieMetadata cookie = new CookieMetadata();
						// The cookie name is the text before the first '='; respMd.cookies must
						// already exist, since entries are added to it directly.
						cookie.cookieName = val.split("=")[0];
						cookie.valueFormat = "value only";
						respMd.cookies.put(val.split("=")[0], cookie);
					}
				}
			}
			
			// The body is wrapped in a LoggerInputStream when logging is enabled and
			// getContentLength is below 24000; an unknown length of -1 also qualifies.
			InputStream is = response.getEntity().getContent();
			//Addition of a LoggerInputStream in order to capture the HTTP Response into the log if necessary
			if(getLogger(logResponse) != null && response.getEntity().getContentLength() < 24000) {
				is = new LoggerInputStream(is, getLogger(logResponse), responseCharset);
			}
			
			// Only BINARY bodies skip buffering, so rawContent is not set for them here.
			if (respMd == null || respMd.content == null || respMd.content.mediaType != WebServiceMetaData.ContentType.BINARY) {
				//Populate wsre.rawContent with the HTTP Response body
				try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
					IOUtils.copy(is, baos);
					is = new ByteArrayInputStream(baos.toByteArray());
					wsre.rawContent = baos.toString(responseCharset.name());
				}
			}
			
			if (respMd != null) {
				// For each configured header name, a received header matching it regardless of
				// case is stored under the configured spelling; if a header repeats, the last
				// value wins.
				if (respMd.headers != null) {
					for (String s : respMd.headers.keySet()) {
						for(Header header : response.getAllHeaders()) {
							if(s.equalsIgnoreCase(header.getName())) {
								wsre.headers.put(s, header.getValue());
							}
						}
					}
				}
				if (respMd.cookies != null) {
					for (Entry<String, CookieMetadata> entry : respMd.cookies.entrySet()) {
						for(Header header : response.getHeaders("Set-Cookie")) {
							String headerValue = header.getValue();
							// For "sid=abc; Path=/", equalIndex is 3, so the received name is
							// "sid" and the value is "abc" in "value only" format, or "abc;
							// Path=/" in any other format.
							int equalIndex = headerValue.indexOf('=');
							String receivedCookieName = headerValue.substring(0, equalIndex);
							if (receivedCookieName.equalsIgnoreCase(entry.getValue().cookieName)) {
								String cookieName = entry.getKey();
								String cookieValue = null;
								
								if (entry.getValue().valueFormat.equals("value only")) { //$NON-NLS-1$
									int semicolonIndex = headerValue.indexOf(';');
									cookieValue = semicolonIndex >= 0 ? headerValue.substring(equalIndex+1, semicolonIndex) : headerValue.substring(equalIndex+1);
								} else {
									cookieValue = headerValue.substring(equalIndex+1);
								}
								
								// matches() needs the whole value to fit the pattern, and a cookie
								// that does not match is left out entirely.
								if (entry.getValue().valueSelectorRegexp != null && !entry.getValue().valueSelectorRegexp.isEmpty()) {
									Matcher matcher = Pattern.compile(entry.getValue().valueSelectorRegexp).matcher(cookieValue);
									if (matcher.matches()) {
										// Cookie values are stored under the metadata key with a
										// leading underscore, for example "_session".
										wsre.cookies.put("_"+cookieName, cookieValue); //$NON-NLS-1$
									}
								} else {
									wsre.cookies.put("_"+cookieName, cookieValue); //$NON-NLS-1$
								}
							}
						}
					}
				}
				
				// Process content
				if (respMd.content != null && respMd.content.mediaType != null) {
					// If respMd has no content or no media type, content stays unset, but headers,
					// cookies and rawContent are still filled.
					switch(respMd.content.mediaType) {
					case TEXT:
					default:
						try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
							IOUtils.copy(is, baos);
							wsre.content = baos.toString(responseCharset.name());
						}
						break;
					case JSON:
						Map<String, Object> prop = new HashMap<String, Object>();
						// JSON is not kept as a tree but converted into XML events collected in an
						// XMLEventAdapter, read with the response charset and written as UTF-8.
						prop.put("ADD_PROCESSING_ENCODING_INSTRUCTION", false);
						XMLEventAdapter writer = new XMLEventAdapter();
						UtilsService.getJsonUtils().jsonStreamToXMLEventWriter(is, responseCharset.name(), writer, "UTF-8", prop); //$NON-NLS-1$
						wsre.content = writer;
						break;
					case XML:
						final XMLInputFactory ifactory = XMLInputFactory.newFactory();
						// DTD support is turned off before the StAX reader is created, so DOCTYPE
						// declarations are not processed.
						ifactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
				        XMLEventReader reader = ifactory.createXMLEventReader(is);
				        writer = new XMLEventAdapter();
				        while (reader.hasNext()) {
				            writer.add(reader.nextEvent());
				        }
				        wsre.content = writer;
						break;
					case BINARY:
						try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
							IOUtils.copy(is, baos);
							// For BINARY the original stream is read here for the first time,
							// since the buffering step above was skipped.
							wsre.content = baos.toByteArray();
						}
						break;
					case FORM: 
						try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
							IOUtils.copy(is, baos);
							String data = baos.toString(responseCharset.name());
							Map<String, String> formMap = new HashMap<String, String>();
							// Pairs are split on the first '=' and URL-decoded with the response
							// charset; for example "a=1&b=x%20y&c" gives {a=1, b=x y}, and "c" is
							// dropped because it has no '='.
							for (String s : data.split("&")) {
								String[] keyValue = s.split("=", 2);
								if (keyValue.length==2) {
									formMap.put(URLDecoder.decode(keyValue[0], responseCharset.name()), URLDecoder.decode(keyValue[1], responseCharset.name()));
								}
							}
							wsre.content = formMap;
						}
						break;
					}
				}
			}
			
			// Reads what is left of the body so the connection can be reused, even when no mapping
			// consumed the stream.
			EntityUtils.consume(response.getEntity());
		}
		return wsre;
	}

    private void verifyRequiredAndEmptyParameters(Map<String,Parameter> parameterByKey, Map<String,String> params) throws EngineExceptionI {
		// Both checks look only at declared parameters; undeclared keys in params are not checked
		// here.
		if (parameterByKey != null) {
			for (Entry<String, Parameter> param : parameterByKey.entrySet()) {
				if (param.getValue().required) {
					// A required parameter with a default may be omitted, since
					// replaceDefaultValues fills it in afterwards.
					if (param.getValue().defaultValue == null) {
						if (params == null || params.get(param.getKey()) == null) {
							throw new EngineExceptionI(Messages.getString("WebServiceInvokerImpl.12")+param.getKey() + Messages.getString("WebServiceInvokerImpl.13")); //$NON-NLS-1$ //$NON-NLS-2$
						}
					}
				}
				// With allowEmptyValue false an empty string is rejected, but a missing value is
				// not.
				if (!param.getValue().allowEmptyValue) {
					if (params != null && params.get(param.getKey()) != null) {
						if (params.get(param.getKey()).isEmpty()) {
							throw new EngineExceptionI(Messages.getString("WebServiceInvokerImpl.14")+param.getKey() + Messages.getString("WebServiceInvokerImpl.15")); //$NON-NLS-1$ //$NON-NLS-2$
						}
					}			
				}
			}
		}
	}
    
    /**
     * Constructs a Custom SSL Context with the appropriate certificate verification option
     * 
     * @return SSLContext
     * @throws Exception
     */
    private SSLContext customSSLContext() throws Exception {
		// useDefaults stays true only when no key store is found anywhere and certificate
		// verification is on with no trust store; then the JVM's default SSL context is returned
		// as it is.
		SSLContextBuilder sslContextBuilder = SSLContexts.custom();
		boolean useDefaults = true;
		
		// Configure Key Store
		if(wsMetadata.keyStoreParams != null && !wsMetadata.keyStoreParams.isEmpty()) {
			// Key store settings from the metadata take priority over the javax.net.ssl.keyStore
			// system properties.
			setKeyStore(sslContextBuilder, wsMetadata.keyStoreParams.get("filePath"), wsMetadata.keyStoreParams.get("type"), wsMetadata.keyStoreParams.get("password")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			useDefaults = false;
		} else if(System.getProperty("javax.net.ssl.keyStore") != null) { //$NON-NLS-1$
			// Use default java keyStore if defined
			setKeyStore(sslContextBuilder, System.getProperty("javax.net.ssl.keyStore"), System.getProperty("javax.net.ssl.keyStoreType"), System.getProperty("javax.net.ssl.keyStorePassword") ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			useDefaults = false;
		}

		// Configure Trust store
		if(Boolean.TRUE.equals(wsMetadata.enableCertificateVerification)) {
			
			// With verification on, the metadata trust store takes priority over
			// javax.net.ssl.trustStore; when verification is false or null, the else branch
			// installs a trust strategy that accepts any certificate chain.
			if(wsMetadata.trustStoreParams != null && !wsMetadata.trustStoreParams.isEmpty()) {
				setTrustStore(sslContextBuilder, wsMetadata.trustStoreParams.get("filePath"), wsMetadata.trustStoreParams.get("type"), wsMetadata.trustStoreParams.get("password")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				useDefaults = false;
			} else if(System.getProperty("javax.net.ssl.trustStore") != null) { //$NON-NLS-1$
				// Use default java trustStore if defined
				setTrustStore(sslContextBuilder, System.getProperty("javax.net.ssl.trustStore"), System.getProperty("javax.net.ssl.trustStoreType"), System.getProperty("javax.net.ssl.trustStorePassword") ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				useDefaults = false;
			}
			
		} else {
			// Accept any certificate
			sslContextBuilder.loadTrustMaterial(null, (chain, authType) -> true);
			useDefaults = false;
		}
		
		if(useDefaults) {
			return SSLContexts.createDefault();
		}
		return sslContextBuilder.build();
	}
    
    private void setKeyStore(SSLContextBuilder sslContextBuilder, String keyStorePath, String keyStoreType, String keyStorePassword) throws UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException, CertificateException, IOException {
		// A path that does not exist on disk is skipped without error, and the context is then
		// built without key material.
		if (keyStorePath != null) {
			File keyStore = new File(keyStorePath);
			if (keyStore.exists()) {
				// The same password is used to open the key store and to recover its private keys.
				sslContextBuilder.setKeyStoreType(keyStoreType).loadKeyMaterial(keyStore, keyStorePassword.toCharArray(), keyStorePassword.toCharArray());
			}
		}
	}

	private void setTrustStore(SSLContextBuilder sslContextBuilder, String trustStorePath, String trustStoreType, String trustStorePassword) throws NoSuchAlgorithmException, KeyStoreException, CertificateException, IOException {
		if (trustStorePath != null) {
			File trustStore = new File(trustStorePath);
			// As with the key store, a missing file is skipped without error.
			if (trustStore.exists()) {
				sslContextBuilder.setKeyStoreType(trustStoreType).loadTrustMaterial(trustStore, trustStorePassword.toCharArray());
			}
		}
	}
	
	/**
	 * Get the appropriate logger depending on the type of logger
	 * 
	 * @param logType : the type of logger
	 * @return the appropriate {@link Logger}, null if the type is incorrect
	 */
	private Logger getLogger(String logType) {
		// Only "console" and "file" select a logger; any other value, or null, turns
		// request/response logging off.
		if(logType != null) {
			switch(logType) {
				case "console": return consoleLogger; //$NON-NLS-1$ 
				case "file": return actionCodeLogger; //$NON-NLS-1$
				default: return null;
			}
		} else {
			return null;
		}
	}
	
	/**
	 * Used for the retry and delay settings: a null, empty or non-numeric value returns the given
	 * default, and a bad number is logged only at debug level.
	 */
	private Integer getIntFromMd(String val, Integer defaultValue) {
		if(val == null || val.isEmpty()) {
			return defaultValue;
		} else {
			try {
				return Integer.parseInt(val);
			} catch(NumberFormatException e) {
				logger.debug("number format invalid", e); //$NON-NLS-1$
				return defaultValue;
			}
		}
	}
}
