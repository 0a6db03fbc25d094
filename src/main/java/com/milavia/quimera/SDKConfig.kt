package com.milavia.quimera

import android.content.Context
import android.content.SharedPreferences
import com.milavia.quimera.backend.models.MilaviaResponse

/**
 * The api token and game operation sent as headers on every call to QuimeraBoard.
 */
internal data class Tokens(val apiToken: String, val gameOperation: String) {

    fun getTokensForLog(sdkVersion: String) = "sdkVersion: $sdkVersion, apiToken: $apiToken, gameOperation: $gameOperation"
}

/**
 * This object holds the SDK's state: what the start set up and what config brought from QuimeraBoard.
 */
internal object SDKConfig {

    /**
     * Sent as the sdk-version header on every call.
     */
    const val sdkVersion = "1.0.0"

    lateinit var context: Context
    lateinit var sharedPreferences: SharedPreferences
    lateinit var baseUrl: String
    lateinit var startTokens: Tokens
    /**
     * Every call sends these; reading them before the first assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var tokens: Tokens

    var privateDict: MutableMap<String, String?> = mutableMapOf()
    var developerDict: MutableMap<String, String?> = mutableMapOf()
    var configWW: MilaviaResponse.Data? = null

    // Seconds waited before attempts 1, 2 and 3.
    var attemptTime = intArrayOf(2, 5, 10)

    /**
     * SDK.start logs in only when this is true.
     */
    var configLandedState = false
    var configErrorFlag = false
    var configFlag = false

    /**
     * Drops what an earlier start stored of config's data and sets the tokens back to the start's.
     * "manufacturer" and "userId" stay: config and the start read them as the previous run's.
     */
    fun resetSharedPreferencesAndTokens() {
        // apply() writes to disk later, but reads through sharedPreferences see the removal at
        // once.
        sharedPreferences.edit().remove("configWW").remove("json_version").remove("privateDict").remove("developerDict").apply()
        configWW = null
        privateDict.clear()
        developerDict.clear()
        configErrorFlag = false
        configFlag = false
        tokens = startTokens
    }
}
