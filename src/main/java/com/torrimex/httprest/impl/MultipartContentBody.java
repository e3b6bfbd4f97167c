package com.torrimex.httprest.impl;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.content.InputStreamBody;

public class MultipartContentBody extends InputStreamBody {
	private final long contentLength;
    public MultipartContentBody(final HttpEntity entity) throws UnsupportedOperationException, IOException {
        // The entity must have a Content-Type header; a null header throws here. The body is
        // streamed from the entity's content, not copied.
        super(entity.getContent(), ContentType.parse(entity.getContentType().getValue()), null);
        this.contentLength = entity.getContentLength();
    }
    @Override
    public long getContentLength() {
    	return this.contentLength;
    }
}
