// Stand-in for the ra.genius.net HTTP helper library: one step of the handler chain run on the main thread after decoding.
package ra.genius.net.http.handler;

import ra.genius.net.GBean;

public interface IHttpHandler {
	/** Returns the bean for the next handler, or null to end the chain. */
	GBean handle(GBean bean);
}
