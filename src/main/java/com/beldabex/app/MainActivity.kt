/*
 * Runs the connection screen. It fills the host, password and wake MAC fields from saved
 * preferences, saves them again when they are used, and hands connecting to the shared client in
 * SessionManager. The client's Listener callbacks update the status text and open the dashboard
 * after a good login. Wake, status check, restart and restart log calls each run in lifecycleScope
 * and write their result into the status or restart log text when they finish. The video quality,
 * keep-awake and software decoder controls write through AppSettings on every change.
 */
package com.beldabex.app

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.beldabex.app.databinding.ActivityMainBinding
import kotlinx.coroutines.launch
import org.json.JSONObject

class MainActivity : AppCompatActivity(), RemoteClient.Listener {
    private lateinit var binding: ActivityMainBinding
    /**
     * Lazy, so the preferences file named by AppSettings.PREFS is opened on first use, once the
     * activity has a context.
     */
    private val prefs: SharedPreferences by lazy { getSharedPreferences(AppSettings.PREFS, MODE_PRIVATE) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        AnalyticsLog.logAppOpen(this)

        // The getString default covers a missing key, and the elvis fallback covers a stored null.
        binding.ipInput.setText(prefs.getString(AppSettings.KEY_HOST, DEFAULT_HOST) ?: DEFAULT_HOST)
        binding.passwordInput.setText(prefs.getString(AppSettings.KEY_PASSWORD, "YOUR_SERVER_PASSWORD") ?: "")
        binding.macInput.setText(prefs.getString(AppSettings.KEY_WOL_MAC, DEFAULT_MAC) ?: DEFAULT_MAC)
        binding.versionText.text = AppVersion.label()
        bindSettingsControls()

        // Registered before any click can start a connection, so the callbacks for that attempt
        // reach this screen.
        SessionManager.client.addListener(this)
        binding.connectButton.setOnClickListener {
            val host = binding.ipInput.text.toString().trim()
            val password = binding.passwordInput.text.toString()
            if (host.isEmpty()) { Toast.makeText(this, "Enter server IP", Toast.LENGTH_SHORT).show(); return@setOnClickListener }
            // Host and password are saved before connecting, so they come back on the next launch
            // even if the attempt fails.
            prefs.edit().putString(AppSettings.KEY_HOST, host).putString(AppSettings.KEY_PASSWORD, password).apply()
            binding.statusText.text = "Connecting..."
            // Disabled to stop repeat connects. Only onDisconnected or onLoginResult enables it
            // again.
            binding.connectButton.isEnabled = false
            SessionManager.client.connect(host, 47929, password)
        }
        binding.wakeButton.setOnClickListener {
            val mac = binding.macInput.text.toString().trim()
            // A null from parseMac is the only validity check. The trimmed text, not the parsed
            // bytes, is what gets saved and passed to wake.
            if (WolSender.parseMac(mac) == null) {
                Toast.makeText(this, "Enter a valid MAC (e.g. 00-11-22-33-44-55)", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The host goes along with the MAC and may be empty, since this button does not
            // require it.
            val host = binding.ipInput.text.toString().trim()
            prefs.edit().putString(AppSettings.KEY_WOL_MAC, mac).apply()
            binding.statusText.text = "Sending wake packet..."
            lifecycleScope.launch {
                val ok = WolSender.wake(mac, host)
                // Runs after the suspend call returns. If the activity is destroyed first,
                // lifecycleScope cancels the coroutine and this line never runs.
                binding.statusText.text = if (ok) "Wake packet sent. Give the PC ~30-60s to boot, then Connect." else "Failed to send wake packet."
            }
        }
        binding.checkServerButton.setOnClickListener { checkServerRunning() }
        binding.restartServerButton.setOnClickListener { restartRemoteServer() }
        // Fills the restart log at start-up from the saved host, if there is one.
        refreshRestartLog()
    }

    private fun bindSettingsControls() {
        val values = resources.getStringArray(R.array.video_quality_values)
        binding.videoQualitySpinner.adapter = ArrayAdapter.createFromResource(this, R.array.video_quality_labels, android.R.layout.simple_spinner_dropdown_item)
        // indexOf gives -1 when the stored value is not in the array, and coerceAtLeast(0) then
        // selects the first entry.
        val index = values.indexOf(AppSettings.videoMax(this)).coerceAtLeast(0)
        binding.videoQualitySpinner.setSelection(index)
        binding.videoQualitySpinner.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: android.view.View?, position: Int, id: Long) {
                // Values and labels are matched by position, so both arrays must keep the same
                // length and order.
                AppSettings.setVideoMax(this@MainActivity, values[position])
            }
            override fun onNothingSelected(parent: android.widget.AdapterView<*>?) {}
        }
        binding.keepAwakeCheck.isChecked = AppSettings.keepAwake(this)
        binding.keepAwakeCheck.setOnCheckedChangeListener { _, checked -> AppSettings.setKeepAwake(this, checked) }
        binding.softwareDecoderCheck.isChecked = AppSettings.preferSoftwareDecoder(this)
        binding.softwareDecoderCheck.setOnCheckedChangeListener { _, checked -> AppSettings.setPreferSoftwareDecoder(this, checked) }
    }

