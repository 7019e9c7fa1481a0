/*
 * Shows the PC's screen and sends key taps. Once its surface exists it asks the PC for video, then
 * feeds video_config and frame messages from the client's reader thread into a VideoDecoder.
 * Surface and key events arrive on the main thread, so the surface field is volatile and every
 * decoder call holds the decoder's monitor. onDestroy removes the listener that onCreate adds.
 */
package com.beldabex.app

import android.os.Bundle
import android.util.Base64
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONArray
import org.json.JSONObject

/**
 * Remote session screen, opened after login: the PC's screen through VideoDecoder and one row of
 * key buttons per AndroidKeyMap list. The session ends when this screen is left, and this screen
 * closes when the session ends.
 */
class DashboardActivity : AppCompatActivity(), RemoteClient.Listener, SurfaceHolder.Callback {
    /** Used on the client's reader thread and the main thread, always under its own lock. */
    val decoder = VideoDecoder()
    /**
     * Written by the surface callbacks on the main thread and read by onMessage on the reader
     * thread; while it is null, every message is dropped.
     */
    @Volatile private var surface: Surface? = null
    /**
     * Both settings are read once in onCreate, so a change applies from the next creation of this
     * screen.
     */
    private var preferSoftware = false
    private var sticky = true
    /** Latched modifiers by key name, sent with the next key. */
    private val latched = LinkedHashMap<String, View>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dashboard)
        preferSoftware = AppSettings.preferSoftwareDecoder(this)
        sticky = AppSettings.stickyModifiers(this)
        if (AppSettings.keepAwake(this)) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        findViewById<SurfaceView>(R.id.screenView).holder.addCallback(this)
        val rows = findViewById<LinearLayout>(R.id.keyRows)
        // Four rows in this order, each in its own horizontal scroller so a long row can scroll
        // sideways.
        for (keys in listOf(AndroidKeyMap.modifiers, AndroidKeyMap.specialKeys, AndroidKeyMap.functionKeys, AndroidKeyMap.letterKeys)) {
            val row = LinearLayout(this)
            for (spec in keys) {
                row.addView(Button(this).apply {
                    text = spec.label
                    setBackgroundResource(R.drawable.key_button)
                    setOnClickListener { onKey(spec, it) }
                })
            }
            rows.addView(HorizontalScrollView(this).apply { addView(row) })
        }
        SessionManager.client.addListener(this)
    }

    /**
     * With sticky modifiers off, a modifier is sent at once as a plain key with an empty modifier
     * list. Example: tap Ctrl, then C, gives {"type":"key","key":"C","modifiers":["CTRL_LEFT"]}.
     */
    private fun onKey(spec: AndroidKeyMap.KeyButtonSpec, button: View) {
        if (spec.isModifier && sticky) {
            // A tap latches the modifier for the next key; a second tap unlatches it.
            button.isActivated = latched.remove(spec.keyName) == null
            // The button view is kept so that the next sent key can clear its highlight.
            if (button.isActivated) latched[spec.keyName] = button
            return
        }
        // JSONArray copies the latched names now, in tap order, so clearing the map below does not
        // change this message.
        SessionManager.client.send(
            JSONObject().put("type", "key").put("key", spec.keyName).put("modifiers", JSONArray(latched.keys))
        )
        latched.values.forEach { it.isActivated = false }
        latched.clear()
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        surface = holder.surface
        val start = JSONObject().put("type", "video_start")
        AppSettings.requestSize(this)?.let { start.put("maxWidth", it.width).put("maxHeight", it.height) }
        SessionManager.client.send(start)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    /**
     * The surface is cleared before the stop, so onMessage drops later messages instead of
     * starting the decoder on a surface that is going away.
     */
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        surface = null
        synchronized(decoder) { decoder.stop() }
    }

    /**
     * Other message types are ignored; video_config starts the decoder at the PC's width and
     * height, and each frame carries Base64 data.
     */
    override fun onMessage(type: String, json: JSONObject) {
        val target = surface ?: return
        synchronized(decoder) {
            when (type) {
                "video_config" -> decoder.start(target, json.getInt("width"), json.getInt("height"), preferSoftware)
                "frame" -> decoder.feed(Base64.decode(json.getString("data"), Base64.DEFAULT))
            }
        }
    }

    /**
     * Called on the reader thread, so finishing is posted to the main thread.
     */
    override fun onDisconnected(reason: String) { runOnUiThread { finish() } }
    override fun onConnected() {}
    override fun onLoginResult(ok: Boolean, error: String?) {}
    override fun onError(message: String) {}

    override fun onDestroy() {
        SessionManager.client.removeListener(this)
        // A configuration change recreates the screen and keeps the session; any other destroy
        // ends it with this reason.
        if (!isChangingConfigurations) SessionManager.client.disconnect("Session ended")
        synchronized(decoder) { decoder.stop() }
        super.onDestroy()
    }
}
