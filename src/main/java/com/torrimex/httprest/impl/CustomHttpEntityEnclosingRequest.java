/*
 * Builds a body-carrying request whose HTTP method name is whatever string the caller passes,
 * together with its target URI.
 */
package com.torrimex.httprest.impl;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

public class CustomHttpEntityEnclosingRequest extends HttpEntityEnclosingRequestBase {
	
   private String method;
   
   public CustomHttpEntityEnclosingRequest(String method, URI uri) {
      super();
      setURI(uri);
      this.method = method;
   }

   /**
    * Returns the name given to the constructor as is, so the request line uses it without any
    * check.
    */
   public String getMethod() {
      return this.method;
   }
}
