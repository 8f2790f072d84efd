/*
 * Single logger writing to the Android log under one tag. info and warn are silent unless
 * debugEnabled is set. error always logs, and it attaches the throwable only when debug is on and
 * one is given.
 */
package app.rtc;

import android.util.Log;

import kotlin.jvm.internal.Intrinsics;

/** Logger for the RTC layer; debug-gated so verbose output only appears when [setDebugEnabled] is on. */
public final class Logger {
	public static final Logger INSTANCE = new Logger();

	/**
	 * Marked volatile so that a change made on one thread is seen by log calls on other threads.
	 */
	public static volatile boolean debugEnabled;

	public final void setDebugEnabled(boolean v) {
		debugEnabled = v;
	}

	public final void info(String msg) {
		Intrinsics.checkNotNullParameter(msg, "msg");
		if (!debugEnabled) {
			return;
		}
		Log.i("LiveSDK.RTC", msg);
	}

	public final void warn(String msg) {
		Intrinsics.checkNotNullParameter(msg, "msg");
		if (!debugEnabled) {
			return;
		}
		Log.w("LiveSDK.RTC", msg);
	}

	public final void error(String msg, Throwable tr) {
		Intrinsics.checkNotNullParameter(msg, "msg");
		if (debugEnabled && tr != null) {
			Log.e("LiveSDK.RTC", msg, tr);
			return;
		}
		Log.e("LiveSDK.RTC", msg);
	}

	/**
	 * When bit 2 of mask is set, tr is treated as not given and replaced with null before
	 * delegating.
	 */
	public static void error$default(Logger logger, String msg, Throwable tr, int mask, Object marker) {
		if ((mask & 2) != 0) {
			tr = null;
		}
		logger.error(msg, tr);
	}

}