    /**
     * Lets the status and restart actions save the fields the same way Connect does.
     */
    private fun persistConnectionFields() {
        prefs.edit()
            .putString(AppSettings.KEY_HOST, binding.ipInput.text.toString().trim())
            .putString(AppSettings.KEY_PASSWORD, binding.passwordInput.text.toString())
            .apply()
    }

    private fun checkServerRunning() {
        val host = binding.ipInput.text.toString().trim()
        if (host.isEmpty()) {
            Toast.makeText(this, "Enter server IP", Toast.LENGTH_SHORT).show()
            return
        }
        persistConnectionFields()
        binding.checkServerButton.isEnabled = false
        binding.restartLogText.text = "Checking processes..."
        lifecycleScope.launch {
            // The password is read from the field again. Just after persistConnectionFields it
            // matches the saved one.
            val result = RestartRemoteClient.status(host, binding.passwordInput.text.toString())
            showRestartOutcome(result)
            // Enabled again only after the outcome is shown, so only one check runs at a time.
            binding.checkServerButton.isEnabled = true
        }
    }

    private fun restartRemoteServer() {
        val host = binding.ipInput.text.toString().trim()
        if (host.isEmpty()) {
            Toast.makeText(this, "Enter server IP", Toast.LENGTH_SHORT).show()
            return
        }
        persistConnectionFields()
        AlertDialog.Builder(this)
            .setTitle("Restart remote server?")
            .setMessage("This stops and starts the newest Remote Access server package. The current session will drop for a few seconds.")
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Restart") { _, _ ->
                binding.restartServerButton.isEnabled = false
                binding.restartLogText.text = "Restarting remote server package..."
                binding.statusText.text = "Restart requested..."
                lifecycleScope.launch {
                    val result = RestartRemoteClient.restart(
                        host,
                        binding.passwordInput.text.toString()
                    )
                    showRestartOutcome(result)
                    // Unlike a status check, a restart also puts its message on the main status
                    // line.
                    binding.statusText.text = result.message
                    binding.restartServerButton.isEnabled = true
                }
            }
            .show()
    }

    private fun refreshRestartLog() {
        val host = binding.ipInput.text.toString().trim()
        if (host.isEmpty()) return
        lifecycleScope.launch {
            val result = RestartRemoteClient.log(host, binding.passwordInput.text.toString())
            // A null lastRestart keeps the current text, so start-up never shows "never" for a
            // failed lookup.
            if (result.lastRestart != null) {
                binding.restartLogText.text = formatRestartLog(result)
            }
        }
    }

    private fun showRestartOutcome(result: RestartRemoteClient.Outcome) {
        binding.restartLogText.text = formatRestartLog(result)
        Toast.makeText(this, result.message, Toast.LENGTH_LONG).show()
    }

    private fun formatRestartLog(result: RestartRemoteClient.Outcome): String {
        // Example: lastRestart null, a blank log and the message "OK" give "Last restart: never"
        // followed by "OK" on the next line.
        val last = result.lastRestart ?: "never"
        val body = result.log.ifBlank { result.message }
        return "Last restart: $last\n$body"
    }

    /**
     * The listener is removed before disconnect, so any callback that disconnect raises no longer
     * reaches this activity once it is being destroyed. A configuration change keeps the session,
     * which the recreated screen listens to again.
     */
    override fun onDestroy() { SessionManager.client.removeListener(this); if (!isChangingConfigurations) SessionManager.client.disconnect("App closed"); super.onDestroy() }

    /**
     * Only updates text. The button stays disabled until a login result or disconnect arrives.
     */
    override fun onConnected() { runOnUiThread { binding.statusText.text = "Connected. Logging in..." } }
    override fun onDisconnected(reason: String) { runOnUiThread { binding.statusText.text = reason; binding.connectButton.isEnabled = true } }
    override fun onLoginResult(ok: Boolean, error: String?) {
        // Logged outside runOnUiThread, on whichever thread delivered the callback.
        AnalyticsLog.logLoginResult(this, ok)
        runOnUiThread {
        if (ok) {
            // The button and status are reset after the dashboard starts, so this screen is ready
            // if the user comes back.
            startActivity(Intent(this, DashboardActivity::class.java))
            binding.connectButton.isEnabled = true
            binding.statusText.text = "Connected"
        } else {
            binding.connectButton.isEnabled = true
            binding.statusText.text = error ?: "Login failed"
            Toast.makeText(this, error ?: "Login failed", Toast.LENGTH_LONG).show()
        }
        }
    }
    /**
     * This screen does not use messages. The empty body only satisfies the Listener interface.
     */
    override fun onMessage(type: String, json: JSONObject) {}
    override fun onError(message: String) { runOnUiThread { Toast.makeText(this, message, Toast.LENGTH_SHORT).show() } }

    /**
     * Form values used when nothing has been saved yet.
     */
    companion object { private const val DEFAULT_HOST = "203.0.113.10"; private const val DEFAULT_MAC = "00-11-22-33-44-55" }
}
