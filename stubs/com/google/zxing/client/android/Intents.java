/* Stand-in for the zxing Android client's intent names: the extras that describe a code to encode. */
package com.google.zxing.client.android;

public final class Intents {

	public static final class Encode {
		public static final String ACTION = "com.google.zxing.client.android.ENCODE";
		public static final String DATA = "ENCODE_DATA";
		public static final String TYPE = "ENCODE_TYPE";
		public static final String FORMAT = "ENCODE_FORMAT";
	}
}
