/*
 * Writes an info-level message to the Android log under the tag "pplog".
 */
package org.quatatro.wxpay;

import android.util.Log;

public class Util {

	public static void LogInfo(String msg) {
		Log.i("pplog", msg);
	}
}
