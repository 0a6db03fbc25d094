package com.milavia.quimera

import android.content.Context
import com.milavia.quimera.modules.Init

/**
 * The SDK's entry point for the host app.
 */
object SDK {

    /**
     * Fetches the config from QuimeraBoard, logs the user in and reports the first open of this
     * install, or an open of the app when an earlier start already logged in.
     *
     * @param baseUrl QuimeraBoard's address, ending in "/".
     */
    suspend fun start(context: Context, baseUrl: String, apiToken: String, gameOperation: String) {
        // SDKConfig holds this for the whole process, so the application context is kept rather
        // than an activity.
        SDKConfig.context = context.applicationContext
        SDKConfig.sharedPreferences = context.getSharedPreferences("quimera", Context.MODE_PRIVATE)
        SDKConfig.baseUrl = baseUrl
        SDKConfig.startTokens = Tokens(apiToken, gameOperation)
        // Read before login stores "userId", or a first open would pass for a later one.
        val installed = SDKConfig.sharedPreferences.contains("userId")

        Init.config(false, false, false, 0)
        // If login fails, neither open is sent.
        if (SDKConfig.configLandedState && Init.login(0, false)) {
            if (installed) Init.open_app(0) else Init.first_open(0)
        }
    }
}
