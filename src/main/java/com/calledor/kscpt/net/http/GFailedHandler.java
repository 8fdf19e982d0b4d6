/*
 * Placed first among a GPClient's handlers, it keeps later handlers from seeing failed responses,
 * because deliver stops at a null return.
 */
package com.calledor.kscpt.net.http;

import ra.genius.net.GBean;
import ra.genius.net.http.handler.IHttpHandler;

/**
 * Ends the chain with failedExecute(bean) when the request or its decoding failed (an exception
 * in the bean) or the HTTP status is not a success (2xx); otherwise passes the bean on.
 */
public abstract class GFailedHandler implements IHttpHandler {

	@Override
	public GBean handle(GBean bean) {
		int status = bean.getHttpStatus();
		// Status 0 also fails here; that is the value left when the request threw before any
		// response.
		if (bean.get(GBean.KEY_EXCEPTION) != null || status < 200 || status > 299) {
			failedExecute(bean);
			return null;
		}
		return bean;
	}

	public abstract void failedExecute(GBean bean);
}
