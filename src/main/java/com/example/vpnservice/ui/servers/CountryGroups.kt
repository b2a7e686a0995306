package com.example.vpnservice.ui.servers

import com.example.vpnservice.domain.ServerCountry
import com.example.vpnservice.ui.platform.systemCountryNameRu

/** Regional indicator symbol 'A'. */
private const val REGIONAL_A = 0x1F1E6

/**
 * Flat-mode ordered country buckets. Each bundle lands in exactly one group,
 * [groupOf] mapping it to its bucket key. The real-country groups come first,
 * in first-seen order; the extra sections from [ServerCountry.EXTRA_GROUPS]
 * are appended after them, in their declaration order.
 */
internal fun countryGroups(
    order: List<Int>,
    groupOf: List<String>,
    /** Optional per-bundle multi-group membership. The extras below are built
     *  FROM THIS - not from [groupOf] - so a group can be emitted for bundles
     *  whose primary [groupOf] isn't that group. */
    extraOf: List<List<String>> = emptyList(),
): List<Pair<String, List<Int>>> {
    // For each extra group, collect every bundle whose membership includes
    // it, in bundle-list order - its OWN category, whatever its geo country.
    val extras = ServerCountry.EXTRA_GROUPS.mapNotNull { g ->
        val bundles = order.filter { g in (extraOf.getOrNull(it).orEmpty()) }
        // An extra group with no members is dropped, so no empty section is emitted.
        if (bundles.isEmpty()) null else g to bundles
    }
    // groupBy keeps first-seen key order, so country sections follow bundle order. Every index in
    // order must exist in groupOf, whereas a missing extraOf entry just means no extras.
    val groups = order.groupBy { groupOf[it] }
    // A bundle listed in an extra group also keeps its country group, so it can appear in two
    // sections.
    return groups.toList() + extras
}

/** Russian name for a country code, via the platform name provider. */
internal fun countryName(code: String): String =
    systemCountryNameRu(code) ?: code

/** "Белые списки" - the title for the whitelist bridges section. */
private const val WHITELIST_TITLE = "Белые списки"

/** 📶 - the whitelist section's signal icon, not a country flag. */
private const val WHITELIST_EMOJI = "\uD83D\uDCF6"   // 📶

/** Header title for a country group key, or null for an unknown key. Extra
 *  (non-country) groups get a fixed title by group key; anything else
 *  resolves to the name of the group's last country. */
internal fun countryGroupTitle(group: String): String? = when (group) {
    "@gemini" -> "Gemini"
    "WL" -> WHITELIST_TITLE
    "@tiktok" -> "TikTok"
    "@discord" -> "Discord, игры"
    else -> ServerCountry.countries(group).lastOrNull()?.let(::countryName)
}

/** Header icon for a country group key, or null for an unknown key; same
 *  resolution as [countryGroupTitle], with the flag instead of the name. */
internal fun countryGroupFlag(group: String): String? = when (group) {
    "@gemini" -> "✨"   // ✨ sparkles - generic icon
    "WL" -> WHITELIST_EMOJI
    "@tiktok" -> "🎵"      // 🎵 - generic icon
    "@discord" -> "🎮"   // 🎮 - generic icon (not Discord's logo)
    else -> ServerCountry.countries(group).lastOrNull()?.let(::flagOf)
}

/** Regional-indicator flag emoji for a 2-letter code ("NL" → 🇳🇱).
 *  Pure Kotlin - each letter is appended as a UTF-16 surrogate pair. */
internal fun flagOf(code: String): String {
    // Flag symbols lie above U+FFFF, so each letter needs two UTF-16 units.
    return buildString {
        for (ch in code) {
            // E.g. 'N': 0x1F1E6 + 13 = 0x1F1F3, minus 0x10000 = 0xF1F3. The high unit is 0xD800 +
            // 0x3C = 0xD83C and the low unit is 0xDC00 + 0x1F3 = 0xDDF3. Lowercase input gives the
            // same flag.
            val offset = REGIONAL_A + (ch.uppercaseChar().code - 'A'.code) - 0x10000
            append(Char(0xD800 + (offset shr 10)))
            append(Char(0xDC00 + (offset and 0x3FF)))
        }
    }
}
