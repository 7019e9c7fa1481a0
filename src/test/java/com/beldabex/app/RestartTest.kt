/*
 * Checks the restart-service buttons on the entry screen against a StandInServer started for each
 * test: the status check, a confirmed restart that drops and readmits sessions, the restart log
 * shown at startup, and the messages for a missing IP, a wrong password and a stopped service.
 */
package com.beldabex.app

import android.content.DialogInterface
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.beldabex.standin.StandInServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RestartTest {
    private val server = StandInServer(PASSWORD).start()

    @After fun tearDown() {
        destroyStarted()
        server.stop()
    }

    private fun startWithPassword(password: String) = startMain().get().apply { type(R.id.passwordInput, password) }

    @Test fun checkServerShowsTheStatus() {
        val main = startWithPassword(PASSWORD)
        main.findViewById<View>(R.id.checkServerButton).performClick()
        // The test treats the button being enabled again as the end of the request.
        waitFor("the status") { main.findViewById<View>(R.id.checkServerButton).isEnabled }
        // The same message fills the log view, below the "Last restart: never" line, and the
        // toast.
        assertEquals("Last restart: never\nServer running", main.text(R.id.restartLogText))
        assertEquals("Server running", ShadowToast.getTextOfLatestToast())
    }

    @Test fun restartAfterConfirmationRestartsTheSessionListener() {
        // A separate client on the session port holds a session that the restart should drop.
        val before = RemoteClient()
        val dropped = Recorder().also { before.addListener(it) }
        before.connect("127.0.0.1", 47929, PASSWORD)
        waitFor("login") { "login ok=true error=null" in dropped.events }

        val main = startWithPassword(PASSWORD)
        main.findViewById<View>(R.id.restartServerButton).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("the restart") { main.text(R.id.statusText) == "Server restarted" }
        // Only the shape of the log is checked, as its timestamps depend on the clock.
        assertTrue(main.text(R.id.restartLogText), main.text(R.id.restartLogText).matches(Regex("Last restart: 20\\S+\n20\\S+: session listener restarted")))
        assertTrue(main.findViewById<View>(R.id.restartServerButton).isEnabled)
        waitFor("the old session's end") { dropped.events.last().startsWith("disconnected") }

        // The same client reconnects; its old recorder stays attached, and the new one sees only
        // the new login.
        val after = Recorder().also { before.addListener(it) }
        before.connect("127.0.0.1", 47929, PASSWORD)
        waitFor("a new login") { "login ok=true error=null" in after.events }
        before.disconnect("done")
    }

    @Test fun startupShowsTheLastRestart() {
        // A restart made directly gives the expected lastRestart and log; the stored password lets
        // the screen fetch them at startup.
        val outcome = runBlocking { RestartRemoteClient.restart("127.0.0.1", PASSWORD) }
        // commit writes synchronously, so the value is stored before the screen starts.
        AppSettings.prefs(RuntimeEnvironment.getApplication()).edit().putString(AppSettings.KEY_PASSWORD, PASSWORD).commit()
        val main = startMain().get()
        waitFor("the restart log") { main.text(R.id.restartLogText) == "Last restart: ${outcome.lastRestart}\n${outcome.log}" }
    }

    @Test fun refusalsShowTheirReason() {
        val main = startWithPassword("wrong")
        main.type(R.id.ipInput, "")
        main.findViewById<View>(R.id.checkServerButton).performClick()
        // An empty IP is refused before any request, so the button never goes disabled.
        assertEquals("Enter server IP", ShadowToast.getTextOfLatestToast())
        assertTrue(main.findViewById<View>(R.id.checkServerButton).isEnabled)

        main.type(R.id.ipInput, "127.0.0.1")
        main.findViewById<View>(R.id.checkServerButton).performClick()
        waitFor("the refusal") { main.findViewById<View>(R.id.checkServerButton).isEnabled }
        // A wrong password comes back as an error response whose message is shown the same way as
        // a success.
        assertEquals("Last restart: never\nWrong password", main.text(R.id.restartLogText))
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast())

        server.stop()
        main.type(R.id.passwordInput, PASSWORD)
        main.findViewById<View>(R.id.checkServerButton).performClick()
        waitFor("the unreachable service") { main.findViewById<View>(R.id.checkServerButton).isEnabled }
        // With the server stopped the request fails to connect, and the caught exception's text is
        // shown.
        assertEquals("Restart service unreachable: Connection refused", ShadowToast.getTextOfLatestToast())
    }
}
