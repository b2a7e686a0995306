/*
 * Turns a seed ARGB colour and a light/dark flag into a full set of Material 3 role colours, with
 * results memoised per seed and brightness. paletteThemeColors maps a Palette to a seed, using
 * Teal's seed when the palette has none. It passes that seed to seedThemeColors, which returns a
 * cached ThemeColors or calls build on a miss. build creates one tonal-spot scheme and reads every
 * role from it through the shared dynamicColors instance, and the file-level cache is shared by
 * all callers.
 */
package com.example.vpnservice.ui.theme

import com.materialkolor.dynamiccolor.ColorSpec
import com.materialkolor.dynamiccolor.DynamicColor
import com.materialkolor.dynamiccolor.MaterialDynamicColors
import com.materialkolor.hct.Hct
import com.materialkolor.palettes.TonalPalette
import com.materialkolor.scheme.DynamicScheme
import com.materialkolor.scheme.SchemeTonalSpot

/**
 * One instance is reused by every build call; the scheme each role is read against is supplied
 * separately through role().
 */
private val dynamicColors = MaterialDynamicColors()

/** Caches generated role colours per (seed, dark). */
private val cache = HashMap<Pair<Int, Boolean>, ThemeColors>()

/**
 * Resolves a [Palette] to concrete role colours. A palette without a seed
 * ([Palette.Wallpaper]) uses the [Palette.Teal] seed.
 */
fun paletteThemeColors(palette: Palette, dark: Boolean): ThemeColors =
    seedThemeColors(
        palette.seedArgb ?: Palette.Teal.seedArgb!!,
        dark,
    )

/** Generates a full set of role colours for a seed ARGB and scheme brightness. */
fun seedThemeColors(seedArgb: Int, dark: Boolean): ThemeColors {
    // The key is the resolved seed, not the palette, so Wallpaper and Teal share an entry for the
    // same dark flag: paletteThemeColors(Wallpaper, true) and paletteThemeColors(Teal, true) both
    // look up (Teal's seed, true) and get the same instance. build runs only when the key is
    // absent, and nothing in this file removes entries.
    return cache.getOrPut(seedArgb to dark) { build(seedArgb, dark) }
}

/**
 * Every field of the result comes from the single scheme built here, so all roles agree on seed
 * and brightness. The result depends only on the two arguments, which is what lets seedThemeColors
 * cache by them.
 */
