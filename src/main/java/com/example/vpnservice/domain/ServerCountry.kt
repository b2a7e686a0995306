package com.example.vpnservice.domain

/**
 * Groups of server names. A name is free text; these tokens in it, in any place, carry meaning:
 * - flags (regional-indicator pairs): the route, entry first and egress last. The group is their
 *   codes joined by '-': "🇳🇱 Amsterdam" is in "NL", "🇩🇪🇷🇺 Frankfurt" in "DE-RU" (a bridge, egress RU);
 * - the word `WL`: a whitelist bridge, in the group "WL" whatever its flags;
 * - the words of [EXTRA_GROUPS] (`@gemini`, `@tiktok`, `@discord`): also in that extra section;
 * - `⭐`: recommended, `⚠`: possibly blocked ([ServerMarkers]).
 * A name with neither flags nor `WL` is in the group "", which has no countries.
 */
object ServerCountry {
    /** The extra sections, in the order they are shown after the country groups. */
    val EXTRA_GROUPS: List<String> = listOf("@gemini", "@tiktok", "@discord")

    private const val WHITELIST = "WL"

    /** The primary group of a name: "WL", or the route's codes ("NL", "DE-RU"). */
    fun groupOf(name: String): String =
        if (WHITELIST in words(name)) WHITELIST else flags(name).joinToString("-")

    /** The country codes of a group key, egress last; empty for "WL", extras and unknown keys. */
    fun countries(group: String): List<String> =
        if (group == WHITELIST) emptyList()
        else group.split('-').filter { it.length == 2 && it.all { c -> c in 'A'..'Z' } }

    /** The extra groups a name is listed in, in [EXTRA_GROUPS] order. */
    fun extraGroupsOf(name: String): List<String> =
        words(name).map { it.lowercase() }.let { words -> EXTRA_GROUPS.filter { it in words } }

    /** Whether [node] shows in the section [group], its primary one or an extra one. */
    fun belongsTo(node: ProxyNode, group: String): Boolean =
        groupOf(node.name) == group || group in extraGroupsOf(node.name)

    private fun words(name: String): List<String> = name.split(Regex("""[\s\[\]()|,]+"""))

    // Each regional indicator is one letter: U+1F1E6 is 'A'. Unpaired ones are dropped.
    private fun flags(name: String): List<String> =
        name.codePoints().toArray().filter { it in 0x1F1E6..0x1F1FF }
            .map { 'A' + (it - 0x1F1E6) }.chunked(2).filter { it.size == 2 }.map { it.joinToString("") }
}
