package com.milavia.quimera.backend

import com.google.gson.Gson
import com.milavia.quimera.SDKConfig
import com.milavia.quimera.backend.models.MilaviaResponse
import com.milavia.quimera.tools.Log
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * This object makes the calls to QuimeraBoard.
 */
internal object QuimeraAPIService {

    /**
     * Retrofit throws IllegalArgumentException unless baseUrl ends in "/".
     */
    fun getRetrofit(baseUrl: String): Retrofit =
        Retrofit.Builder().baseUrl(baseUrl).addConverterFactory(GsonConverterFactory.create()).build()

    /**
     * Sends the privateDict values of the params that config's event methodName lists.
     *
     * @return the response's value when it is a T (a call that expects nothing gets null), or null
     * when the call failed.
     */
    @Suppress("UNUSED_PARAMETER")
    suspend inline fun <reified T> apiCall(methodName: String, path: String, attemptNumber: Int, recoverError: Boolean): T? =
        send(methodName, path)?.value as? T

    /**
     * @return the response's data, or null when the call failed; a 4xx's error_value is saved as "codError".
     */
    suspend fun send(methodName: String, path: String): MilaviaResponse.Data? {
        // If config didn't list the event, or there is no config at all, the body is empty.
        val params = SDKConfig.configWW?.events_list?.firstOrNull { it.name == methodName }?.params.orEmpty()
        // Params missing from privateDict map to null, and Gson leaves null entries out of the
        // JSON.
        val body = params.associateWith { SDKConfig.privateDict[it] }
        val url = "${SDKConfig.baseUrl}$path"
        Log.logRequestMsg(url, SDKConfig.tokens.getTokensForLog(SDKConfig.sdkVersion), body)

        val service = getRetrofit(SDKConfig.baseUrl).create(InterfaceAPIService::class.java)
        // A network failure throws out of send instead of returning null.
        val call = service.call(SDKConfig.sdkVersion, SDKConfig.tokens.apiToken, SDKConfig.tokens.gameOperation, path, body)
        if (call.isSuccessful) {
            val response = call.body()
            Log.logResponseMsg(url, response)
            return response?.data
        }
        // An empty error body parses to null; malformed JSON throws JsonSyntaxException.
        if (call.code() in 400..499) {
            val response = Gson().fromJson(call.errorBody()?.string(), MilaviaResponse::class.java)
            Log.logResponseMsg(url, response)
            // putString with null removes "codError", so a 4xx without error_value clears an
            // earlier one.
            SDKConfig.sharedPreferences.edit().putString("codError", response?.data?.error_value).apply()
        } else
            Log.logErrorMsg("$methodName: HTTP ${call.code()}", null)
        return null
    }
}
