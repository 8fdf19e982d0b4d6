// Stand-in for the ra.genius.net HTTP helper library: turns a response body and the client's cookies into a GBean.
package ra.genius.net.http.codec;

import org.apache.commons.httpclient.Cookie;

import ra.genius.net.GBean;

public interface IHttpDecoder {
	GBean decode(String text, Cookie[] cookies);
}
