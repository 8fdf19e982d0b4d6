/*
 * Holds the app's custom permission names as string constants, grouped under a nested permission
 * class.
 */
package com.calledor.kscpt;

public final class Manifest {
    public static final class permission {
	public static final String C2D_MESSAGE = "com.calledor.kscpt.permission.C2D_MESSAGE";
	public static final String MAPS_RECEIVE = "com.calledor.kscpt.permission.MAPS_RECEIVE";
    }
}
