package com.milavia.quimera.modules

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.milavia.quimera.SDKConfig
import com.milavia.quimera.backend.InterfaceAPIService
import com.milavia.quimera.backend.QuimeraAPIService
import com.milavia.quimera.backend.models.MilaviaResponse
import com.milavia.quimera.tools.Error
import com.milavia.quimera.tools.Log
import com.milavia.quimera.tools.Tools
import java.util.Locale

/**
 * This object handles all initialization-related functions such as config, login, first_open and open_app.
 */
internal object Init {

    private const val moduleName = "init"

    /**
     * This method is used to fetch the necessary info from QuimeraBoard from when the SDK starts.
     *
     * @param fromError determines if method was recalled from an error.
     * @param recoverError determines if the call is being made after recovering from an error.
     * @param retryError determines if the call is a retry after a failed attempt.
     * @param attemptNumber the n attempt of a recovering attempt. Each retry waits SDKConfig.attemptTime[n] seconds.
     */
    suspend fun config(fromError: Boolean, recoverError: Boolean, retryError: Boolean, attemptNumber: Int) {

        // Only a first call (no flags, attempt 0) wipes stored preferences and tokens; retries and
        // recoveries keep what earlier calls saved.
        if (!fromError && !retryError && !recoverError && attemptNumber == 0)
            SDKConfig.resetSharedPreferencesAndTokens()

        if (recoverError)
            Log.logErrorRecovering("config")

        // Cleared before the request so that any failure path leaves it false; only the success
        // branch sets it back to true.
        SDKConfig.configLandedState = false
        val methodName = "config"
        try {
            Log.logGeneralMsg("STARTING ${methodName.uppercase()}")
            Log.logRequestMsg("${SDKConfig.baseUrl}init/$methodName", SDKConfig.tokens.getTokensForLog(SDKConfig.sdkVersion), null)

            //Retrofit call initialization (Retrofit is an HTTP client for Android).
            val service =  QuimeraAPIService.getRetrofit(SDKConfig.baseUrl).create(InterfaceAPIService::class.java)
            val call = service.config(SDKConfig.sdkVersion,SDKConfig.tokens.apiToken,SDKConfig.tokens.gameOperation,"$moduleName/$methodName")

            //Server response handling
            var response: MilaviaResponse? = null
            if (call.isSuccessful){
                response = call.body()
            }else if (call.code() in 400..499) {//MilaVia Board Error
                // A 4xx body is parsed as a MilaviaResponse so its error_value can pick the retry
                // policy below; 5xx and other failures leave response null.
                response = Gson().fromJson(call.errorBody()?.string(), object : TypeToken<MilaviaResponse>() {}.type)
            }

            if (call.isSuccessful){//Request has been successful and no error was found in the WW response
                Log.logResponseMsg("${SDKConfig.baseUrl}$moduleName/$methodName",response)
                SDKConfig.configLandedState = true

                val androidId = Settings.Secure.getString(SDKConfig.context.contentResolver, Settings.Secure.ANDROID_ID)
                // Read before the overwrite below, so this holds the id saved by the previous run,
                // or the current id when none was stored yet.
                val manufacturerPrefs = SDKConfig.sharedPreferences.getString("manufacturer",androidId)
                SDKConfig.sharedPreferences.edit().putString("manufacturer", androidId).apply()

                // Snapshot taken before the fill loop changes privateDict, so developer values can
                // be put back once it has run.
                val backupPrivateDict = if(fromError){
                    SDKConfig.privateDict.toMap()
                }else{
                    mapOf()
                }

                //Initialize the fields for config. Inside if there were any from the dev send them to the server
                //If some of them are missing within the events which will be sent, they will be completed with this field.
                SDKConfig.configWW = response?.data
                SDKConfig.sharedPreferences.edit().putString("configWW", Gson().toJson(SDKConfig.configWW)).apply()

                response?.data?.events_list?.forEach { event ->
                    event.params.forEach { key ->
                        //Only fill in fields that have no value yet.
                        if (SDKConfig.privateDict[key] == null || SDKConfig.privateDict[key] == ""){
                            // Keys not listed here give null; those are written into privateDict
                            // as null and also marked in developerDict.
                            val value: String? = when (key){
                                "user_id" -> ""
                                "store" -> "google play"
                                "ip" -> Tools.getCurrentIP()
                                "version_os" -> "Android${Build.VERSION.RELEASE}"
                                "version_sdk" -> SDKConfig.sdkVersion
                                "connection_type" -> Tools.getConnectionType()
                                "user_agent" -> System.getProperty("http.agent")
                                "isp" -> (SDKConfig.context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).networkOperatorName
                                "device_name" -> "${Build.MANUFACTURER} ${Build.DEVICE} (${Build.PRODUCT})"
                                "lang" -> Locale.getDefault().toString()
                                "country" -> (SDKConfig.context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).networkCountryIso
                                "bundle_id" -> SDKConfig.context.packageName
                                "manufacturer" -> androidId
                                "old_manufacturer" -> if(manufacturerPrefs.isNullOrEmpty()) androidId else manufacturerPrefs
                                "referrer" -> ""
                                "purchase_json" -> ""
                                "response_code" -> ""
                                else -> null
                            }

                            // Runs once per missing key, before that key is written, and replaces
                            // an empty device_name with Build.PRODUCT. When the key is device_name
                            // itself, the write below replaces this value.
                            if (SDKConfig.privateDict["device_name"]?.equals("") == true) //If the device name is empty, set it to the product value
                                SDKConfig.privateDict["device_name"] = Build.PRODUCT

                            SDKConfig.privateDict[key] = value //Add the fields that aren't in private_dict
                            if (value == null)
                                SDKConfig.developerDict[key] = null
                        }
                    }
                }

                //Restore the developer fields from the values held before the config call
                if (fromError) SDKConfig.developerDict.forEach { (key, _) -> SDKConfig.privateDict[key] = backupPrivateDict[key] }

                // Saved after the restore step so the stored privateDict includes the restored
                // developer values.
                SDKConfig.sharedPreferences.edit().putString("json_version", response?.data?.json_version).apply()
                SDKConfig.sharedPreferences.edit().putString("developerDict", Gson().toJson(SDKConfig.developerDict)).apply()
                SDKConfig.sharedPreferences.edit().putString("privateDict", Gson().toJson(SDKConfig.privateDict)).apply()
                SDKConfig.sharedPreferences.edit().putString("configWW", Gson().toJson(SDKConfig.configWW)).apply()

            }else if (call.code() in 400..499){//Request was not successful and some error was found in the WW response
                Log.logResponseMsg("${SDKConfig.baseUrl}$moduleName/$methodName",response)

                when(response?.data?.error_value){
                    //If error_value is one of the following, it is not recoverable.
                    "001", "002" -> {
                        Error.sendToCrashlytics("Config failed: CodError: ${response?.data?.code}: ${response?.data?.msg}",null)
                    }

                    //If error_value is one of the following, it is recoverable.
                    "003", "004", "005",
                    "006", "007", "008",
                    "009", "010", "011", "012",
                    "013", "014", "015", "016",
                    "017", "018", "019", "020",
                    "021", "022", "023", "024",
                    "025", "026" -> {
                        // Attempts 0, 1 and 2 retry, so at most four requests are made and
                        // attemptTime needs indices 0..2. For example, attempt 2 waits
                        // attemptTime[2] seconds, calls with 3, and that call gives up and sets
                        // configErrorFlag.
                        if (attemptNumber < 3){
                            Log.logErrorNewAttemptWait(methodName,attemptNumber)
                            // Thread.sleep blocks the calling thread for the whole wait rather
                            // than suspending the coroutine.
                            Thread.sleep(SDKConfig.attemptTime[attemptNumber]*1000L)
                            val attempt = attemptNumber+1

                            Log.logErrorNewAttempt(methodName, attempt)
                            // Passes retryError=true, so the nested call skips setting configFlag;
                            // the outer call sets it once after the whole retry chain returns.
                            config(fromError,  false, true, attempt)
                        }else{
                            Log.logErrorMsg("Config recover failed - error send to crashlytic", null)
                            Error.sendToCrashlytics("Config method not landed. CodError: ${response?.data?.error_value} ", null)
                            SDKConfig.configErrorFlag = true
                        }
                    }

                    else -> {
                        // Unlisted error codes are reported only; they are neither retried nor
                        // flagged.
                        Error.sendToCrashlytics("${response?.data?.code}: ${response?.data?.msg}", null)
                    }
                }
            }else{//Request was not successful and some kind of error besides WW response was thrown

                if (attemptNumber < 3){
                    Log.logErrorNewAttemptWait(methodName,attemptNumber)
                    Thread.sleep(SDKConfig.attemptTime[attemptNumber]*1000L)
                    val attempt = attemptNumber+1

                    Log.logErrorNewAttempt(methodName, attempt)
                    config(fromError,  false, true, attempt)
                }else{
                    Log.logErrorMsg("Config recover failed - error send to crashlytic", null)
                    Error.sendToCrashlytics("Config method not landed - CodError: ${response?.data?.error_value} ", null)
                    SDKConfig.configErrorFlag = true
                }
            }

        }catch (e: Exception){
            // Same retry schedule as the HTTP failure paths, but giving up here does not set
            // configErrorFlag.
            if (attemptNumber < 3){
                Log.logErrorNewAttemptWait(methodName,attemptNumber)
                Thread.sleep(SDKConfig.attemptTime[attemptNumber]*1000L)
                val attempt = attemptNumber+1

                Log.logErrorNewAttempt(methodName, attempt)
                config(fromError,false,true, attempt)
            }else{
                Log.logErrorMsg("Config recover failed - error send to crashlytic", null)
                Error.sendToCrashlytics("Config method not landed ",e)
            }
        }
        // Set whether or not config landed; callers must check configLandedState or
        // configErrorFlag to know the outcome.
        if (!retryError)
            SDKConfig.configFlag = true

    }

