package com.example.vpnservice.ui.theme

/**
 * A user-selectable palette. Most entries are a fixed ARGB seed that
 * Material Kolor expands into a full scheme; [Wallpaper] has no seed (null
 * here) and is only offered where [wallpaperSupported] is true.
 *
 * Both the [available] palette list and the [default] follow
 * [wallpaperSupported].
 */
enum class Palette(val seedArgb: Int?) {
    /** Follow the device's wallpaper colours; has no fixed seed. */
    Wallpaper(null),
    /**
     * These literals exceed Int.MAX_VALUE, so Kotlin types them as Long; toInt() keeps the low 32
     * bits, giving a negative Int with the same ARGB bits.
     */
    Teal(0xFF00897B.toInt()),
    Blue(0xFF1E63D6.toInt()),
    Violet(0xFF6750A4.toInt()),
    Green(0xFF2E7D32.toInt()),
    Orange(0xFFE8710A.toInt()),
    Pink(0xFFD81B60.toInt());

    /**
     * These getters re-read wallpaperSupported on every access instead of caching a result.
     */
    companion object {
        /** Whether [Wallpaper] can be offered on this platform. */
        val wallpaperSupported: Boolean
            get() = wallpaperColorsSupported

        /** Palettes the UI should offer as a choice, in display order. */
        val available: List<Palette>
            get() = Palette.entries.filter { it != Wallpaper || wallpaperSupported }

        /** The palette used when the user hasn't chosen one yet. */
        val default: Palette
            get() = if (wallpaperSupported) Wallpaper else Teal
    }
}
