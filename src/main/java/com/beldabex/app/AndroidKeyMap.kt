/*
 * Holds fixed lists of key button specs, each pairing a display label with a key name string,
 * grouped as modifiers, navigation and editing keys, function keys, and digits and letters.
 */
package com.beldabex.app

object AndroidKeyMap {
    /**
     * isModifier is true only for the four entries in modifiers; every other list keeps the
     * default false.
     */
    data class KeyButtonSpec(
        val label: String,
        val keyName: String,
        val isModifier: Boolean = false
    )

    val modifiers: List<KeyButtonSpec> = listOf(
        KeyButtonSpec("Ctrl", "CTRL_LEFT", isModifier = true),
        KeyButtonSpec("Alt", "ALT_LEFT", isModifier = true),
        KeyButtonSpec("Shift", "SHIFT_LEFT", isModifier = true),
        KeyButtonSpec("Win", "WIN_LEFT", isModifier = true)
    )

    /**
     * Arrow labels are symbols, but their keyName values are spelled-out names such as ARROWLEFT.
     */
    val specialKeys: List<KeyButtonSpec> = listOf(
        KeyButtonSpec("Esc", "ESCAPE"),
        KeyButtonSpec("Tab", "TAB"),
        KeyButtonSpec("Enter", "ENTER"),
        KeyButtonSpec("Bksp", "BACKSPACE"),
        KeyButtonSpec("Del", "DELETE"),
        KeyButtonSpec("Space", "SPACE"),
        KeyButtonSpec("Home", "HOME"),
        KeyButtonSpec("End", "END"),
        KeyButtonSpec("PgUp", "PAGEUP"),
        KeyButtonSpec("PgDn", "PAGEDOWN"),
        KeyButtonSpec("←", "ARROWLEFT"),
        KeyButtonSpec("↑", "ARROWUP"),
        KeyButtonSpec("↓", "ARROWDOWN"),
        KeyButtonSpec("→", "ARROWRIGHT")
    )

    /**
     * Builds F1 through F12 with matching label and keyName; for example, it = 5 gives
     * KeyButtonSpec("F5", "F5").
     */
    val functionKeys: List<KeyButtonSpec> = (1..12).map { KeyButtonSpec("F$it", "F$it") }

    /**
     * Each character becomes a spec whose label and keyName are that character, giving 36 entries:
     * ten digits, then 26 uppercase letters in keyboard-row order.
     */
    val letterKeys: List<KeyButtonSpec> =
        "1234567890QWERTYUIOPASDFGHJKLZXCVBNM".map { ch -> KeyButtonSpec(ch.toString(), ch.toString()) }
}
