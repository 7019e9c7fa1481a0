package com.beldabex.app

import android.content.Context

object AppVersion {

    fun displayName(): String = "1.3.9"

    fun buildDate(): String = "2026-08-16"

    /** Multi-line label for UI (includes date when known). */
    fun label(): String {
        val d = buildDate()
        // An empty build date drops the parentheses, giving just the version, e.g. "v1.3.9".
        val ver = if (d.isNotEmpty()) "v${displayName()} ($d)" else "v${displayName()}"
        return ver + "\nCopyright © 2026 Example Author. All rights reserved."
    }

    /**
     * Trimmed contents of assets/version.txt, or [label] if it cannot be read.
     */
    fun readAssetSummary(context: Context): String =
        try {
            // The reader is closed even if reading fails; any failure falls back to label().
            context.assets.open("version.txt").bufferedReader().use { it.readText().trim() }
        } catch (_: Exception) {
            label()
        }
}
