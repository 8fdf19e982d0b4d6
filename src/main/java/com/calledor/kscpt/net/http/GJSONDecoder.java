/*
 * Turns a GPClient response body into a GBean for the handler chain, with the entity type fixed at
 * construction.
 */
package com.calledor.kscpt.net.http;

import org.apache.commons.httpclient.Cookie;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ra.genius.net.GBean;
import ra.genius.net.http.codec.IHttpDecoder;

/**
 * Decodes a JSON body into the bean, as the hand-written decoders in AtvSchedule/AtvScheduleSub do:
 * "responseText", "cookies" and, for a non-empty body, "returnCode" (1 parsed, 0 not), "returnMessage"
 * and "entity": a JSONObject (type 1), a JSONArray (type 2) or the text itself (type 3).
 */
public class GJSONDecoder implements IHttpDecoder {
	private final int type;

	public GJSONDecoder(int type) {
		this.type = type;
	}

	@Override
	public GBean decode(String text, Cookie[] cookies) {
		GBean bean = new GBean();
		bean.put("responseText", text);
		// Never null, so code that reads the cookies key need not check for null.
		bean.put("cookies", cookies != null ? cookies : new Cookie[0]);
		// An empty body, such as a 204 reply or a missing error stream, leaves returnCode,
		// returnMessage and entity absent rather than zero or null.
		if (text == null || text.length() == 0) {
			return bean;
		}
		try {
			Object entity;
			if (type == 1) {
				entity = new JSONObject(text);
			} else if (type == 2) {
				entity = new JSONArray(text);
			} else {
				entity = text;
			}
			bean.put("returnCode", 1);
			bean.put("returnMessage", "");
			bean.put("entity", entity);
		} catch (JSONException e) {
			bean.put("returnCode", 0);
			bean.put("returnMessage", "");
			bean.put("entity", null);
			// The recorded exception makes GFailedHandler treat the call as failed, even with a
			// 2xx status.
			bean.putException(e);
		}
		return bean;
	}
}
