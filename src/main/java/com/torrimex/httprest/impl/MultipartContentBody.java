package com.torrimex.httprest.impl;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.content.InputStreamBody;

public class MultipartContentBody extends InputStreamBody {
	private final long contentLength;
	private final HttpEntity entity;
    public MultipartContentBody(final HttpEntity entity) throws UnsupportedOperationException, IOException {
        // The entity must have a Content-Type header; a null header throws here. The body is
        // written from the entity each time, so logging the request does not use it up.
        super(entity.getContent(), ContentType.parse(entity.getContentType().getValue()), null);
        this.contentLength = entity.getContentLength();
        this.entity = entity;
    }
    @Override
    public void writeTo(final OutputStream out) throws IOException {
    	entity.writeTo(out);
    }
    @Override
    public long getContentLength() {
    	return this.contentLength;
    }
}
