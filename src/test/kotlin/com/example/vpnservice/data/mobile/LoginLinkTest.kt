/*
 * Checks that tokenFromFragment trims and percent-decodes, keeps a malformed escape as written,
 * and leaves '+' as a plus sign.
 */
package com.example.vpnservice.data.mobile

import kotlin.test.Test
import kotlin.test.assertEquals

class LoginLinkTest {
    @Test
    fun `a malformed escape in the fragment is kept as written`() {
        assertEquals("ab%zz", LoginLink.tokenFromFragment(" ab%zz "))
        assertEquals("ab%", LoginLink.tokenFromFragment("ab%"))
        assertEquals("t\u00e9+1", LoginLink.tokenFromFragment("t%C3%A9+1"))
    }
}
