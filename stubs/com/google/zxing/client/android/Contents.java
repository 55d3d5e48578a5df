/* Stand-in for the zxing Android client's content types: the one the app encodes. */
package com.google.zxing.client.android;

public final class Contents {

	public static final class Type {
		public static final String TEXT = "TEXT_TYPE";
	}
}
