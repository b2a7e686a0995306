package com.example.vpnservice.ui.theme

// No wallpaper colours here: Palette.available omits Wallpaper, so a
// persisted Wallpaper matches none of the available palettes and
// ThemeSettings.init falls back to the default.
val wallpaperColorsSupported: Boolean = false
