package com.beldabex.app

import android.os.Looper
import android.widget.TextView
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

const val PASSWORD = "secret"

private val started = mutableListOf<ActivityController<MainActivity>>()

/** Starts MainActivity as the app does, with host 127.0.0.1 stored first (never the public default). */
fun startMain(): ActivityController<MainActivity> {
    AppSettings.prefs(RuntimeEnvironment.getApplication()).edit().putString(AppSettings.KEY_HOST, "127.0.0.1").commit()
    return Robolectric.buildActivity(MainActivity::class.java).setup().also { started += it }
}

/** Ends what startMain started, so that no screen of an earlier test listens to the shared client. */
fun destroyStarted() {
    started.filterNot { it.get().isDestroyed }.forEach { it.destroy() }
    started.clear()
}

fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

fun MainActivity.type(id: Int, value: String) = findViewById<TextView>(id).setText(value)

/** Runs the main looper until [done], for at most ten seconds. */
fun waitFor(what: String, done: () -> Boolean) {
    repeat(400) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(25)
    }
    throw AssertionError("timed out waiting for $what")
}

/** Records what a RemoteClient reports, one line an event. */
class Recorder : RemoteClient.Listener {
    val events = CopyOnWriteArrayList<String>()
    override fun onConnected() { events += "connected" }
    override fun onDisconnected(reason: String) { events += "disconnected: $reason" }
    override fun onLoginResult(ok: Boolean, error: String?) { events += "login ok=$ok error=$error" }
    override fun onMessage(type: String, json: JSONObject) {}
    override fun onError(message: String) { events += "error: $message" }
}
