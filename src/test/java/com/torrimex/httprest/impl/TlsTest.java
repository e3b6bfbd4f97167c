/*
 * Tests the handler's TLS settings against an in-process HTTPS server. Startup runs the JDK's
 * keytool to make a PKCS12 store holding a self-signed RSA key for localhost, then loads that one
 * store as both the server's key material and its trust material and binds to a free port. The
 * call helper sets the verification flags and store parameters on the metadata and runs the
 * handler through the inherited run. needClientAuth is static state that the server reads at each
 * handshake, so every test sets it before its first call.
 */
package com.torrimex.httprest.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.indy.connector.httprest.core.WebServiceMetaData;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

/** Against an HTTPS server whose self-signed certificate for localhost is made at test time. */
class TlsTest extends HandlerTestSupport {
	/**
	 * A relative path, resolved against the working directory the tests run in.
	 */
	static final Path STORE = Path.of("target/localhost.p12");
	/**
	 * Same store file, type and password that keytool writes below, in the map form the metadata
	 * takes for trust and key stores.
	 */
	static final Map<String, String> STORE_PARAMS = Map.of("filePath", STORE.toString(), "type", "PKCS12", "password", "secret");
	static HttpsServer https;
	/**
	 * Written by the test thread and read on the server's handshake threads, hence volatile.
	 */
	static volatile boolean needClientAuth;

	@BeforeAll
	static void startHttps() throws Exception {
		// Cleared first so keytool writes a new store instead of finding the localhost alias from
		// an earlier run.
		Files.deleteIfExists(STORE);
		// The SAN holds only dns:localhost, so hostname checks pass for localhost and fail for
		// 127.0.0.1. A non-zero keytool exit code fails the setup.
		assertEquals(0, new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
				"-alias", "localhost", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "2",
				"-storetype", "PKCS12", "-keystore", STORE.toString(), "-storepass", "secret").inheritIO().start().waitFor());
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(STORE)) {
			store.load(in, "secret".toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, "secret".toCharArray());
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// The server trusts its own certificate, which lets a client present that same store when
		// client authentication is required.
		trust.init(store);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
		// Port 0 takes any free port, and backlog 0 leaves the queue length to the system.
		https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(context) {
			@Override
			public void configure(HttpsParameters params) {
				SSLParameters parameters = context.getDefaultSSLParameters();
				// Read on each connection, so a changed flag applies to connections made after it
				// is set.
				parameters.setNeedClientAuth(needClientAuth);
				params.setSSLParameters(parameters);
			}
		});
		https.createContext("/", exchange -> {
			try (exchange) {
				send(exchange, 200, "secure");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		https.start();
	}

	@AfterAll
	static void stopHttps() {
		https.stop(0);
	}

	static Object call(String host, Boolean certificate, Boolean hostname, Map<String, String> trustStore, Map<String, String> keyStore) throws Exception {
		WebServiceMetaData md = metadata("GET", "/");
		// The real port is read back because the server was bound to port 0.
		md.baseUrl = "https://" + host + ":" + https.getAddress().getPort();
		md.enableCertificateVerification = certificate;
		md.enableHostnameVerification = hostname;
		md.trustStoreParams = trustStore;
		md.keyStoreParams = keyStore;
		// Runs with no parameters and no body and returns only the response content.
		return run(md, exchange(null, null)).content;
	}

	@Test
	void verifiesCertificatesAndHostnamesAsSet() throws Exception {
		needClientAuth = false;
		// With certificate verification off, the self-signed certificate is accepted without any
		// trust store.
		assertEquals("secure", call("localhost", false, null, null, null));
		assertEquals("secure", call("localhost", true, true, STORE_PARAMS, null));
		// With verification on and no trust store given, the self-signed certificate fails the
		// handshake.
		assertThrows(SSLHandshakeException.class, () -> call("localhost", true, true, null, null));
		assertThrows(SSLPeerUnverifiedException.class, () -> call("127.0.0.1", true, true, STORE_PARAMS, null));
		assertEquals("secure", call("127.0.0.1", true, false, STORE_PARAMS, null));
	}

	@Test
	void presentsTheClientKeyStore() throws Exception {
		needClientAuth = true;
		assertEquals("secure", call("localhost", false, null, null, STORE_PARAMS));
		// The server requires a client certificate, so a call with no key store ends in an
		// IOException.
		assertThrows(IOException.class, () -> call("localhost", false, null, null, null));
	}
}
