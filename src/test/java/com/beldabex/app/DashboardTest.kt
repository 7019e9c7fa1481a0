/*
 * Drives the session screen under Robolectric. MainActivity logs in to a StandInServer, the
 * dashboard it starts is given a surface by hand, and the tests check what the server receives and
 * what VideoDecoder logs. Shadow codecs copy each input buffer to the output, and a software-only
 * H.264 decoder is listed so the software preference has one to pick. The last test uses
 * RecordingMediaCodec to see the queued buffers.
 */
package com.beldabex.app

import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaCrypto
import android.media.MediaFormat
import android.media.MediaFormat.MIMETYPE_VIDEO_AVC
import android.util.Size
import android.view.Surface
import android.view.SurfaceView
import android.view.View
import android.view.WindowManager
import android.widget.Button
import com.beldabex.standin.StandInServer
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodec.CodecConfig
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowSurfaceView

/**
 * Registered both as a decoder name and in the codec list as software-only H.264, so VideoCaps can
 * find it and the codec can be created by that name.
 */
private const val SOFTWARE = "sw.avc.decoder"

/**
 * Builds a codec description with one media type and empty profile and color lists; VideoCaps
 * reads only the name, the types and the two flags.
 */
private fun codecInfo(name: String, mime: String, software: Boolean, encoder: Boolean = false) = MediaCodecInfoBuilder.newBuilder()
    .setName(name).setIsSoftwareOnly(software).setIsEncoder(encoder)
    .setCapabilities(CodecCapabilitiesBuilder.newBuilder().setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, mime) })
        .setIsEncoder(encoder).setProfileLevels(arrayOf()).setColorFormats(intArrayOf()).build())
    .build()

