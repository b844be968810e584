package com.elvovia.base;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * An http-client SSLSocketFactory whose sockets come from the given SSLContext.
 */
public class CustomSSLSocketFactory extends SSLSocketFactory {

	public CustomSSLSocketFactory(SSLContext context) {
		super(context.getSocketFactory());
	}
}
