/*
 * Sends Firebase Analytics events through one private helper that gets the analytics instance from
 * the application context on every call: app_open with no parameters, and login_result with a
 * boolean ok flag.
 */
package com.beldabex.app

import android.content.Context
import android.os.Bundle
import android.util.Log
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Logs Firebase Analytics events; failures are only written to the debug log.
 */
object AnalyticsLog {

    private const val TAG = "AnalyticsLog"

    fun logAppOpen(context: Context) {
        log(context, "app_open", null)
    }

    fun logLoginResult(context: Context, ok: Boolean) {
        log(context, "login_result", Bundle().apply { putBoolean("ok", ok) })
    }

    private fun log(context: Context, event: String, params: Bundle?) {
        try {
            FirebaseAnalytics.getInstance(context.applicationContext).logEvent(event, params)
        } catch (e: Exception) {
            // Any Exception from getting the instance or logging an event stops here, so callers
            // never see it.
            Log.d(TAG, "Analytics not available yet ($event): ${e.message}")
        }
    }
}