    /**
     * This method is used to retrieve an user ID from QuimeraBoard
     *
     * @param attemptNumber the n attempt of a recovering attempt. Each retry waits SDKConfig.attemptTime[n-1] seconds.
     * @param recoverError determines if the call is being made after recovering from an error.
     * @return True if the method was successful and False otherwise.
     */
    suspend fun login(attemptNumber:Int, recoverError:Boolean): Boolean {

        return try {
            // Attempts run from 0 to 3; a fifth call reports the stored codError and returns
            // false.
            if (attemptNumber > 3){
                val errMsg = SDKConfig.sharedPreferences.getString("codError","")
                Log.logErrorMsg("login recover failed - error send to crashlytic", null)
                Error.sendToCrashlytics("login calls max attempts with errors. CodError: $errMsg", null)
                false
            }else{

                // Attempt n waits attemptTime[n-1] seconds, e.g. attempt 1 waits attemptTime[0]. A
                // recovery call skips the wait.
                if(attemptNumber > 0 && !recoverError){
                    Log.logErrorNewAttemptWait("login",attemptNumber -1)
                    Thread.sleep(SDKConfig.attemptTime[attemptNumber-1]*1000L)
                    Log.logErrorNewAttempt("login", attemptNumber)
                }else if (recoverError)
                    Log.logErrorRecovering("login")

                // A null result returns false here without retrying; retries in this method come
                // only from exceptions.
                val userId = QuimeraAPIService.apiCall<String>("login","$moduleName/login", attemptNumber, recoverError)

                if (userId != null){
                    SDKConfig.privateDict["user_id"] = userId
                    // The user id is stored both inside privateDict and under its own "userId"
                    // key.
                    SDKConfig.sharedPreferences.edit().putString("privateDict", Gson().toJson(SDKConfig.privateDict)).apply()
                    SDKConfig.sharedPreferences.edit().putString("userId", userId).apply()
                    true
                }else
                    false
            }

        }catch (e:Exception){
            // An exception at attempt 3 or later ends the chain; otherwise it retries with
            // recoverError=false so the wait applies.
            if (attemptNumber >= 3) {
                Log.logErrorMsg("login: ${e.javaClass.canonicalName}",e)
                Error.sendToCrashlytics("", e)
                false
            } else
                login(attemptNumber+1,false)
        }
    }

