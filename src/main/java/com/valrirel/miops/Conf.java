/*
 * Holds one shared string constant, TAG, for use across the package.
 */
package com.valrirel.miops;

public class Conf {
	
	public static final String TAG = "MIOPS";

}
