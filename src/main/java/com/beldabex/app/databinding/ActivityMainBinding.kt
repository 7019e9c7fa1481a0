/*
 * Looks up each of the entry screen's views once, when the binding is built, so callers use typed
 * fields instead of repeated lookups.
 */
package com.beldabex.app.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.beldabex.app.R

/** Hand-written view binding for res/layout/activity_main.xml (Gradle would generate it). */
class ActivityMainBinding private constructor(val root: View) {
    val ipInput: EditText = root.findViewById(R.id.ipInput)
    val passwordInput: EditText = root.findViewById(R.id.passwordInput)
    val macInput: EditText = root.findViewById(R.id.macInput)
    val versionText: TextView = root.findViewById(R.id.versionText)
    val connectButton: Button = root.findViewById(R.id.connectButton)
    val wakeButton: Button = root.findViewById(R.id.wakeButton)
    val checkServerButton: Button = root.findViewById(R.id.checkServerButton)
    val restartServerButton: Button = root.findViewById(R.id.restartServerButton)
    val statusText: TextView = root.findViewById(R.id.statusText)
    val restartLogText: TextView = root.findViewById(R.id.restartLogText)
    val videoQualitySpinner: Spinner = root.findViewById(R.id.videoQualitySpinner)
    val keepAwakeCheck: CheckBox = root.findViewById(R.id.keepAwakeCheck)
    val softwareDecoderCheck: CheckBox = root.findViewById(R.id.softwareDecoderCheck)

    companion object {
        // Inflates without a parent and without attaching, so the caller attaches root itself, for
        // example with setContentView, and the root's XML layout parameters are not applied by
        // this call.
        fun inflate(inflater: LayoutInflater) = ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false))
    }
}