    /**
     * This method is used to notify QuimeraBoard when the user opens the app for the first time
     * after an install, along with the install referrer url.
     *
     * @param attemptNumber the n attempt of a recovering attempt. Each retry waits SDKConfig.attemptTime[n-1] seconds.
     */
    suspend fun first_open(attemptNumber:Int) {
        try {
            // Reached only when a caller passes more than 3; exception retries stop at 3.
            if (attemptNumber > 3) {
                val errMsg = SDKConfig.sharedPreferences.getString("codError","")
                Log.logErrorMsg("first_open recover failed - error send to crashlytic", null)
                Error.sendToCrashlytics("first_open calls max attempts with errors. CodError: $errMsg", null)
            }else{
                if (attemptNumber>0){
                    Log.logErrorNewAttemptWait("first_open",attemptNumber-1)
                    // Attempt n waits attemptTime[n-1] seconds, e.g. attempt 3 waits
                    // attemptTime[2].
                    Thread.sleep(SDKConfig.attemptTime[attemptNumber-1]*1000L)
                    Log.logErrorNewAttempt("first_open", attemptNumber)
                }
                // Fetched again on every attempt and placed in privateDict before the request is
                // sent.
                SDKConfig.privateDict["referrer"] = Tools.fetchReferrerUrl()
                QuimeraAPIService.apiCall("first_open","$moduleName/first_open", attemptNumber, false)

            }
        }catch (e:Exception){
            // Retries happen only on an exception; a failed apiCall that does not throw ends here.
            if (attemptNumber < 3){
                first_open(attemptNumber+1)
            }else{
                Log.logErrorMsg("first_open: ${e.javaClass.canonicalName}", e)
                Error.sendToCrashlytics("", e)
            }
        }
    }