@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val server = StandInServer(PASSWORD).start()
    private lateinit var main: MainActivity

    /** The device's decoders: a default H.264 one and a software-only one that the codec list names. */
    @Before fun registerDecoders() {
        // Decoders registered by media type and by name, each with 1024-byte buffers, copying
        // input to output.
        ShadowMediaCodec.addDecoder(MIMETYPE_VIDEO_AVC, CodecConfig(1024, 1024) { input, output -> output.put(input) })
        ShadowMediaCodec.addDecoder(SOFTWARE, CodecConfig(1024, 1024) { input, output -> output.put(input) })
        ShadowMediaCodecList.addCodec(codecInfo(SOFTWARE, MIMETYPE_VIDEO_AVC, software = true))
    }

    @After fun tearDown() {
        destroyStarted()
        server.stop()
    }

    /** Logs in through MainActivity, opens the dashboard it starts and gives it a surface, as a device does. */
    private fun openDashboard(): ActivityController<DashboardActivity> {
        main = startMain().get()
        main.type(R.id.passwordInput, PASSWORD)
        main.findViewById<View>(R.id.connectButton).performClick()
        waitFor("login") { main.text(R.id.statusText) == "Connected" }
        // Built from the intent MainActivity started after the login; setup takes it through
        // create, start and resume.
        val controller = Robolectric.buildActivity(DashboardActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        val surface = Surface(SurfaceTexture(0))
        val holder = object : ShadowSurfaceView.FakeSurfaceHolder() { override fun getSurface() = surface }
        // Calling surfaceCreated on every registered callback is what makes DashboardActivity send
        // video_start.
        shadowOf(controller.get().findViewById<SurfaceView>(R.id.screenView)).fakeSurfaceHolder.callbacks.forEach { it.surfaceCreated(holder) }
        return controller
    }

    // findViewsWithText matches any text containing the label, ignoring case, so "C" also finds
    // "Ctrl"; the exact comparison picks the right button.
    private fun DashboardActivity.key(label: String) = ArrayList<View>()
        .also { window.decorView.findViewsWithText(it, label, View.FIND_VIEWS_WITH_TEXT) }
        .first { (it as Button).text == label }

    // The infix and binds tighter than !=, so this tests the masked flag.
    private fun DashboardActivity.keepsScreenOn() = window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0

    // Matches the start of VideoDecoder's log line, so a caller checks as many of its fields as it
    // needs.
    private fun decoderStarted(start: String) = ShadowLog.getLogsForTag("VideoDecoder").any { it.msg.startsWith("Decoder started $start") }

    @Test fun dashboardShowsThePcScreenAndSendsKeysWithLatchedModifiers() {
        AppSettings.setVideoMax(app, AppSettings.VIDEO_720)
        val controller = openDashboard()
        val dashboard = controller.get()
        waitFor("frames") { dashboard.decoder.renderedFrames > 3 }
        // The 720p setting reaches the server as maxWidth 1280 and maxHeight 720 in the first
        // video_start.
        assertEquals(1280, server.videoStarts[0].getInt("maxWidth"))
        assertEquals(720, server.videoStarts[0].getInt("maxHeight"))
        assertTrue(decoderStarted("1280x720 software=false"))
        assertTrue(dashboard.keepsScreenOn())

        val ctrl = dashboard.key("Ctrl")
        // Tapping Ctrl latches it; C then carries it as a modifier and the latch is released.
        ctrl.performClick()
        assertTrue(ctrl.isActivated)
        dashboard.key("C").performClick()
        waitFor("the key") { server.keys.isNotEmpty() }
        assertEquals("""{"type":"key","key":"C","modifiers":["CTRL_LEFT"]}""", server.keys[0].toString())
        assertFalse(ctrl.isActivated)

        // recreate keeps the session because that destroy is a configuration change, so the new
        // screen's key still reaches the server.
        controller.recreate().get().key("C").performClick()
        waitFor("the key after a recreate") { server.keys.size == 2 }
        // A real destroy ends the session with "Session ended", which MainActivity's status line
        // then shows.
        controller.pause().stop().destroy()
        waitFor("the session's end") { main.text(R.id.statusText) == "Session ended" }
    }

    @Test fun dashboardFollowsTheOtherSettingsAndClosesWhenTheSessionDrops() {
        AppSettings.setPreferSoftwareDecoder(app, true)
        AppSettings.setKeepAwake(app, false)
        AppSettings.setStickyModifiers(app, false)
        val dashboard = openDashboard().get()
        waitFor("frames") { dashboard.decoder.renderedFrames > 0 }
        // With no size setting, video_start carries neither field, and the decoder log names the
        // software decoder from the codec list.
        assertFalse(server.videoStarts[0].has("maxWidth") || server.videoStarts[0].has("maxHeight"))
        assertTrue(decoderStarted("1920x1080 software=true csd=false name=$SOFTWARE"))
        assertFalse(dashboard.keepsScreenOn())

        val ctrl = dashboard.key("Ctrl")
        ctrl.performClick()
        // Sticky modifiers off: Ctrl is not latched but sent at once as key CTRL_LEFT with no
        // modifiers.
        assertFalse(ctrl.isActivated)
        waitFor("the key") { server.keys.isNotEmpty() }
        assertEquals("""{"type":"key","key":"CTRL_LEFT","modifiers":[]}""", server.keys[0].toString())

        // Dropping the session from the server side reaches onDisconnected, which finishes the
        // dashboard.
        server.dropSessions()
        waitFor("the dashboard to close") { dashboard.isFinishing }
    }

    @Test fun videoCapsCapsTheSizeAndPicksTheFirstSoftwareAvcDecoder() {
        assertEquals(Size(1280, 720), VideoCaps.requestSize(AppSettings.VIDEO_720))
        assertEquals(Size(1920, 1080), VideoCaps.requestSize(AppSettings.VIDEO_1080))
        assertNull(VideoCaps.requestSize(AppSettings.VIDEO_AUTO))
        // Each of these fails one test: hardware, encoder, or not H.264.
        val others = arrayOf(
            codecInfo("hardware", MIMETYPE_VIDEO_AVC, software = false),
            codecInfo("encoder", MIMETYPE_VIDEO_AVC, software = true, encoder = true),
            codecInfo("hevc", MediaFormat.MIMETYPE_VIDEO_HEVC, software = true),
        )
        assertNull(VideoCaps.preferSoftwareDecoder(others))
        val twoSoftware = others + codecInfo("first", MIMETYPE_VIDEO_AVC, true) + codecInfo("second", MIMETYPE_VIDEO_AVC, true)
        assertEquals("first", VideoCaps.preferSoftwareDecoder(twoSoftware))
    }

    @Test @Config(shadows = [RecordingMediaCodec::class])
    fun decoderFlagsParameterSetsAndFallsBackToSoftwareWithThem() {
        val formats = CopyOnWriteArrayList<MediaFormat>()
        var failNext = false
        fun codec(software: Boolean) = CodecConfig(1024, 1024, object : CodecConfig.Codec {
            override fun process(input: ByteBuffer, output: ByteBuffer) {
                // Reads failNext and clears it in one step, so setting it fails only the next
                // decode.
                check(!failNext.also { failNext = false }) { "decode error" }
                output.put(input)
            }
            override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
                check(software) { "no hardware decoder" }
                formats += format
            }
        })
        ShadowMediaCodec.addDecoder(MIMETYPE_VIDEO_AVC, codec(software = false))
        ShadowMediaCodec.addDecoder(SOFTWARE, codec(software = true))
        val sps = byteArrayOf(0, 0, 0, 1, 0x67, 0x42, 0x80.toByte(), 0x1f)
        val pps = byteArrayOf(0, 0, 1, 0x68, 0xce.toByte(), 0x38, 0x80.toByte())
        val slice = byteArrayOf(0, 0, 0, 1, 0x65, 0x11, 0x22, 0x33)
        val decoder = VideoDecoder()
        RecordingMediaCodec.queued.clear()
        RecordingMediaCodec.released = 0

        // The hardware decoder fails to configure, so start falls back to the software one and
        // releases the failed codec, which RecordingMediaCodec counts.
        assertTrue(decoder.start(Surface(SurfaceTexture(0)), 640, 480))
        assertTrue(decoderStarted("640x480 software=true csd=false name=$SOFTWARE"))
        assertEquals("the hardware decoder that failed is released", 1, RecordingMediaCodec.released)
        decoder.feed(sps + pps)
        decoder.feed(slice)
        decoder.feed(sps + slice)
        // The sps + pps buffer is queued with the codec-config flag and the next two as frames at
        // 0 and 33,333 microseconds, so sps in front of a frame does not make it config.
        assertEquals(listOf(MediaCodec.BUFFER_FLAG_CODEC_CONFIG to 0L, 0 to 0L, 0 to 33_333L), RecordingMediaCodec.queued)

        failNext = true
        decoder.feed(slice)
        // After the decode error the decoder is configured again, and the test expects the
        // parameter sets seen earlier as csd-0 and csd-1.
        assertEquals(ByteBuffer.wrap(sps), formats.last().getByteBuffer("csd-0"))
        assertEquals(ByteBuffer.wrap(pps), formats.last().getByteBuffer("csd-1"))
        decoder.stop()
    }
}

/** Records the flags and presentation time of every buffer queued to a decoder, and counts released decoders. */
@Implements(MediaCodec::class)
class RecordingMediaCodec : ShadowMediaCodec() {
    /**
     * Records flags and time before delegating, so the buffer is still processed.
     */
    @Implementation
    override fun native_queueInputBuffer(index: Int, offset: Int, size: Int, presentationTimeUs: Long, flags: Int) {
        queued += flags to presentationTimeUs
        super.native_queueInputBuffer(index, offset, size, presentationTimeUs, flags)
    }

    @Implementation
    protected fun native_release() { released++ }

    companion object {
        /**
         * Shared by all shadow instances, so the test resets both before use.
         */
        val queued = CopyOnWriteArrayList<Pair<Int, Long>>()
        var released = 0
    }
}
