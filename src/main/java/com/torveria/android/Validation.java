package com.torveria.android;

import android.content.Context;
import android.util.Log;

public final class Validation {

	/**
	 * Only reached when exception notification was enabled at start, so null means it was off.
	 */
	public static void validate(ExceptionHandler exceptionHandler) {
		if(exceptionHandler == null) {
			String msg = "You must start pushlink enabling exception notification before using this method. Check PushLink.start method exceptionNotification parameter.";
			Log.e("PUSHLINK", msg);
			throw new RuntimeException(msg);
		}
	}
	
	public static void validate(Context context) {
		if(context == null) {
			String msg = "You must start pushlink before using this method. Call PushLink.start";
			Log.e("PUSHLINK", msg);
			throw new RuntimeException(msg);
		}
	}
	
	public static void validate(Context context, int icon, int requestIntervalInSeconds, String apiKey, boolean exceptionNotification) {
		if(context == null) {
			String msg = "Context param can not bet null";
			Log.e("PUSHLINK", msg);
			throw new RuntimeException(msg);
		}
		// An unknown icon id normally throws from getDrawable rather than returning null.
		if(context.getResources().getDrawable(icon) == null) {
			String msg = "Icon param invalid";
			Log.e("PUSHLINK", msg);
			throw new RuntimeException(msg);
		}
		// Intervals below 10 seconds are rejected; 10 itself passes.
		if(requestIntervalInSeconds < 10) {
			String msg = "RequestIntervalInSeconds too low. Should be >= 10";
			Log.e("PUSHLINK", msg);
			throw new RuntimeException(msg);
		}
		// Blank keys such as "   " fail too, since the key is trimmed first.
		if(apiKey == null || apiKey.trim().length() == 0) {
			String msg = "ApiKey param invalid";
			Log.e("PUSHLINK", msg);
			throw new RuntimeException(msg);
		}
	}
}