    /**
     * This method is used to notify QuimeraBoard when the user opens the app (no install is needed).
     *
     * @param attemptNumber the n attempt of a recovering attempt. Each retry waits SDKConfig.attemptTime[n-1] seconds.
     */
    suspend fun open_app(attemptNumber:Int) {
        try {
            // Reached only when a caller passes more than 3; exception retries stop at 3.
            if (attemptNumber > 3) {
                val errMsg = SDKConfig.sharedPreferences.getString("codError","")
                Log.logErrorMsg("open_app recover failed - error send to crashlytic", null)
                Error.sendToCrashlytics("open_app calls max attempts with errors. CodError: $errMsg", null)
            }else{
                if (attemptNumber>0){
                    Log.logErrorNewAttemptWait("open_app",attemptNumber-1)
                    // Attempt n waits attemptTime[n-1] seconds, e.g. attempt 1 waits
                    // attemptTime[0].
                    Thread.sleep(SDKConfig.attemptTime[attemptNumber-1]*1000L)
                    Log.logErrorNewAttempt("open_app", attemptNumber)
                }
                QuimeraAPIService.apiCall("open_app","$moduleName/open_app", attemptNumber, false)

            }
        }catch (e:Exception){
            // Retries happen only on an exception, up to attempt 3, and then the error is
            // reported.
            if (attemptNumber < 3){
                open_app(attemptNumber+1)
            }else{
                Log.logErrorMsg("open_app: ${e.javaClass.canonicalName}", e)
                Error.sendToCrashlytics("", e)
            }
        }
    }
}
