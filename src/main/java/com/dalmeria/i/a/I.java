/*
 * Two static getters, each returning a fixed decimal number as a string.
 */
package com.dalmeria.i.a;

public class I {

	public static final String getIApkSize() {
		return "46257327";
	}

	public static final String getITotalSize() {
		return "1716149937";
	}

}
