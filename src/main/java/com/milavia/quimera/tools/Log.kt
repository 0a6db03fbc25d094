/*
 * Writes the SDK's messages to the Android log under one tag: info, debug for request and response
 * lines, error, and warning for retries.
 */
package com.milavia.quimera.tools

import com.google.gson.Gson
import com.milavia.quimera.SDKConfig
import com.milavia.quimera.backend.models.MilaviaResponse

/**
 * The SDK's messages in the Android log.
 */
internal object Log {

    private const val TAG = "Quimera"

    fun logGeneralMsg(msg: String) = android.util.Log.i(TAG, msg)

    /**
     * The body is serialized with Gson, so the line shows the JSON that is sent.
     */
    fun logRequestMsg(url: String, tokens: String, body: Any?) =
        android.util.Log.d(TAG, "Request: $url | $tokens | ${Gson().toJson(body)}")

    fun logResponseMsg(url: String, response: MilaviaResponse?) =
        android.util.Log.d(TAG, "Response: $url | ${Gson().toJson(response)}")

    fun logErrorMsg(msg: String, e: Throwable?) = android.util.Log.e(TAG, msg, e)

    fun logErrorRecovering(methodName: String) = android.util.Log.w(TAG, "$methodName: recovering from an error")

    /**
     * attemptNumber indexes attemptTime, which holds three entries by default, so only 0 to 2 are
     * in range there; a larger index throws.
     */
    fun logErrorNewAttemptWait(methodName: String, attemptNumber: Int) =
        android.util.Log.w(TAG, "$methodName failed: waiting ${SDKConfig.attemptTime[attemptNumber]}s before a new attempt")

    fun logErrorNewAttempt(methodName: String, attemptNumber: Int) =
        android.util.Log.w(TAG, "$methodName: attempt $attemptNumber")
}
