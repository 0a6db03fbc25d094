/*
 * Writes a message to the Crashlytics log and, when given, also records the throwable.
 */
package com.milavia.quimera.tools

import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * Reports the SDK's errors.
 */
internal object Error {

    fun sendToCrashlytics(msg: String, e: Throwable?) {
        val crashlytics = FirebaseCrashlytics.getInstance()
        crashlytics.log(msg)
        if (e != null) crashlytics.recordException(e)
    }
}
