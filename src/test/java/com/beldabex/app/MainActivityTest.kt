/*
 * Checks the entry screen under Robolectric: values shown from stored settings and defaults, the
 * spinner and check boxes writing settings back, Wake refusing a malformed MAC and otherwise
 * sending the magic packet, and destroying the screen ending the shared session. UDP sends are
 * captured in memory through CapturedPackets.
 */
package com.beldabex.app

import android.widget.CheckBox
import android.widget.Spinner
import com.beldabex.standin.StandInServer
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.DatagramSocketImpl
import java.net.DatagramSocketImplFactory
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @After fun tearDown() = destroyStarted()

    /**
     * The stored 1080p setting shows as spinner position 2, the text fields show their defaults,
     * and opening the screen logs an app_open entry.
     */
    @Test fun entryScreenShowsStoredAndDefaultValuesAndLogsAppOpen() {
        AppSettings.setVideoMax(app, AppSettings.VIDEO_1080)
        AppSettings.setKeepAwake(app, false)
        AppSettings.setPreferSoftwareDecoder(app, true)
        val main = startMain().get()
        assertEquals("127.0.0.1", main.text(R.id.ipInput))
        assertEquals("YOUR_SERVER_PASSWORD", main.text(R.id.passwordInput))
        assertEquals("00-11-22-33-44-55", main.text(R.id.macInput))
        assertEquals(AppVersion.label(), main.text(R.id.versionText))
        assertEquals(2, main.findViewById<Spinner>(R.id.videoQualitySpinner).selectedItemPosition)
        assertFalse(main.findViewById<CheckBox>(R.id.keepAwakeCheck).isChecked)
        assertTrue(main.findViewById<CheckBox>(R.id.softwareDecoderCheck).isChecked)
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").any { it.msg.startsWith("app_open") })
    }

    @Test fun videoQualitySpinnerShowsAndStoresTheSetting() {
        AppSettings.setVideoMax(app, AppSettings.VIDEO_720)
        val spinner = startMain().get().findViewById<Spinner>(R.id.videoQualitySpinner)
        assertEquals("720p", spinner.selectedItem)
        // Position 2 stores 1080p, the reverse of the mapping checked in the test above.
        spinner.setSelection(2)
        waitFor("the stored quality") { AppSettings.videoMax(app) == AppSettings.VIDEO_1080 }
    }

    @Test fun checkBoxesStoreTheirSettings() {
        val main = startMain().get()
        // Each click toggles its box, so the stored results show the defaults: keep awake on,
        // software decoder off.
        main.findViewById<CheckBox>(R.id.keepAwakeCheck).performClick()
        main.findViewById<CheckBox>(R.id.softwareDecoderCheck).performClick()
        assertFalse(AppSettings.keepAwake(app))
        assertTrue(AppSettings.preferSoftwareDecoder(app))
    }

    @Test fun wakeRefusesABadMacAndSendsTheMagicPacketForAGoodOne() {
        val main = startMain().get()
        // Five groups is not a valid MAC, so the wake is refused with a toast and nothing is
        // stored.
        main.type(R.id.macInput, "00-11-22-33-44")
        main.findViewById<android.view.View>(R.id.wakeButton).performClick()
        assertEquals("Enter a valid MAC (e.g. 00-11-22-33-44-55)", ShadowToast.getTextOfLatestToast())
        assertNull(AppSettings.prefs(app).getString(AppSettings.KEY_WOL_MAC, null))

        // First use of CapturedPackets, which installs its factory before the valid wake sends
        // anything.
        CapturedPackets.sent.clear()
        // Colons are accepted as separators and the MAC is stored as typed.
        main.type(R.id.macInput, "0A:1B:2C:3D:4E:5F")
        main.findViewById<android.view.View>(R.id.wakeButton).performClick()
        waitFor("the wake outcome") { main.text(R.id.statusText).startsWith("Wake packet sent") }
        assertEquals("0A:1B:2C:3D:4E:5F", AppSettings.prefs(app).getString(AppSettings.KEY_WOL_MAC, null))
        val mac = byteArrayOf(0x0A, 0x1B, 0x2C, 0x3D, 0x4E, 0x5F)
        // The magic packet: six 0xFF bytes, then the MAC sixteen times, 6 + 16 × 6 = 102 bytes.
        val magic = ByteArray(6) { -1 } + (1..16).flatMap { mac.toList() }
        // Two broadcast sends, to port 9 then port 7, with the same payload.
        assertEquals(listOf("255.255.255.255:9", "255.255.255.255:7"), CapturedPackets.sent.map { "${it.address.hostAddress}:${it.port}" })
        CapturedPackets.sent.forEach { assertEquals(magic.toList(), it.data.toList()) }
    }

    @Test fun leavingTheEntryScreenEndsTheSharedSession() {
        val server = StandInServer(PASSWORD).start()
        try {
            val controller = startMain()
            // The recorder is added after login, so it sees only the end of the session.
            val recorder = Recorder()
            controller.get().type(R.id.passwordInput, PASSWORD)
            controller.get().findViewById<android.view.View>(R.id.connectButton).performClick()
            waitFor("login") { controller.get().text(R.id.statusText) == "Connected" }
            SessionManager.client.addListener(recorder)
            // Destroying the entry screen ends the shared session with the reason "App closed".
            controller.destroy()
            waitFor("the session's end") { "disconnected: App closed" in recorder.events }
            SessionManager.client.removeListener(recorder)
        } finally {
            // This test starts its own server, so it stops it even when a wait fails.
            server.stop()
        }
    }

    /** Takes the place of the JVM's UDP sockets, so that no wake packet leaves this machine. */
    object CapturedPackets : DatagramSocketImplFactory {
        val sent = CopyOnWriteArrayList<DatagramPacket>()

        /**
         * The JVM accepts this factory only once and throws on a second call, so the object's
         * initializer installs it once per loaded class.
         */
        init { DatagramSocket.setDatagramSocketImplFactory(this) }

        override fun createDatagramSocketImpl() = object : DatagramSocketImpl() {
            override fun send(p: DatagramPacket) {
                // Copies just the packet's slice of its buffer, since the caller may reuse the
                // buffer after send returns.
                sent += DatagramPacket(p.data.copyOfRange(p.offset, p.offset + p.length), p.length, p.address, p.port)
            }
            // The other operations do nothing, so sockets can be created, bound and closed without
            // a network.
            override fun create() {}
            override fun bind(lport: Int, laddr: InetAddress?) {}
            override fun peek(i: InetAddress?) = 0
            override fun peekData(p: DatagramPacket?) = 0
            override fun receive(p: DatagramPacket?) {}
            @Deprecated("legacy") override fun setTTL(ttl: Byte) {}
            @Deprecated("legacy") override fun getTTL(): Byte = 0
            override fun setTimeToLive(ttl: Int) {}
            override fun getTimeToLive() = 0
            override fun join(inetaddr: InetAddress?) {}
            override fun leave(inetaddr: InetAddress?) {}
            override fun joinGroup(mcastaddr: SocketAddress?, netIf: NetworkInterface?) {}
            override fun leaveGroup(mcastaddr: SocketAddress?, netIf: NetworkInterface?) {}
            override fun close() {}
            override fun setOption(optID: Int, value: Any?) {}
            override fun getOption(optID: Int): Any? = null
        }
    }
}
