/*
 * Sends log text to one native logging function, with a static method pair for each
 * CoreApi.CoreLogLevel. The two-argument forms join their parts with " - " before the native call.
 * Verb has no level of its own and is logged as Trace. A native library providing
 * LogCoreMessageNative must be loaded before any call, or Java raises UnsatisfiedLinkError.
 */
package com.beldanix.onsight.supportclasses;

public class CLogger {
	/**
	 * level is the CoreLogLevel number, from 0 for Trace up to 5 for Fatal, not the ESeverity
	 * numbering.
	 */
	protected static native void LogCoreMessageNative(String message, int level);

	public static void Fatal(String message) {
		CLogger.LogCoreMessageNative(message, CoreApi.CoreLogLevel.Fatal.getValue());
	}
	public static void Fatal(String message1, String message2) {
		// Fatal("Camera", "open failed") logs "Camera - open failed"; a null part is written as
		// the text "null" by string concatenation.
		String buffer = message1 + " - " + message2;
		CLogger.LogCoreMessageNative(buffer, CoreApi.CoreLogLevel.Fatal.getValue());
	}
	
	public static void Error(String message) {
		CLogger.LogCoreMessageNative(message, CoreApi.CoreLogLevel.Error.getValue());
	}
	public static void Error(String message1, String message2) {
		String buffer = message1 + " - " + message2;
		CLogger.LogCoreMessageNative(buffer, CoreApi.CoreLogLevel.Error.getValue());
	}

	public static void Warn(String message) {
		CLogger.LogCoreMessageNative(message, CoreApi.CoreLogLevel.Warn.getValue());
	}
	public static void Warn(String message1, String message2) {
		String buffer = message1 + " - " + message2;
		CLogger.LogCoreMessageNative(buffer, CoreApi.CoreLogLevel.Warn.getValue());
	}
	
	public static void Info(String message) {
		CLogger.LogCoreMessageNative(message, CoreApi.CoreLogLevel.Info.getValue());
	}
	public static void Info(String message1, String message2) {
		String buffer = message1 + " - " + message2;
		CLogger.LogCoreMessageNative(buffer, CoreApi.CoreLogLevel.Info.getValue());
	}

	public static void Debug(String message) {
		CLogger.LogCoreMessageNative(message, CoreApi.CoreLogLevel.Debug.getValue());
	}
	public static void Debug(String message1, String message2) {
		String buffer = message1 + " - " + message2;
		CLogger.LogCoreMessageNative(buffer, CoreApi.CoreLogLevel.Debug.getValue());
	}

	public static void Trace(String message) {
		CLogger.LogCoreMessageNative(message, CoreApi.CoreLogLevel.Trace.getValue());
	}
	public static void Trace(String message1, String message2) {
		String buffer = message1 + " - " + message2;
		CLogger.LogCoreMessageNative(buffer, CoreApi.CoreLogLevel.Trace.getValue());
	}

	/**
	 * Logged at Trace level, value 0, through the two-argument Trace overload.
	 */
	public static void Verb(String message1, String message2) {
		Trace(message1, message2);
	}

	
}
