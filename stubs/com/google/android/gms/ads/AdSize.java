/*
 * Stand-in for the ad service's banner size, which no registry here serves: only the constant the
 * app names.
 */
package com.google.android.gms.ads;

public class AdSize {
	/**
	 * Holds no width or height, unlike the library's 320 by 50 banner.
	 */
	public static final AdSize BANNER = new AdSize();
}
