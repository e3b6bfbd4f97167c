/*
 * Wraps a stream so that every byte a reader pulls through it is also copied into memory, and the
 * whole copy is logged at info as one string, decoded with the given charset, when a read first
 * reports end of stream.
 */
package com.torrimex.httprest.impl;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.apache.logging.log4j.Logger;

/**
 * Passes a response body through and logs what was read, at info, once the stream reaches its end.
 */
public class LoggerInputStream extends FilterInputStream {
	private final Logger logger;
	private final Charset charset;
	private final ByteArrayOutputStream read = new ByteArrayOutputStream();
	/**
	 * Repeated end-of-stream reads log the body only once; if the reader stops before end of
	 * stream, nothing is logged.
	 */
	private boolean logged = false;

	public LoggerInputStream(InputStream in, Logger logger, Charset charset) {
		super(in);
		this.logger = logger;
		this.charset = charset;
	}

	@Override
	public int read() throws IOException {
		int b = super.read();
		if (b < 0) {
			logOnce();
		} else {
			read.write(b);
		}
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int n = super.read(b, off, len);
		if (n < 0) {
			logOnce();
		} else {
			read.write(b, off, n);
		}
		return n;
	}

	private void logOnce() {
		if (!logged) {
			logged = true;
			logger.info(new String(read.toByteArray(), charset));
		}
	}
}