private fun build(seedArgb: Int, dark: Boolean): ThemeColors {
    // Contrast level, spec version and platform are fixed values, so seed and dark are the only
    // inputs that differ between schemes.
    val scheme = SchemeTonalSpot(
        sourceColorHct = Hct.fromInt(seedArgb),
        isDark = dark,
        contrastLevel = 0.0,
        specVersion = ColorSpec.SpecVersion.SPEC_2021,
        platform = DynamicScheme.Platform.PHONE,
    )

    // These local extensions capture scheme and dark, so they work only within this call; role()
    // yields the role's ARGB resolved against this scheme.
    fun DynamicColor.role(): Int = getArgb(scheme)

    // In light mode the on-container roles use tone 10 of the role's palette.
    fun DynamicColor.onLightContainer(palette: TonalPalette): Int =
        if (dark) role() else palette.tone(10)

    // Only onPrimaryContainer, onSecondaryContainer, onTertiaryContainer and onErrorContainer go
    // through onLightContainer. When dark is false they ignore the role and read tone 10 from the
    // primary, secondary, tertiary or error palette respectively; when dark is true they are read
    // like every other field.
    return ThemeColors(
        primary = dynamicColors.primary().role(),
        onPrimary = dynamicColors.onPrimary().role(),
        primaryContainer = dynamicColors.primaryContainer().role(),
        onPrimaryContainer = dynamicColors.onPrimaryContainer().onLightContainer(scheme.primaryPalette),
        inversePrimary = dynamicColors.inversePrimary().role(),

        secondary = dynamicColors.secondary().role(),
        onSecondary = dynamicColors.onSecondary().role(),
        secondaryContainer = dynamicColors.secondaryContainer().role(),
        onSecondaryContainer = dynamicColors.onSecondaryContainer().onLightContainer(scheme.secondaryPalette),

        tertiary = dynamicColors.tertiary().role(),
        onTertiary = dynamicColors.onTertiary().role(),
        tertiaryContainer = dynamicColors.tertiaryContainer().role(),
        onTertiaryContainer = dynamicColors.onTertiaryContainer().onLightContainer(scheme.tertiaryPalette),

        background = dynamicColors.background().role(),
        onBackground = dynamicColors.onBackground().role(),
        surface = dynamicColors.surface().role(),
        onSurface = dynamicColors.onSurface().role(),
        surfaceVariant = dynamicColors.surfaceVariant().role(),
        onSurfaceVariant = dynamicColors.onSurfaceVariant().role(),
        surfaceTint = dynamicColors.surfaceTint().role(),

        inverseSurface = dynamicColors.inverseSurface().role(),
        inverseOnSurface = dynamicColors.inverseOnSurface().role(),

        error = dynamicColors.error().role(),
        onError = dynamicColors.onError().role(),
        errorContainer = dynamicColors.errorContainer().role(),
        onErrorContainer = dynamicColors.onErrorContainer().onLightContainer(scheme.errorPalette),

        outline = dynamicColors.outline().role(),
        outlineVariant = dynamicColors.outlineVariant().role(),
        scrim = dynamicColors.scrim().role(),

        surfaceBright = dynamicColors.surfaceBright().role(),
        surfaceDim = dynamicColors.surfaceDim().role(),
        surfaceContainer = dynamicColors.surfaceContainer().role(),
        surfaceContainerHigh = dynamicColors.surfaceContainerHigh().role(),
        surfaceContainerHighest = dynamicColors.surfaceContainerHighest().role(),
        surfaceContainerLow = dynamicColors.surfaceContainerLow().role(),
        surfaceContainerLowest = dynamicColors.surfaceContainerLowest().role(),

        primaryFixed = dynamicColors.primaryFixed().role(),
        primaryFixedDim = dynamicColors.primaryFixedDim().role(),
        onPrimaryFixed = dynamicColors.onPrimaryFixed().role(),
        onPrimaryFixedVariant = dynamicColors.onPrimaryFixedVariant().role(),
        secondaryFixed = dynamicColors.secondaryFixed().role(),
        secondaryFixedDim = dynamicColors.secondaryFixedDim().role(),
        onSecondaryFixed = dynamicColors.onSecondaryFixed().role(),
        onSecondaryFixedVariant = dynamicColors.onSecondaryFixedVariant().role(),
        tertiaryFixed = dynamicColors.tertiaryFixed().role(),
        tertiaryFixedDim = dynamicColors.tertiaryFixedDim().role(),
        onTertiaryFixed = dynamicColors.onTertiaryFixed().role(),
        onTertiaryFixedVariant = dynamicColors.onTertiaryFixedVariant().role(),
    )
}

/** The Material 3 role colours of one scheme, each as ARGB. */
data class ThemeColors(
    val primary: Int, val onPrimary: Int, val primaryContainer: Int, val onPrimaryContainer: Int,
    val inversePrimary: Int,
    val secondary: Int, val onSecondary: Int, val secondaryContainer: Int, val onSecondaryContainer: Int,
    val tertiary: Int, val onTertiary: Int, val tertiaryContainer: Int, val onTertiaryContainer: Int,
    val background: Int, val onBackground: Int, val surface: Int, val onSurface: Int,
    val surfaceVariant: Int, val onSurfaceVariant: Int, val surfaceTint: Int,
    val inverseSurface: Int, val inverseOnSurface: Int,
    val error: Int, val onError: Int, val errorContainer: Int, val onErrorContainer: Int,
    val outline: Int, val outlineVariant: Int, val scrim: Int,
    val surfaceBright: Int, val surfaceDim: Int, val surfaceContainer: Int, val surfaceContainerHigh: Int,
    val surfaceContainerHighest: Int, val surfaceContainerLow: Int, val surfaceContainerLowest: Int,
    val primaryFixed: Int, val primaryFixedDim: Int, val onPrimaryFixed: Int, val onPrimaryFixedVariant: Int,
    val secondaryFixed: Int, val secondaryFixedDim: Int, val onSecondaryFixed: Int, val onSecondaryFixedVariant: Int,
    val tertiaryFixed: Int, val tertiaryFixedDim: Int, val onTertiaryFixed: Int, val onTertiaryFixedVariant: Int,
)
