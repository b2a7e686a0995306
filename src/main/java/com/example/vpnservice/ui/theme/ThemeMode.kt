package com.example.vpnservice.ui.theme

/** How the app chooses between light and dark colours. */
enum class ThemeMode { System, Light, Dark }
