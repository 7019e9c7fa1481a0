/*
 * Decodes a stream of Annex B H.264 frames with MediaCodec and renders them straight to a Surface.
 * start stores the target surface and size, then runs configure, which falls back from the default
 * decoder to a software one and then to one seeded with cached SPS/PPS. feed must follow a
 * successful start: each call scans the data for parameter sets, queues it with a synthetic
 * timestamp and drains any ready output to the surface. When feeding throws, recover rebuilds a
 * software decoder from the SPS/PPS cached by earlier feeds, and stop releases the codec and
 * blocks feed until the next start.
 */
package com.beldabex.app

import android.media.MediaCodec
import android.media.MediaCodecList
import android.media.MediaFormat
import android.util.Log
import android.view.Surface
import java.io.IOException
import java.nio.ByteBuffer

/**
 * H.264 decoder that renders frames directly onto a Surface for low-latency
 * live viewing. Falls back to a software decoder when configuration fails.
 */
class VideoDecoder {

    /**
     * Counts output buffers released with rendering since the last start; feed reports success as
     * this being above zero, so once one frame renders, later feed results stay true.
     */
    var renderedFrames: Long = 0L
        private set
    var lastError: String? = null
        private set

    private var codec: MediaCodec? = null
    private var surface: Surface? = null
    private var width: Int = 0
    private var height: Int = 0
    /**
     * Presentation time for the next non-config buffer; start resets it to zero.
     */
    private var ptsUs: Long = 0
    /**
     * Last SPS and PPS NAL units seen by feed, start code included; they persist across start and
     * stop so a later reconfigure can pass them as csd-0 and csd-1.
     */
    private var sps: ByteArray? = null
    private var pps: ByteArray? = null
    /**
     * Set only after codec.start succeeds and cleared by stop, so feed rejects input while the
     * decoder is torn down or failed.
     */
    @Volatile
    private var configured: Boolean = false

    /**
     * Configure (or reconfigure) the decoder.
     * [preferSoftware] selects a software decoder first.
     */
    fun start(
        surface: Surface,
        width: Int,
        height: Int,
        preferSoftware: Boolean = false,
    ): Boolean {
        // Releases any previous codec first, so calling start again just reconfigures; the cached
        // SPS/PPS are kept.
        stop()
        this.surface = surface
        this.width = width
        this.height = height
        this.ptsUs = 0
        this.renderedFrames = 0
        this.lastError = null

        return configure(surface, width, height, preferSoftware, withCsd = false)
    }

    /**
     * Feed one encoded frame (Annex B). Returns true once a frame has reached the surface.
     */
    fun feed(data: ByteArray): Boolean {
        val c = codec ?: return false
        if (!configured) return false

        return try {
            // Caches parameter sets before decoding so that, if this call throws, recover already
            // has them.
            extractParameterSets(data)
            // Frees output buffers first, which can make an input buffer available.
            drainOutput(c)

            var inputIndex = c.dequeueInputBuffer(DEQUEUE_TIMEOUT_US)
            var attempts = 0
            // Retries up to five more times, draining between tries, so one feed waits at most six
            // 10 ms timeouts, 60 ms, before dropping this frame.
            while (inputIndex < 0 && attempts < 5) {
                drainOutput(c)
                inputIndex = c.dequeueInputBuffer(DEQUEUE_TIMEOUT_US)
                attempts++
            }
            if (inputIndex < 0) {
                // The frame is dropped; the result still reports whether anything rendered
                // earlier.
                return renderedFrames > 0
            }
            val inputBuffer = c.getInputBuffer(inputIndex) ?: return false
            if (inputBuffer.remaining() < data.size) {
                Log.w(TAG, "Decoder input too small (${inputBuffer.remaining()} < ${data.size}), skipping")
                // Queues an empty buffer to hand the dequeued index back to the codec instead of
                // keeping it.
                c.queueInputBuffer(inputIndex, 0, 0, 0, 0)
                return renderedFrames > 0
            }
            inputBuffer.clear()
            inputBuffer.put(data)

            // A buffer holding only SPS/PPS goes in as codec config with time zero and does not
            // advance the timeline.
            val isParamSet = isParameterSetOnly(data)
            val flags = if (isParamSet) MediaCodec.BUFFER_FLAG_CODEC_CONFIG else 0
            // Frames get 0, 33333, 66666 µs and so on, whatever their real arrival times.
            val sampleTimeUs = if (flags == 0) {
                val t = ptsUs
                ptsUs += 33_333 // ~30 fps synthetic timeline
                t
            } else 0L

            c.queueInputBuffer(inputIndex, 0, data.size, sampleTimeUs, flags)
            drainOutput(c)
            renderedFrames > 0
        } catch (ex: Exception) {
            Log.w(TAG, "Decoder feed failed", ex)
            lastError = ex.message
            // Any failure here, codec errors included, triggers a software reconfigure; the frame
            // is lost.
            recover()
            renderedFrames > 0
        }
    }

