// Stand-in for the remote-access server on the PC, which is not part of this project: the session
// protocol on TCP 47929 and the restart service on HTTP 47930, on 127.0.0.1 only, run in-process.
package com.beldabex.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.time.Instant
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.json.JSONObject

class StandInServer(private val password: String, private val host: String = "127.0.0.1") {
    /** Every key message received, in order. */
    val keys = CopyOnWriteArrayList<JSONObject>()
    /** Every video_start message received, in order. */
    val videoStarts = CopyOnWriteArrayList<JSONObject>()
    private val sessions = CopyOnWriteArrayList<Socket>()
    private val log = CopyOnWriteArrayList<String>()
    @Volatile private var listener: ServerSocket? = null
    private var acceptor: Thread? = null
    @Volatile private var lastRestart: String? = null
    private var http: HttpServer? = null

    fun start() = apply {
        openListener()
        http = HttpServer.create(InetSocketAddress(host, 47930), 0).apply { createContext("/", ::serveRestart); start() }
    }

    fun stop() {
        http?.stop(0)
        closeListener()
    }

    /** Drops every open session, as the PC's server going away would. */
    fun dropSessions() = sessions.forEach { it.close() }

    private fun openListener() {
        val server = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(host, 47929)) }
        listener = server
        acceptor = thread(isDaemon = true) {
            while (true) {
                val socket = try { server.accept() } catch (_: IOException) { break }
                sessions += socket
                thread(isDaemon = true) { serve(socket) }
            }
        }
    }

    private fun closeListener() {
        listener?.close()
        // The port is free only once the thread blocked in accept has left it.
        acceptor?.join()
        listener = null
        dropSessions()
    }

    private fun serve(socket: Socket) {
        val out = socket.getOutputStream().bufferedWriter()
        fun send(json: JSONObject) = synchronized(out) { out.write("$json\n"); out.flush() }
        fun frame(data: ByteArray) = JSONObject().put("type", "frame").put("data", Base64.getEncoder().encodeToString(data))
        var loggedIn = false
        var streaming = false
        try {
            socket.getInputStream().bufferedReader().forEachLine { line ->
                val message = JSONObject(line)
                when (message.getString("type")) {
                    "login" -> {
                        loggedIn = message.optString("password") == password
                        send(JSONObject().put("type", "login_result").put("ok", loggedIn).apply { if (!loggedIn) put("error", "Wrong password") })
                        if (!loggedIn) socket.close()
                    }
                    "video_start" -> if (loggedIn) {
                        videoStarts += message
                        val width = minOf(SCREEN_WIDTH, message.optInt("maxWidth", SCREEN_WIDTH))
                        val height = minOf(SCREEN_HEIGHT, message.optInt("maxHeight", SCREEN_HEIGHT))
                        send(JSONObject().put("type", "video_config").put("width", width).put("height", height))
                        send(frame(PARAMETER_SETS))
                        if (!streaming) {
                            streaming = true
                            thread(isDaemon = true) {
                                var count = 0
                                try {
                                    while (!socket.isClosed) {
                                        send(frame(SLICE_HEADER + "frame ${count++}".toByteArray()))
                                        Thread.sleep(33)
                                    }
                                } catch (_: IOException) {}
                            }
                        }
                    }
                    "key" -> if (loggedIn) {
                        keys += message
                        println("Stand-in server received key $message")
                    }
                }
            }
        } catch (_: IOException) {
        } finally {
            socket.close()
            sessions -= socket
        }
    }

    private fun serveRestart(exchange: HttpExchange) {
        val authorized = exchange.requestHeaders.getFirst("X-Password") == password
        val (code, message) = when {
            !authorized -> 403 to "Wrong password"
            exchange.requestURI.path == "/status" -> 200 to if (listener?.isClosed == false) "Server running" else "Server not running"
            exchange.requestURI.path == "/log" -> 200 to "${log.size} restart(s) logged"
            exchange.requestURI.path == "/restart" && exchange.requestMethod == "POST" -> {
                closeListener()
                openListener()
                lastRestart = Instant.now().toString()
                log += "$lastRestart: session listener restarted"
                200 to "Server restarted"
            }
            else -> 404 to "Not found"
        }
        val body = JSONObject().put("message", message).put("log", if (authorized) log.joinToString("\n") else "")
            .put("lastRestart", if (authorized) lastRestart ?: JSONObject.NULL else JSONObject.NULL).toString().toByteArray()
        exchange.sendResponseHeaders(code, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    companion object {
        private const val SCREEN_WIDTH = 1920
        private const val SCREEN_HEIGHT = 1080
        /** An H.264 SPS and PPS, each behind an Annex-B start code. */
        private val PARAMETER_SETS = byteArrayOf(0, 0, 0, 1, 0x67, 0x42, 0x80.toByte(), 0x1f, 0, 0, 0, 1, 0x68, 0xce.toByte(), 0x38, 0x80.toByte())
        /** Start code and header of an IDR slice; the frame counter follows as text. */
        private val SLICE_HEADER = byteArrayOf(0, 0, 0, 1, 0x65)
    }
}
