/*
 * A logging front end whose methods all ignore their arguments, so no call logs anything, whatever
 * LOG_ON is; callers still build the message strings.
 */
package com.arcsoft.demo.utils;

public class ArcLog {

	public static final String TAG_PICTURESBEST = "PiClear";
	public static final String TAG_THREAD = "thread: ";
	public static final String TAG_COMMA = ", ";
	public static final boolean LOG_ON = false;

	public static void v(String tag, String text) {
	}

	public static void e(String tag, String text) {
	}

	public static void d(String tag, String text) {
	}

	public static void i(String tag, String text) {
	}

	public static void w(String tag, String text) {
	}
}
