/*
 * Checks countryGroups, which sorts bundle indexes into groups by country code in display order
 * and then adds the extra groups. It also checks the titles and flags shown for group codes.
 */
package com.example.vpnservice.ui.servers

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class CountryGroupsTest {
    private val nl = "\uD83C\uDDF3\uD83C\uDDF1"
    private val ru = "\uD83C\uDDF7\uD83C\uDDFA"

    @Test
    fun `country groups in first-seen order, then the non-empty extra groups`() {
        // order lists bundle indexes in display order, while groupOf and extraOf are indexed by
        // bundle.
        val groups = countryGroups(
            order = listOf(2, 0, 1, 3, 4),
            groupOf = listOf("NL", "DE-RU", "NL", "WL", "NL"),
            // Bundle 4 has no extras entry; @discord has no members.
            extraOf = listOf(listOf("@tiktok"), emptyList(), listOf("@tiktok", "@gemini"), listOf("@gemini")),
        )
        // Members keep display order, so NL holds 2, 0 and 4. The extra groups list @gemini before
        // @tiktok even though bundle 2 names @tiktok first.
        assertEquals(
            listOf("NL" to listOf(2, 0, 4), "DE-RU" to listOf(1), "WL" to listOf(3),
                "@gemini" to listOf(2, 3), "@tiktok" to listOf(2, 0)),
            groups,
        )
    }

    @Test
    fun `titles and flags name the egress country or the fixed section`() {
        // For a two-part code, the title and flag follow the second country, the egress one.
        assertEquals("Россия", countryGroupTitle("DE-RU"))
        assertEquals(ru, countryGroupFlag("DE-RU"))
        assertEquals("Нидерланды", countryGroupTitle("NL"))
        assertEquals("Белые списки", countryGroupTitle("WL"))
        assertEquals("Discord, игры", countryGroupTitle("@discord"))
        assertEquals("\uD83D\uDCF6", countryGroupFlag("WL"))
        // A code the platform does not know keeps the code itself; a group with no countries has no title.
        assertEquals("XQ", countryGroupTitle("XQ"))
        assertNull(countryGroupTitle(""))
        assertNull(countryGroupFlag(""))
        // flagOf also accepts a lowercase code.
        assertEquals(nl, flagOf("nl"))
    }
}
