// Stand-in for Firebase Instance ID: the result of getInstanceId.
package com.google.firebase.iid;

public interface InstanceIdResult {

	/** The token that addresses this install (used as the push key). */
	String getToken();
}
