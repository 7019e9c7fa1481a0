package com.beldabex.app

import android.view.View
import com.beldabex.standin.StandInServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    /**
     * Built but not listening: only start() binds the ports, so a test that connects before
     * calling it gets a refused connection.
     */
    private val server = StandInServer(PASSWORD)
    private val controller = startMain()
    private val main get() = controller.get()

    /**
     * Screens are destroyed first so that none of them still listens to the shared client, and
     * stop() then releases the ports for the next test's server.
     */
    @After fun tearDown() {
        destroyStarted()
        server.stop()
    }

    private fun connect(password: String) {
        main.type(R.id.passwordInput, password)
        main.findViewById<View>(R.id.connectButton).performClick()
    }

    @Test fun connectLogsInAndOpensTheDashboard() {
        server.start()
        connect(PASSWORD)
        waitFor("login") { main.text(R.id.statusText) == "Connected" }
        assertEquals(DashboardActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        assertTrue(main.findViewById<View>(R.id.connectButton).isEnabled)
        assertEquals(PASSWORD, AppSettings.prefs(main).getString(AppSettings.KEY_PASSWORD, null))
        // Login shows up here because the FirebaseAnalytics in use writes each event to the log
        // under that tag.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").any { it.msg == "login_result {ok=true}" })

        // Recreating the activity must not end the session: the key sent through the shared client
        // is recorded by the server, which keeps key messages only after a successful login.
        controller.recreate()
        SessionManager.client.send(JSONObject().put("type", "key").put("key", "A"))
        waitFor("the session to outlive a rotation") { server.keys.isNotEmpty() }
    }

    @Test fun refusedConnectsTellWhyAndEnableConnectAgain() {
        // A space-only IP is rejected before any connection is tried, so the status text stays
        // empty.
        main.type(R.id.ipInput, " ")
        connect(PASSWORD)
        assertEquals("Enter server IP", ShadowToast.getTextOfLatestToast())
        assertEquals("", main.text(R.id.statusText))

        // The server has not been started yet, so this connect is refused.
        main.type(R.id.ipInput, "127.0.0.1")
        connect(PASSWORD)
        waitFor("the refused connection") { main.findViewById<View>(R.id.connectButton).isEnabled }
        assertTrue(main.text(R.id.statusText), main.text(R.id.statusText).startsWith("Connection failed: "))
        assertTrue(ShadowToast.getTextOfLatestToast().contains("refused"))

        server.start()
        // The server answers a wrong password with ok=false and "Wrong password", then closes the
        // socket, and no dashboard may open.
        connect("wrong")
        waitFor("the login result") { main.findViewById<View>(R.id.connectButton).isEnabled }
        assertEquals("Wrong password", main.text(R.id.statusText))
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test fun eachSessionReportsItsEndOnceAndInOrder() {
        server.start()
        val client = RemoteClient()
        val recorder = Recorder().also { client.addListener(it) }
        client.connect("127.0.0.1", 47929, PASSWORD)
        waitFor("login") { "login ok=true error=null" in recorder.events }
        // Connecting while already connected must end the first session first, which is reported
        // as "disconnected: Reconnecting".
        client.connect("127.0.0.1", 47929, PASSWORD)
        waitFor("the second login") { recorder.events.count { it.startsWith("login") } == 2 }
        client.disconnect("Bye")
        waitFor("the end") { "disconnected: Bye" in recorder.events }
        // This gives late or duplicate events time to arrive before the exact sequence is
        // compared.
        Thread.sleep(200)
        assertEquals(
            listOf("connected", "login ok=true error=null", "disconnected: Reconnecting",
                "connected", "login ok=true error=null", "disconnected: Bye"),
            recorder.events
        )
    }
}
