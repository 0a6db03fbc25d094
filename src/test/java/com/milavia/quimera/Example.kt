package com.milavia.quimera

import android.content.Context
import android.provider.Settings
import board.Board
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Plays the host app: starts the SDK against the board stand-in on the install's first open and
 * on a later open. Run: mvn -q test -Dtest=Example [-DapiToken=... -DgameOperation=...]
 */
@RunWith(RobolectricTestRunner::class)
class Example {

    @Test
    fun run() = runBlocking {
        val board = Board()
        val context: Context = RuntimeEnvironment.getApplication()
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "5f2c8e41a9d03b76")
        // System properties override board.json; values that don't match it get a 401 with
        // error_value "001".
        val apiToken = System.getProperty("apiToken", board.settings.api_token)
        val gameOperation = System.getProperty("gameOperation", board.settings.game_operation)
        // Both starts share the "quimera" prefs, so the second finds "userId" and sends open_app.
        for (open in listOf("first open", "later open")) {
            // url("/") ends in "/", as Retrofit needs of a base url.
            SDK.start(context, board.server.url("/").toString(), apiToken, gameOperation)
            println("$open: configLandedState=${SDKConfig.configLandedState}")
            println("$open: privateDict=${SDKConfig.privateDict}")
            println("$open: userId=${SDKConfig.sharedPreferences.getString("userId", null)}")
        }
        board.server.shutdown()
    }
}
