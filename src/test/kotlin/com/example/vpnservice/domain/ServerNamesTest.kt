/*
 * Tests how a server name maps to a country group, display title, flag, markers and Russian route.
 * ServerCountry.groupOf reads the flags in a name, the first as entry and the last as egress.
 * countryGroupTitle and countryGroupFlag render a group, and getMarkers reads marks from the name.
 * serverLabel strips the marks and @-words for display but keeps what the marks mean.
 */
package com.example.vpnservice.domain

import com.example.vpnservice.ui.ServerLabel
import com.example.vpnservice.ui.serverLabel
import com.example.vpnservice.ui.servers.countryGroupFlag
import com.example.vpnservice.ui.servers.countryGroupTitle
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class ServerNamesTest {
    /**
     * Flag strings named by the group each one yields, used to build test names.
     */
    private val nl = "\uD83C\uDDF3\uD83C\uDDF1"
    private val de = "\uD83C\uDDE9\uD83C\uDDEA"
    private val ru = "\uD83C\uDDF7\uD83C\uDDFA"
    private val us = "\uD83C\uDDFA\uD83C\uDDF8"

    private fun node(name: String) = VlessNode(name, "vpn.example.net", 443, "id")

    @Test
    fun `a name gives its group, title, flag, markers and Russian route`() {
        // Collects group, title, flag, markers and route, so each case is a single list
        // comparison.
        fun read(name: String): List<Any?> = ServerCountry.groupOf(name).let { g ->
            listOf(g, countryGroupTitle(g), countryGroupFlag(g), node(name).getMarkers(), RussianRoute.of(name))
        }
        val none = ServerMarkers(recommended = false, maybeBlocked = false)
        assertEquals(listOf("NL", "Нидерланды", nl, ServerMarkers(true, false), RussianRoute.None), read("$nl Amsterdam \u2B50"))
        // Flags are the route: entry first, egress last.
        assertEquals(listOf("DE-RU", "Россия", ru, ServerMarkers(false, true), RussianRoute.Bridge), read("$de$ru Frankfurt \u26A0\uFE0F"))
        assertEquals(listOf("RU", "Россия", ru, none, RussianRoute.Russian), read("$ru Moscow"))
        // With ru as entry and de as egress, the title is the de one and the route is None.
        assertEquals(listOf("RU-DE", "Германия", de, none, RussianRoute.None), read("$ru$de via Moscow"))
        // WL wins over flags, only as a whole word; an unpaired indicator is no flag.
        assertEquals(listOf("WL", "Белые списки", "\uD83D\uDCF6", none, RussianRoute.None), read("[WL] $de$ru bridge"))
        // "OWL" does not count as WL, and the lone indicator at the end is ignored, so the group
        // stays NL.
        assertEquals("NL", ServerCountry.groupOf("$nl OWL \uD83C\uDDF7"))
        // With no flag, the group is "" and the title and flag are null.
        assertEquals(listOf("", null, null, none, RussianRoute.None), read("Backup"))

        val multi = node("$us Los Angeles @tiktok, @Gemini")
        // @-words become extra groups, lower-cased and sorted.
        assertEquals(listOf("@gemini", "@tiktok"), ServerCountry.extraGroupsOf(multi.name))
        // belongsTo is true for the country and for each listed @-group, and false for a group the
        // name lacks.
        assertEquals(listOf(true, true, true, false), listOf("US", "@gemini", "@tiktok", "@discord").map { ServerCountry.belongsTo(multi, it) })
        // WL and @-groups list no countries.
        assertEquals(emptyList(), ServerCountry.countries("WL") + ServerCountry.countries("@gemini"))
    }

    @Test
    fun `a label drops the marks and section words and keeps what they mean`() {
        assertEquals(
            ServerLabel("$de$ru Frankfurt", ServerMarkers(recommended = true, maybeBlocked = true)),
            "$de$ru  Frankfurt \u2B50\uFE0F @discord \u26A0".serverLabel(),
        )
        // An '@' inside a word is not treated as a section word.
        assertEquals("mail@host.ru", "mail@host.ru".serverLabel()?.name)
        // A blank name yields no label.
        assertNull(" ".serverLabel())
    }
}
