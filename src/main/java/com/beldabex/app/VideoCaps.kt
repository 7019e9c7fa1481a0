package com.beldabex.app

import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.util.Size

/** What the device asks of the PC's video and which decoder it picks. */
object VideoCaps {
    /** The largest frame to ask for; null (auto) sets no cap. */
    fun requestSize(videoMax: String): Size? = when (videoMax) {
        AppSettings.VIDEO_720 -> Size(1280, 720)
        AppSettings.VIDEO_1080 -> Size(1920, 1080)
        else -> null
    }

    /** Name of the first software-only H.264 decoder, or null when there is none. */
    fun preferSoftwareDecoder(codecInfos: Array<MediaCodecInfo>): String? = codecInfos.firstOrNull { info ->
        !info.isEncoder && info.isSoftwareOnly &&
            info.supportedTypes.any { it.equals(MediaFormat.MIMETYPE_VIDEO_AVC, ignoreCase = true) }
    }?.name
}
