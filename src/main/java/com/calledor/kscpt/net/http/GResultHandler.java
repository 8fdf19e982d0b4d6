package com.calledor.kscpt.net.http;

import org.json.JSONException;
import org.json.JSONObject;

import ra.genius.net.GBean;
import ra.genius.net.http.handler.IHttpHandler;

/**
 * Unpacks the decoded bean: result = "entity", returnCode/returnMessage as the decoder put them,
 * responseData = the body as a JSONObject (null when it is not one).
 */
public abstract class GResultHandler implements IHttpHandler {

	@Override
	public GBean handle(GBean bean) {
		Object code = bean.get("returnCode");
		Object message = bean.get("returnMessage");
		return result(bean, bean.get("entity"), code instanceof Integer ? ((Integer) code).intValue() : 0,
				message != null ? message.toString() : null, responseData(bean));
	}

	private static JSONObject responseData(GBean bean) {
		Object entity = bean.get("entity");
		if (entity instanceof JSONObject) {
			return (JSONObject) entity;
		}
		Object text = bean.get("responseText");
		if (text instanceof String) {
			try {
				return new JSONObject((String) text);
			} catch (JSONException e) {
				return null;
			}
		}
		return null;
	}

	public abstract GBean result(GBean bean, Object result, int returnCode, String returnMessage, JSONObject responseData);
}
