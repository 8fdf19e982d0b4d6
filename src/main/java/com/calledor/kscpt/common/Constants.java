/*
 * Holds values read across the app, one of them mutable at run time.
 */
package com.calledor.kscpt.common;

/**
 * App-wide settings.
 */
public class Constants {

	/** Display language: 1 Korean, 2 English. Set from SPUtil at start and by the language switches. */
	public static int LANG_TYPE = 1;

	/** Map position used when an event has no coordinates, in micro-degrees (Seoul City Hall). */
	public static final int DEF_LATI = 37566535;
	/**
	 * Uses the same micro-degree unit as DEF_LATI: 126977969 / 1,000,000 gives 126.977969 degrees.
	 */
	public static final int DEF_LONGI = 126977969;
}
