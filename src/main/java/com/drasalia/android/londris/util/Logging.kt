package com.drasalia.android.londris.util

/**
 * Every helper below logs under this single tag, so one logcat filter catches them all.
 */
private val tag: String = "LondrisLOG"

/** Logs a verbose message prefixed with the caller's class name. */
fun Any.logVerbose(message: String)  {
    android.util.Log.v(tag, buildMessage(this, message))
}

/** Logs a debug message prefixed with the caller's class name. */
fun Any.logDebug(message: String)  {
    android.util.Log.d(tag, buildMessage(this, message))
}

/** Logs an info message prefixed with the caller's class name. */
fun Any.logInfo(message: String) {
    android.util.Log.i(tag, buildMessage(this, message))
}

/** Logs a warning message prefixed with the caller's class name. */
fun Any.logWarning(message: String) {
    android.util.Log.w(tag, buildMessage(this, message))
}

/** Logs an error message prefixed with the caller's class name. */
fun Any.logError(message: String) {
    android.util.Log.e(tag, buildMessage(this, message))
}

/** Logs a "what a terrible failure" message prefixed with the caller's class name. */
fun Any.logWtf(message: String) {
    android.util.Log.wtf(tag, buildMessage(this, message))
}

/**
 * The prefix is the receiver's simple class name, e.g. "FirebaseMessagingService: OnMessage
 * received".
 */
private fun buildMessage(caller: Any, message: String): String {
    val simpleClassName = caller.javaClass.simpleName
    return "$simpleClassName: $message"
}