    /**
     * Reconfigures on the same surface and size, forcing software, and adds csd only when both SPS
     * and PPS are cached; it does nothing before a start with a positive size.
     */
    private fun recover() {
        val s = surface ?: return
        if (width <= 0 || height <= 0) return
        Log.w(TAG, "Reconfiguring decoder (software=${sps != null}, csd=${sps != null && pps != null})")
        configure(s, width, height, preferSoftware = true, withCsd = sps != null && pps != null)
    }

    private fun configure(
        surface: Surface,
        width: Int,
        height: Int,
        preferSoftware: Boolean,
        withCsd: Boolean,
    ): Boolean {
        try {
            // Failures of stop or release on the old codec are swallowed so reconfiguration can go
            // on.
            codec?.runCatching { stop() }
            codec?.runCatching { release() }
            codec = null

            val format = MediaFormat.createVideoFormat(
                MediaFormat.MIMETYPE_VIDEO_AVC,
                width, height,
            )
            // Requests 4 MiB input buffers; feed still checks the real remaining capacity and
            // skips frames that do not fit.
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 4 * 1024 * 1024)
            if (withCsd) {
                sps?.let { format.setByteBuffer("csd-0", ByteBuffer.wrap(it)) }
                pps?.let { format.setByteBuffer("csd-1", ByteBuffer.wrap(it)) }
            }

            val c = createCodec(preferSoftware)
            codec = c
            // Tries low latency first and, if configure throws, configures the same codec again
            // with it off; a second failure falls to the outer catch.
            try {
                format.setInteger(MediaFormat.KEY_LOW_LATENCY, 1)
                c.configure(format, surface, null, 0)
            } catch (ex: Exception) {
                Log.w(TAG, "Low-latency configure failed, retrying without it", ex)
                format.setInteger(MediaFormat.KEY_LOW_LATENCY, 0)
                c.configure(format, surface, null, 0)
            }

            // A scaling mode failure is only logged and does not fail the start.
            try {
                c.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT)
            } catch (ex: Exception) {
                Log.w(TAG, "setVideoScalingMode failed", ex)
            }

