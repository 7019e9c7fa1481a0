/*
 * Wraps one private SharedPreferences file with typed getters and setters that fall back to fixed
 * defaults. The video size is normalised to one of three constants on both read and write, and
 * requestSize passes that value to VideoCaps. Setters call apply, so the disk write happens in the
 * background while reads see the new value at once.
 */
package com.beldabex.app

import android.content.Context
import android.content.SharedPreferences

object AppSettings {
    const val PREFS = "remote_access"
    const val KEY_VIDEO_MAX = "video_max"
    const val KEY_KEEP_AWAKE = "keep_awake"
    const val KEY_SOFTWARE_DECODER = "software_decoder"
    const val KEY_STICKY_MODS = "sticky_modifiers"
    const val KEY_HOST = "host"
    const val KEY_PASSWORD = "password"
    const val KEY_WOL_MAC = "wol_mac"

    const val VIDEO_AUTO = "auto"
    const val VIDEO_720 = "720"
    const val VIDEO_1080 = "1080"

    /**
     * Goes through applicationContext, so any Context passed in reaches the same preferences file.
     */
    fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun videoMax(context: Context): String {
        val v = prefs(context).getString(KEY_VIDEO_MAX, VIDEO_AUTO) ?: VIDEO_AUTO
        // Any other stored string, for example "480", reads back as VIDEO_AUTO.
        return when (v) {
            VIDEO_720, VIDEO_1080, VIDEO_AUTO -> v
            else -> VIDEO_AUTO
        }
    }

    fun setVideoMax(context: Context, value: String) {
        val v = if (value == VIDEO_720 || value == VIDEO_1080) value else VIDEO_AUTO
        prefs(context).edit().putString(KEY_VIDEO_MAX, v).apply()
    }

    /**
     * Defaults to true when never set, as stickyModifiers does; preferSoftwareDecoder defaults to
     * false.
     */
    fun keepAwake(context: Context): Boolean =
        prefs(context).getBoolean(KEY_KEEP_AWAKE, true)

    fun setKeepAwake(context: Context, value: Boolean) {
        prefs(context).edit().putBoolean(KEY_KEEP_AWAKE, value).apply()
    }

    fun requestSize(context: Context) = VideoCaps.requestSize(videoMax(context))

    fun preferSoftwareDecoder(context: Context): Boolean =
        prefs(context).getBoolean(KEY_SOFTWARE_DECODER, false)

    fun setPreferSoftwareDecoder(context: Context, value: Boolean) {
        prefs(context).edit().putBoolean(KEY_SOFTWARE_DECODER, value).apply()
    }

    fun stickyModifiers(context: Context): Boolean =
        prefs(context).getBoolean(KEY_STICKY_MODS, true)

    fun setStickyModifiers(context: Context, value: Boolean) {
        prefs(context).edit().putBoolean(KEY_STICKY_MODS, value).apply()
    }
}
