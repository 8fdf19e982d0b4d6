// Stand-in for the ra.genius.net HTTP helper library: the key/value bag a response travels in through decoder and handlers.
package ra.genius.net;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class GBean {
	/** Key of the response's HTTP status (an Integer). */
	public static final String KEY_HTTP_STATUS = "httpStatus";
	/** Key of the exception that made the request or its decoding fail. */
	public static final String KEY_EXCEPTION = "exception";

	private final Map<String, Object> values = new LinkedHashMap<String, Object>();

	public Object get(String key) {
		return values.get(key);
	}

	public void put(String key, Object value) {
		values.put(key, value);
	}

	public void putException(Exception e) {
		values.put(KEY_EXCEPTION, e);
	}

	/** The HTTP status of the response; 0 when no response came (connection failure). */
	public int getHttpStatus() {
		Object status = values.get(KEY_HTTP_STATUS);
		return status instanceof Integer ? ((Integer) status).intValue() : 0;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("GBean{");
		for (Map.Entry<String, Object> e : values.entrySet()) {
			if (sb.length() > 6) {
				sb.append(", ");
			}
			Object v = e.getValue();
			sb.append(e.getKey()).append('=').append(v instanceof Object[] ? Arrays.toString((Object[]) v) : String.valueOf(v));
		}
		return sb.append('}').toString();
	}
}