            c.start()
            configured = true
            lastError = null
            Log.i(TAG, "Decoder started ${width}x${height} software=$preferSoftware csd=$withCsd name=${c.name}")
            return true
        } catch (ex: Exception) {
            Log.e(TAG, "Decoder start failed software=$preferSoftware csd=$withCsd", ex)
            lastError = ex.message ?: "Decoder start failed"
            // Releases the codec that failed, if one was created.
            stop()
            // Fallback order is default decoder without csd, then software without csd, then
            // software with csd when both SPS and PPS are known; each step is a recursive call, so
            // a hardware start makes at most three attempts.
            if (!preferSoftware) {
                return configure(surface, width, height, preferSoftware = true, withCsd = withCsd)
            }
            if (!withCsd && sps != null && pps != null) {
                return configure(surface, width, height, preferSoftware = true, withCsd = true)
            }
            return false
        }
    }

    @Throws(IOException::class)
    private fun createCodec(preferSoftware: Boolean): MediaCodec {
        // Asks VideoCaps for a software decoder name among the regular codecs; with none returned,
        // the default AVC decoder is created as for a hardware start.
        if (preferSoftware) {
            val list = MediaCodecList(MediaCodecList.REGULAR_CODECS)
            val swName = VideoCaps.preferSoftwareDecoder(list.codecInfos)
            if (swName != null) {
                return MediaCodec.createByCodecName(swName)
            }
        }
        return MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
    }

    /**
     * Polls with zero timeout and releases every ready buffer; any negative index, including
     * format or buffer change notices, ends the loop.
     */
    private fun drainOutput(c: MediaCodec) {
        val bufferInfo = MediaCodec.BufferInfo()
        while (true) {
            val outputIndex = c.dequeueOutputBuffer(bufferInfo, 0)
            when {
                outputIndex >= 0 -> {
                    // Empty buffers are released without rendering and are not counted.
                    val render = bufferInfo.size > 0
                    c.releaseOutputBuffer(outputIndex, render)
                    if (render) renderedFrames++
                }
                else -> return
            }
        }
    }

    /**
     * Walks start codes and, for each NAL, copies from its start code up to the next start code or
     * the end of data.
     */
    private fun extractParameterSets(data: ByteArray) {
        var offset = 0
        while (offset + 4 < data.size) {
            val scLen = startCodeLength(data, offset)
            if (scLen == 0) {
                offset++
                continue
            }
            val nalStart = offset + scLen
            var end = nalStart
            while (end < data.size && startCodeLength(data, end) == 0) end++
            if (nalStart < data.size) {
                // The low five bits of the NAL header give the type: 0x67 yields 7 (SPS), 0x68
                // yields 8 (PPS).
                val nalType = (data[nalStart].toInt() and 0x1F)
                val chunk = data.copyOfRange(offset, if (end > nalStart) end else data.size)
                when (nalType) {
                    7 -> sps = chunk
                    8 -> pps = chunk
                }
            }
            // Jumps to the next start code; when none follows, scanning ends.
            offset = if (end > nalStart) end else data.size
        }
    }

    /**
     * True only when the data has an SPS or PPS and no slice NAL (type 1 or 5); SPS plus PPS
     * counts as config, while SPS, PPS and an IDR slice does not.
     */
    private fun isParameterSetOnly(data: ByteArray): Boolean {
        var hasParam = false
        var hasSlice = false
        var offset = 0
        while (offset + 4 < data.size) {
            val scLen = startCodeLength(data, offset)
            if (scLen == 0) {
                offset++
                continue
            }
            val nalType = data[offset + scLen].toInt() and 0x1F
            when (nalType) {
                7, 8 -> hasParam = true
                1, 5 -> hasSlice = true
            }
            // Steps just past the NAL header byte rather than to the next start code; the bytes in
            // between are scanned one at a time.
            offset += scLen + 1
        }
        return hasParam && !hasSlice
    }

    /**
     * Returns 3 for 00 00 01, 4 for 00 00 00 01, and 0 otherwise or when the pattern would run
     * past the end.
     */
    private fun startCodeLength(data: ByteArray, index: Int): Int {
        if (index + 2 >= data.size || data[index] != 0.toByte() || data[index + 1] != 0.toByte()) return 0
        return when {
            data[index + 2] == 1.toByte() -> 3
            index + 3 < data.size && data[index + 2] == 0.toByte() && data[index + 3] == 1.toByte() -> 4
            else -> 0
        }
    }

    /**
     * Works when no codec exists; stop and release failures are logged and the codec reference is
     * dropped anyway.
     */
    fun stop() {
        configured = false
        codec?.runCatching { stop() }?.onFailure { Log.w(TAG, "Decoder stop failed", it) }
        codec?.runCatching { release() }?.onFailure { Log.w(TAG, "Decoder release failed", it) }
        codec = null
    }

    companion object {
        private const val TAG = "VideoDecoder"
        private const val DEQUEUE_TIMEOUT_US = 10_000L
    }
}
