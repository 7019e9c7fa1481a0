/*
 * Makes one blocking HTTP request per call on the IO dispatcher, with the password as a header,
 * and turns the JSON reply, or any failure, into an Outcome.
 */
package com.beldabex.app

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Asks the PC's restart service (HTTP, port 47930 of the session's host) about the server. */
object RestartRemoteClient {
    private const val PORT = 47930

    /**
     * lastRestart is null when the reply has no value or a JSON null for it; log is empty when
     * absent.
     */
    data class Outcome(val message: String, val log: String, val lastRestart: String?)

    suspend fun status(host: String, password: String) = call(host, password, "GET", "/status")

    suspend fun restart(host: String, password: String) = call(host, password, "POST", "/restart")

    suspend fun log(host: String, password: String) = call(host, password, "GET", "/log")

    /** An unreachable or refusing service gives its reason as the message. */
    private suspend fun call(host: String, password: String, method: String, path: String): Outcome =
        withContext(Dispatchers.IO) {
            try {
                val connection = URL("http", host, PORT, path).openConnection() as HttpURLConnection
                try {
                    connection.requestMethod = method
                    connection.connectTimeout = 5000
                    connection.readTimeout = 30000
                    connection.setRequestProperty("X-Password", password)
                    // Error responses are read too, so a refusal such as a wrong password still
                    // yields the service's own message.
                    val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
                    val json = JSONObject(stream.bufferedReader().use { it.readText() })
                    Outcome(json.getString("message"), json.optString("log"),
                        if (json.isNull("lastRestart")) null else json.getString("lastRestart"))
                } finally {
                    connection.disconnect()
                }
            } catch (e: Exception) {
                // Any failure, including a reply without message, ends here; a closed port gives
                // "Restart service unreachable: Connection refused".
                Outcome("Restart service unreachable: ${e.message ?: e}", "", null)
            }
        }
}
