// Stand-in for Firebase Crashlytics, which the registries here don't serve: the members the SDK
// calls, writing to the Android log instead of reporting to Firebase.
package com.google.firebase.crashlytics

class FirebaseCrashlytics private constructor() {

    fun log(msg: String) {
        android.util.Log.e("Crashlytics", msg)
    }

    fun recordException(throwable: Throwable) {
        android.util.Log.e("Crashlytics", "recorded", throwable)
    }

    companion object {
        private val instance = FirebaseCrashlytics()

        /**
         * This never throws here, unlike Firebase, which throws when no FirebaseApp is
         * initialized.
         */
        @JvmStatic
        fun getInstance() = instance
    }
}
