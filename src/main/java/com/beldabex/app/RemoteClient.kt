/*
 * Keeps one TCP session. connect starts a reader thread that connects, logs in and passes each
 * received line to the listeners, while every write goes through one sender thread in call order.
 * current, guarded by this object's monitor, is the open Connection; disconnect clears it and
 * closes the socket, which ends the reader's loop and its single onDisconnected.
 */
package com.beldabex.app

import java.io.BufferedWriter
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * One session with the PC's server: TCP, one JSON object per line. It reads on a background thread
 * and writes on another, so every Listener callback comes off the main thread.
 */
class RemoteClient {
    interface Listener {
        fun onConnected()
        fun onDisconnected(reason: String)
        fun onLoginResult(ok: Boolean, error: String?)
        fun onMessage(type: String, json: JSONObject)
        fun onError(message: String)
    }

    /**
     * State of one attempt; writer stays null until the socket connects, so sends queued before
     * then write nothing.
     */
    private class Connection {
        val socket = Socket()
        @Volatile var writer: BufferedWriter? = null
        /** Why the socket ends, when this side ends it. */
        @Volatile var reason: String? = null
    }

    private val listeners = CopyOnWriteArrayList<Listener>()
    /**
     * One thread keeps writes in the order send was called and keeps a slow write off the caller's
     * thread.
     */
    private val sender = Executors.newSingleThreadExecutor { Thread(it, "RemoteClient-send").apply { isDaemon = true } }
    private var current: Connection? = null
    private var reader: Thread? = null

    fun addListener(listener: Listener) { listeners.addIfAbsent(listener) }

    fun removeListener(listener: Listener) { listeners.remove(listener) }

    @Synchronized
    fun connect(host: String, port: Int, password: String) {
        // Closing the earlier session first makes its blocking read fail, so the join below can
        // end.
        disconnect("Reconnecting")
        val connection = Connection()
        current = connection
        val previous = reader
        reader = thread(isDaemon = true, name = "RemoteClient-read") {
            // The earlier session reports its end before this one starts.
            previous?.join()
            read(connection, host, port, password)
        }
    }

    @Synchronized
    fun disconnect(reason: String) {
        val connection = current ?: return
        current = null
        // A reason already stored, such as a refused login, is kept over this one.
        if (connection.reason == null) connection.reason = reason
        runCatching { connection.socket.close() }
    }

    /** Sends one message on the open session; without one it is dropped. */
    fun send(json: JSONObject) {
        val connection = synchronized(this) { current } ?: return
        send(connection, json)
    }

    /**
     * Runs on the sender thread, so an IOException reaches listeners as onError on that thread.
     */
    private fun send(connection: Connection, json: JSONObject) = sender.execute {
        try {
            connection.writer?.run { write("$json\n"); flush() }
        } catch (e: IOException) {
            listeners.forEach { it.onError("Send failed: ${e.message}") }
        }
    }

    /**
     * Connects with a 5-second timeout, creates the writer, reports onConnected, queues the login,
     * then loops over lines until the stream ends or the socket is closed.
     */
    private fun read(connection: Connection, host: String, port: Int, password: String) {
        try {
            connection.socket.connect(InetSocketAddress(host, port), CONNECT_TIMEOUT_MS)
            connection.writer = connection.socket.getOutputStream().bufferedWriter()
            listeners.forEach { it.onConnected() }
            send(connection, JSONObject().put("type", "login").put("password", password))
            connection.socket.getInputStream().bufferedReader().forEachLine { line ->
                val json = JSONObject(line)
                val type = json.optString("type")
                if (type == "login_result") {
                    val ok = json.optBoolean("ok")
                    val error = if (ok) null else json.optString("error", "Login failed")
                    if (!ok) connection.reason = error
                    listeners.forEach { it.onLoginResult(ok, error) }
                } else {
                    listeners.forEach { it.onMessage(type, json) }
                }
            }
        } catch (e: Exception) {
            // A stored reason means the end was already explained (a disconnect or a refused
            // login), so the resulting exception is not reported as an error.
            if (connection.reason == null) {
                val message = e.message ?: e.toString()
                connection.reason = "Connection failed: $message"
                listeners.forEach { it.onError(message) }
            }
        } finally {
            runCatching { connection.socket.close() }
            // A newer connect may already have replaced current, and that connection must stay
            // open.
            synchronized(this) { if (current === connection) current = null }
            listeners.forEach { it.onDisconnected(connection.reason ?: "Connection closed") }
        }
    }

    companion object {
        private const val CONNECT_TIMEOUT_MS = 5000
    }
}
